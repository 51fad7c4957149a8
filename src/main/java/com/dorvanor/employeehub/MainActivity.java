/*
 * Hosts a Capacitor web app and adds native support around it. On create it starts a chain of
 * runtime permission prompts, loads a login URL when a deep link carries a token, sends WebView
 * downloads to the system download manager with the page's cookies, and exposes a JavaScript
 * interface for high-accuracy location fixes. Each permission result re-enters the chain through
 * onRequestPermissionsResult, so only one dialog is shown at a time. Permission state and location
 * fixes both reach the page by evaluating JavaScript that calls optional window hooks. The page
 * sets fixWanted; onPause stops updates, and onResume restarts them while the flag is still set.
 */
package com.dorvanor.employeehub;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

public class MainActivity extends BridgeActivity {

    /**
     * Request codes that onRequestPermissionsResult maps back to the next chain step, so each must
     * be distinct.
     */
    private static final int REQ_POST_NOTIFICATIONS = 9001;
    private static final int REQ_CAMERA            = 9002;
    private static final int REQ_FINE_LOCATION     = 9003;
    private static final int REQ_BG_LOCATION       = 9004;

    /**
     * Preferences file and key read by requestBackgroundLocation; clearing app data removes the
     * flag and allows one more prompt.
     */
    private static final String PREFS         = "hs_native_prefs";
    private static final String K_ASKED_BG    = "asked_bg_location";
    private static final String P_BG    = "android.permission.ACCESS_BACKGROUND_LOCATION";
    private static final String P_FINE  = "android.permission.ACCESS_FINE_LOCATION";
    private static final String P_COARSE= "android.permission.ACCESS_COARSE_LOCATION";
    private static final String P_CAMERA = "android.permission.CAMERA";
    private static final String P_NOTIF  = "android.permission.POST_NOTIFICATIONS";

    /**
     * fusedClient is created lazily by startFused; fusedCallback is non-null only while updates
     * are registered, and stopFused clears it.
     */
    private FusedLocationProviderClient fusedClient;
    private LocationCallback fusedCallback;
    /**
     * Set from the page through startFix and stopFix, and kept across pauses so onResume can
     * restart updates that onPause stopped.
     */
    private boolean fixWanted;

    // ── Lifecycle ────────────────────────────────────────────────────────────
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first because it creates the bridge and WebView that every later setup step
        // reads through getBridge().
        super.onCreate(savedInstanceState);
        startPermissionChain();
        // Handles a token link that launched the activity; links sent to an instance that is
        // already running arrive through onNewIntent instead.
        handleLoginDeepLink(getIntent());

