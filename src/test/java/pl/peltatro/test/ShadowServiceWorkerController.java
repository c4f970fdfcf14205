/*
 * Replaces ServiceWorkerController under Robolectric with an instance that returns null settings
 * and stores the client it is given in a static field, so tests can call the service worker client
 * the activity installed.
 */
package pl.peltatro.test;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider for ServiceWorkerController; this one keeps the client. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    static ServiceWorkerClient client;

    @Implementation public static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
        };
    }
}
