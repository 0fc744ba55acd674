// Stand-in for the host's WebView provider, which Robolectric lacks: ServiceWorkerController.getInstance()
// asks that provider and throws under Robolectric. Test class path only, registered for every run in
// src/test/resources/robolectric.properties. It keeps the service-worker settings that are set.
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static ServiceWorkerController instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    static final class Controller extends ServiceWorkerController {
        private final Settings settings = new Settings();

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        /**
         * The client is dropped here, whereas on a device the provider keeps it and asks it about
         * service-worker requests.
         */
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    }

    /**
     * These settings are only stored here, whereas on a device they govern how service workers
     * load.
     */
    static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean allowContentAccess = true;
        private boolean allowFileAccess;
        private boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { allowContentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return allowContentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { allowFileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return allowFileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