        // Download manager + cookie bridge so server-generated exports
        // can be saved into the public Downloads folder.
        setupDownloads();
        setupCookies();
        // Native FusedLocationProvider → JS
        setupNativeFix();
    }

    /**
     * Enables cookies, including third-party cookies for the WebView, so session cookies exist
     * when the download listener copies them into its request; any failure is swallowed.
     */
    private void setupCookies() {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            if (getBridge() != null && getBridge().getWebView() != null) {
                cm.setAcceptThirdPartyCookies(getBridge().getWebView(), true);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop whenever the activity leaves the foreground, but fixWanted is left
        // unchanged so that onResume can restart them.
        stopFused();
        // Flushing writes in-memory cookies to storage, so the session survives if the process is
        // killed while paused.
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
    }

    private void setupDownloads() {
        if (getBridge() == null) return;
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        // The WebView calls this when a navigation yields a file; the system downloader does not
        // share the WebView's cookie store, so the cookie and user-agent headers are copied
        // explicitly.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) req.addRequestHeader("Cookie", cookie);
                if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
                // Takes the name from Content-Disposition, falling back to the URL and MIME type;
                // the same name serves as title and as the file name in Downloads.
                String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
                req.setMimeType(mimetype);
                req.setTitle(name);
                req.setDescription("Workforce Portal export");
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // If the service is unavailable, nothing is enqueued and no toast appears.
                if (dm != null) {
                    dm.enqueue(req);
                    Toast.makeText(getApplicationContext(), "Downloading " + name, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any exception while building or enqueuing, such as a URL scheme
                // DownloadManager.Request rejects, ends in this toast.
                Toast.makeText(getApplicationContext(), "Download failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLoginDeepLink(intent);
    }

    private void handleLoginDeepLink(Intent intent) {
        // Intents with no data, or with a scheme other than the app's own, return here, so
        // ordinary launches do nothing.
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();
        if (!"com.dorvanor.employeehub".equals(data.getScheme())) return;

        String token = data.getQueryParameter("token");
        if (token == null || token.isEmpty()) return;

        if (getBridge() == null) return;
        // Uri.encode percent-encodes the token, so characters such as & or = cannot break the
        // query string.
        final String loginUrl =
            "https://portal.example/api/native-token-login.php?token=" + Uri.encode(token);

        // Posted to the main looper because WebView calls must run on the UI thread; this also
        // defers loading until the current lifecycle callback returns.
        new Handler(Looper.getMainLooper()).post(() ->
            getBridge().getWebView().loadUrl(loginUrl)
        );
    }

    // ── Permission chain orchestrator ────────────────────────────────────────
    // Order (each step waits for the result before moving to the next):
    //   1. POST_NOTIFICATIONS  (Android 13+)
    //   2. ACCESS_FINE_LOCATION + ACCESS_COARSE_LOCATION
    //   3. ACCESS_BACKGROUND_LOCATION  (Android 10+, after FINE granted;
    //      sent in a separate dialog — only one bg dialog)
    //   4. CAMERA
    //   5. Battery-optimization-exempt  (auto intent → system dialog)
    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
    }

    private void startPermissionChain() {
        // Each request method returns true only when it showed a dialog. False means skipped or
        // already granted, so the chain advances at once; on API 32, for example, it goes straight
        // to fine location.
        if (!requestNotificationPermission()) stepAfterNotifications();
    }

    private void stepAfterNotifications() {
        if (!requestFineLocation()) stepAfterFineLocation();
    }

    private void stepAfterFineLocation() {
        if (!requestBackgroundLocation()) stepAfterBackgroundLocation();
    }

    private void stepAfterBackgroundLocation() {
        // Reports location state to the page before the camera prompt, so results show without
        // waiting for camera.
        notifyPagePermissions();
        if (!requestCameraPermission()) stepAfterCamera();
    }

    private void stepAfterCamera() {
        // Reports the final state, then waits 1200 ms so the last permission dialog can close and
        // the window regains the focus that requestBatteryExemption checks.
        notifyPagePermissions();
        // Send the user to system battery-optimization-exempt dialog automatically.
        new Handler(Looper.getMainLooper()).postDelayed(this::requestBatteryExemption, 1200);
    }

    private boolean requestNotificationPermission() {
        // The notification permission exists only from API 33; below that this step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (granted(P_NOTIF)) return false;
        ActivityCompat.requestPermissions(this, new String[]{P_NOTIF}, REQ_POST_NOTIFICATIONS);
        return true;
    }

    private boolean requestFineLocation() {
        if (isFinishing()) return false;
        if (granted(P_FINE)) return false;
        // Coarse is requested with fine, so the user may pick approximate location; the chain
        // continues whichever they choose.
        ActivityCompat.requestPermissions(this, new String[]{P_FINE, P_COARSE}, REQ_FINE_LOCATION);
        return true;
    }

    private boolean requestBackgroundLocation() {
        if (isFinishing()) return false;
        // Background location is a separate permission only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        if (!granted(P_FINE)) return false;          // bg requires FINE first
        if (granted(P_BG)) return false;
        // Only one bg prompt per install — the SharedPreferences flag prevents re-prompting.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The flag is written before the request, so the prompt counts as asked even if the
        // process dies during the dialog.
        if (sp.getBoolean(K_ASKED_BG, false)) return false;
        sp.edit().putBoolean(K_ASKED_BG, true).apply();
        ActivityCompat.requestPermissions(this, new String[]{P_BG}, REQ_BG_LOCATION);
        return true;
    }

    private boolean requestCameraPermission() {
        if (isFinishing()) return false;
        if (granted(P_CAMERA)) return false;
        ActivityCompat.requestPermissions(this, new String[]{P_CAMERA}, REQ_CAMERA);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are never inspected, so denial advances the chain exactly like a grant;
        // other codes are left to the superclass call.
        switch (requestCode) {
            case REQ_POST_NOTIFICATIONS: stepAfterNotifications();   break;
            case REQ_FINE_LOCATION:      stepAfterFineLocation();    break;
            case REQ_BG_LOCATION:        stepAfterBackgroundLocation(); break;
            case REQ_CAMERA:             stepAfterCamera();            break;
        }
    }

    /** Notify the embedded web page (via window.__sfPermsChanged) so it can refresh. */
    private void notifyPagePermissions() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            boolean fine  = granted(P_FINE);
            // A permission absent on this API level is reported as true, so the page never treats
            // it as denied.
            boolean bg    = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(P_BG);
            boolean cam   = granted(P_CAMERA);
            boolean notif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(P_NOTIF);
            // Java booleans concatenate as true or false, which gives a valid object literal; the
            // change hook runs only if the page defined it.
            String js =
              "window.__sfPerms={fine:" + fine + ",background:" + bg+ ",camera:" + cam + ",notifications:" + notif + "};"
              + "window.__sfPermsChanged&&window.__sfPermsChanged(window.__sfPerms);";
            getBridge().getWebView().evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reporting on every resume picks up changes the user made in system settings while away.
        notifyPagePermissions();
        if (fixWanted) startFused();
    }

    // ── Native FusedLocationProvider → JS bridge ─────────────────────────────
    private void setupNativeFix() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            // Exposed as window.SFNative; interface methods run on a WebView background thread, so
            // methods that change state switch to the UI thread.
            getBridge().getWebView().addJavascriptInterface(new NativeFix(), "SFNative");
        } catch (Exception ignored) {}
    }

    private class NativeFix {
        @JavascriptInterface
        public void startFix() {
            runOnUiThread(() -> { fixWanted = true; startFused(); });
        }
        @JavascriptInterface
        public void stopFix() {
            runOnUiThread(() -> { fixWanted = false; stopFused(); });
        }
        @JavascriptInterface
        public boolean canTrack() {
            // Read-only permission checks run directly on the calling thread.
            return granted(P_FINE);
        }
        @JavascriptInterface
        public boolean canTrackInBackground() {
            return granted(P_FINE) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(P_BG));
        }
        @JavascriptInterface
        public void requestLocation() {
            runOnUiThread(() -> {
                // Re-enters the chain at the location step; if fine location is already granted,
                // it moves on to the background prompt, then camera and battery.
                if (!requestFineLocation()) stepAfterFineLocation();
            });
        }
    }

    @SuppressLint("MissingPermission")
    private void startFused() {
        // Without fine location nothing starts, but fixWanted stays set, so a later onResume
        // retries once permission is granted.
        if (ContextCompat.checkSelfPermission(this, P_FINE) != PackageManager.PERMISSION_GRANTED) return;
        try {
            if (fusedClient == null) {
                fusedClient = LocationServices.getFusedLocationProviderClient(this);
            }
            // Removes any earlier callback first, so repeated startFix calls never leave two
            // registrations sending duplicate fixes.
            stopFused();

            // High-accuracy updates arrive about every 1000 ms and no more often than every 500
            // ms; the first update is held until an accurate fix is available.
            LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
                .setMinUpdateIntervalMillis(500L)
                .setWaitForAccurateLocation(true)
                .build();
            fusedCallback = new LocationCallback() {
                @Override public void onLocationResult(@NonNull LocationResult res) {
                    Location l = res.getLastLocation();
                    if (l == null) return;
                    pushFix(l);
                }
            };
            // Callbacks run on the main looper, so pushFix touches the WebView on the UI thread.
            fusedClient.requestLocationUpdates(req, fusedCallback, Looper.getMainLooper());

            // Push last-known location immediately if any.
            fusedClient.getLastLocation().addOnSuccessListener(l -> { if (l != null) pushFix(l); });
        } catch (Exception ignored) {}
    }

    private void stopFused() {
        try {
            if (fusedClient != null && fusedCallback != null) {
                fusedClient.removeLocationUpdates(fusedCallback);
            }
        } catch (Exception ignored) {}
        // Cleared even if removal threw, so a later call never removes the same callback twice.
        fusedCallback = null;
    }

    private void pushFix(Location l) {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            boolean mock = false;
            // isMock replaces isFromMockProvider from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mock = l.isMock();
            } else {
                mock = l.isFromMockProvider();
            }
            // ts is the fix time in epoch milliseconds, acc is the accuracy in meters, and the
            // hook runs only if the page defined window.__sfFix.
            String js =
                "window.__sfFix && window.__sfFix({"
                + "lat:" + l.getLatitude() + ","
                + "lng:" + l.getLongitude() + ","
                + "acc:" + l.getAccuracy() + ","
                + "mock:" + (mock ? "true" : "false") + ","
                + "ts:" + l.getTime()
                + "});";
            getBridge().getWebView().evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    private void requestBatteryExemption() {
        // Skips when the activity is closing or another window, such as a dialog still open, holds
        // focus, so system dialogs are not stacked.
        if (isFinishing() || !hasWindowFocus()) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        try {
            // Opens the per-package exemption dialog; if that cannot start, it falls back to the
            // general optimization settings list and ignores any failure there.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ignored) {}
        }
    }
}
