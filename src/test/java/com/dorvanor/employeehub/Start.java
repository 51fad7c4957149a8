/*
 * Builds launcher and deep-link intents and starts MainActivity through Robolectric's full
 * lifecycle, with a WebView package registered first. The start test runs the app once from the
 * command line and prints the URL that was loaded, the last permission request and the last script
 * sent to the page.
 */
package com.dorvanor.employeehub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/**
 * The start: mvn -q test -Dtest=Start [-Dlink=com.dorvanor.employeehub://login?token=T].
 * {@link #app} starts MainActivity as Android does, on a host with a WebView installed, for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static Intent link(String uri) {
        // The BROWSABLE category marks the intent as a link opened from a browser.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * The WebView package is registered before the activity is built, so code that looks up the
     * installed WebView during setup finds one; setup() then runs the activity through to resumed
     * and visible.
     */
    static ActivityController<MainActivity> app(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void start() {
        String link = System.getProperty("link");
        // Without -Dlink the app starts as it would from the launcher.
        MainActivity app = app(link == null ? launcher() : link(link)).get();
        // Runs every queued main-looper task, so a load posted by a login link shows before the
        // printout.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf(app.getBridge().getWebView());
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        System.out.println("Permissions asked: " + Arrays.toString(shadowOf(app).getLastRequestedPermission().requestedPermissions));
        System.out.println("Script sent to the page: " + web.getLastEvaluatedJavascript());
    }
}
