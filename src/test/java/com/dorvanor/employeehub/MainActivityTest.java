/*
 * Robolectric tests that start MainActivity through Start.app and then read the shadow of its
 * bridge's WebView: the last URL it loaded and the last JavaScript it evaluated. Permission
 * dialogs are answered by answer(), which hands a result back to the activity as the system would.
 * idle() moves the main looper's clock so that posted work and timers run before each check. The
 * tests cover login links, the order of permission requests and the battery prompt, downloads,
 * cookies, and the page-facing SFNative location bridge.
 */
package com.dorvanor.employeehub;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The token is appended just as it came in the link, still percent-encoded: a%2Bb%2Fc is
     * expected unchanged.
     */
    private static final String LOGIN = "https://portal.example/api/native-token-login.php?token=";

    private static String loaded(MainActivity app) {
        return shadowOf(app.getBridge().getWebView()).getLastLoadedUrl();
    }

    /**
     * Only the most recent evaluated script is kept, so each check sees just the last message sent
     * to the page.
     */
    private static String script(MainActivity app) {
        return shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * idleFor runs every task due within the given time; idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Answers the permission request the activity has open, as Android does. */
    private static void answer(Activity activity, boolean yes, String... expected) {
        ShadowActivity shadow = shadowOf(activity);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // The activity must have asked for exactly these permissions, in this order, or the test
        // fails here.
        assertArrayEquals(expected, asked);
        // A zero-filled array means every entry is PERMISSION_GRANTED, whose value is 0, so only a
        // denial needs filling.
        int[] results = new int[asked.length];
        // Granting in the shadow application as well means later permission checks agree with the
        // answer delivered below.
        if (yes) shadowOf(activity.getApplication()).grantPermissions(asked);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // getNextStartedActivity removes the permission-dialog intent from the queue, so later
        // calls to it see only activities started after this answer.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    /**
     * The exact script the activity is expected to send for a set of grants; notifications is
     * fixed at true because these tests always grant it.
     */
    private static String perms(boolean fine, boolean bg, boolean cam) {
        return "window.__sfPerms={fine:" + fine + ",background:" + bg + ",camera:" + cam + ",notifications:true};"
            + "window.__sfPermsChanged&&window.__sfPermsChanged(window.__sfPerms);";
    }

    @Test
    public void launchOpensPortalAndLoginLinksLoadTokenLogin() {
        assertEquals("https://portal.example", loaded(Start.app(Start.launcher()).get()));
        ActivityController<MainActivity> app = Start.app(Start.link("com.dorvanor.employeehub://login?token=a%2Bb%2Fc"));
        // Runs the work already queued, so any load the link triggers has happened before the URL
        // is read.
        idle(0);
        assertEquals(LOGIN + "a%2Bb%2Fc", loaded(app.get()));
        app.newIntent(Start.link("com.dorvanor.employeehub://login?token=T2"));
        idle(0);
        assertEquals(LOGIN + "T2", loaded(app.get()));
        // Neither a link with another scheme nor one with an empty token may load anything: the
        // WebView stays on the T2 login.
        app.newIntent(Start.link("https://login?token=T3"));
        app.newIntent(Start.link("com.dorvanor.employeehub://login?token="));
        idle(0);
        assertEquals(LOGIN + "T2", loaded(app.get()));
    }

    @Test
    public void permissionChainAsksEachStepAfterTheAnswerBefore() {
        ActivityController<MainActivity> controller = Start.app(Start.launcher()).windowFocusChanged(true);
        MainActivity app = controller.get();
        // Because answer() checks the last request, this sequence shows the order: notifications,
        // then fine and coarse together, then background alone, then camera, each only after the
        // previous answer.
        answer(app, true, POST_NOTIFICATIONS);
        answer(app, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        answer(app, false, ACCESS_BACKGROUND_LOCATION);
        // The camera has not been asked for yet, so the page sees false for it, along with the
        // denied background access.
        assertEquals(perms(true, false, false), script(app));
        answer(app, true, CAMERA);
        assertEquals(perms(true, false, true), script(app));
        // No settings screen opens at 1100 ms after the camera answer, but one opens by 1300 ms
        // (1100 + 200).
        idle(1100);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(200);
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(Uri.parse("package:com.dorvanor.employeehub"), battery.getData());

        shadowOf(app.getApplication()).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        // Background access was granted outside the app, and pausing then resuming makes the
        // activity send the page the new state.
        controller.pause().resume();
        assertEquals(perms(true, true, true), script(app));

        // Background location is asked once per install; an exempt app is not sent to the dialog.
        shadowOf(app.getApplication()).denyPermissions(ACCESS_BACKGROUND_LOCATION, CAMERA);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Notifications and fine location are still granted from before, so the new activity's
        // first and only request is the camera.
        MainActivity again = Start.app(Start.launcher()).windowFocusChanged(true).get();
        answer(again, true, CAMERA);
        idle(2000);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookieAndUserAgent() {
        MainActivity app = Start.app(Start.launcher()).get();
        String url = "https://portal.example/export?id=7";
        // The cookie is stored for the download URL first, so the request is expected to carry it
        // as a Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=42");
        DownloadListener listener = shadowOf(app.getBridge().getWebView()).getDownloadListener();
        // Arguments are url, user agent, Content-Disposition, MIME type and length; the title and
        // file name are taken from the disposition's filename.
        listener.onDownloadStart(url, "Agent/1", "attachment; filename=\"hours.csv\"", "text/csv", 10);
        ShadowDownloadManager manager = shadowOf(app.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals("hours.csv", request.getTitle());
        assertEquals("text/csv", request.getMimeType());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(downloads, "hours.csv")), request.getDestination());
        assertEquals("Downloading hours.csv", ShadowToast.getTextOfLatestToast());

        // An ftp URL adds no request, so the count stays at 1, and the failure toast replaces the
        // earlier one.
        listener.onDownloadStart("ftp://portal.example/x.csv", "Agent/1", null, "text/csv", 10);
        assertEquals(1, manager.getRequestCount());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Replaces CookieManager.getInstance with one manager that records which WebView was given
     * third-party cookies and how many times flush was called.
     */
    @Implements(CookieManager.class)
    public static class RecordingCookieManager {
        static WebView thirdParty;
        static int flushes;
        static final CookieManager MANAGER = new RoboCookieManager() {
            @Override public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                // Turning acceptance off clears the record, so a non-null value means acceptance
                // was last turned on for that WebView.
                thirdParty = accept ? webView : null;
            }
            @Override public void flush() { flushes++; }
        };

        @Implementation
        protected static CookieManager getInstance() { return MANAGER; }
    }

    @Test
    @Config(shadows = RecordingCookieManager.class)
    public void webViewAcceptsCookiesAndFlushesThemOnPause() {
        ActivityController<MainActivity> controller = Start.app(Start.launcher());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(controller.get().getBridge().getWebView(), RecordingCookieManager.thirdParty);
        // The count is read after setup so that the check below counts exactly one flush, the one
        // made by pause.
        int flushes = RecordingCookieManager.flushes;
        controller.pause();
        assertEquals(flushes + 1, RecordingCookieManager.flushes);
    }

    /**
     * The longitude is the negated latitude, so both identify the fix; the accuracy of 4 and time
     * of 1000 match the values that sent() expects.
     */
    private static Location fix(double lat, boolean mock) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(-lat);
        fix.setAccuracy(4);
        fix.setTime(1000);
        fix.setMock(mock);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Calls a public no-argument method by reflection on whatever object the activity registered
     * as SFNative; a boolean result comes back boxed.
     */
    private static Object call(Object page, String method) throws Exception {
        return page.getClass().getMethod(method).invoke(page);
    }

    private static String sent(double lat, boolean mock) {
        // For lat 1.5 this gives lng:-1.5; acc prints as 4.0 because the accuracy is a float.
        return "window.__sfFix && window.__sfFix({lat:" + lat + ",lng:" + -lat + ",acc:4.0,mock:" + mock + ",ts:1000});";
    }

    @Test
    public void pageLocationBridgeFollowsGrantsAndSendsFixes() throws Exception {
        // Notifications and camera are granted up front, so the first request at launch is for
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS, CAMERA);
        ActivityController<MainActivity> controller = Start.app(Start.launcher());
        MainActivity app = controller.get();
        Object page = shadowOf(app.getBridge().getWebView()).getJavascriptInterface("SFNative");
        answer(app, false, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertEquals(false, call(page, "canTrack"));
        // The page can ask again after a denial; granting fine location is then followed by the
        // background request.
        call(page, "requestLocation");
        answer(app, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        answer(app, false, ACCESS_BACKGROUND_LOCATION);
        assertEquals(true, call(page, "canTrack"));
        assertEquals(false, call(page, "canTrackInBackground"));
        // canTrackInBackground reads the current grant, so the change shows without restarting
        // anything.
        shadowOf(app.getApplication()).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        assertEquals(true, call(page, "canTrackInBackground"));

        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.5, false));
        // startFix sends the last known GPS fix, 1.5, before any update arrives.
        call(page, "startFix");
        idle(1000);
        assertEquals(sent(1.5, false), script(app));
        shadowOf(locations).simulateLocation(fix(2.5, false));
        idle(1000);
        assertEquals(sent(2.5, false), script(app));
        shadowOf(locations).simulateLocation(fix(3.5, true));
        idle(1000);
        assertEquals(sent(3.5, true), script(app));
        // After stopFix the 4.5 update is not sent, and the last script is still the 3.5 fix.
        call(page, "stopFix");
        shadowOf(locations).simulateLocation(fix(4.5, false));
        idle(1000);
        assertEquals(sent(3.5, true), script(app));

        call(page, "startFix");
        // Pausing stops the updates started above, so 5.5 never reaches the page; resuming
        // restarts them, so 6.5 does.
        controller.pause();
        shadowOf(locations).simulateLocation(fix(5.5, false));
        idle(1000);
        assertFalse(script(app).contains("5.5"));
        controller.resume();
        shadowOf(locations).simulateLocation(fix(6.5, false));
        idle(1000);
        assertEquals(sent(6.5, false), script(app));
    }
}
