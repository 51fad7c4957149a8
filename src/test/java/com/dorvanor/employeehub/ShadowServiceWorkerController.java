/*
 * Makes ServiceWorkerController.getInstance return a new controller on every call, whose settings
 * are null and whose client setter does nothing, so setup code that registers a service-worker
 * client has an object to call.
 */
package com.dorvanor.employeehub;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: Robolectric has no WebView provider, so Capacitor's Bridge gets this controller instead. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
