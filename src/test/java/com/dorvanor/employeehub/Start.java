package com.dorvanor.employeehub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/** The start: mvn -q test -Dtest=Start [-Dlink=com.dorvanor.employeehub://login?token=T] */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String link = System.getProperty("link");
        MainActivity app = Host.start(link == null ? Host.launcher() : Host.link(link)).get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf(app.getBridge().getWebView());
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        System.out.println("Permissions asked: " + Arrays.toString(shadowOf(app).getLastRequestedPermission().requestedPermissions));
        System.out.println("Script sent to the page: " + web.getLastEvaluatedJavascript());
    }
}
