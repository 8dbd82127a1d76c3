/*
 * Stand-in for a part of Android that Robolectric, the host here, does not provide: it has no
 * shadow for android.webkit.ServiceWorkerController, whose real getInstance() needs a WebView
 * provider. This one hands out a controller that keeps the settings and the client it is given,
 * so that the app's code runs and a test can ask the client for service-worker fetches.
 */
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * getInstance makes one in-memory controller and keeps it in a static field until the resetter
 * clears it between tests. Unlike Android, whose controller comes from the WebView provider, this
 * one only stores the client and never sends it any fetch.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    /** The client the app set, or null. */
    public static ServiceWorkerClient client() {
        return instance == null ? null : instance.client;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    private static final class Controller extends ServiceWorkerController {
        private final Settings settings = new Settings();
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    private static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true;
        private boolean fileAccess;
        private boolean blockNetwork;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean flag) { blockNetwork = flag; }
        @Override public boolean getBlockNetworkLoads() { return blockNetwork; }
    }
}
