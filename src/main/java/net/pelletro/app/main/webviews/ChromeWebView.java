/*
 * Builds and owns one Android WebView set up for full-screen JavaScript pages and exposes it
 * through IWebView. The constructor resolves the trust store and then builds the view. The
 * anonymous WebView subclass passes window visibility changes to onWebViewVisibilityChanged. That
 * method calls onPause or onResume through reflection, and those overrides also pause or resume
 * the WebView timers. MyBrowser keeps every navigation inside this view, cancels on certificate
 * errors and relaunches the app when the renderer dies. destroy tears the view down and clears the
 * reflective handles.
 */
package net.pelletro.app.main.webviews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManagerFactory;

import net.pelletro.app.main.MainActivity;
import net.pelletro.app.main.helper.JSBridge;
import net.pelletro.app.main.helper.RemoteCommand;
import net.pelletro.app.main.helper.led.LedController;

public class ChromeWebView implements IWebView<WebView>
{
    private static final String LOG_TAG = ChromeWebView.class.getName();

    /**
     * Text returned by getUserAgent and getActiveUrl in place of a real value once the view is
     * gone.
     */
    private String webViewWasNull = "WebView was null";
    private static final String SPLASH_SCREEN = "file:///android_asset/splashscreen.htm";

    private WebView webview;
    /**
     * Result of getTrustStore, which may be null.
     */
    private TrustManagerFactory tmf;
    /**
     * Created lazily by getJSBridge, then reused.
     */
    private JSBridge jsBridge;

    @SuppressLint("SetJavaScriptEnabled")
    public ChromeWebView() {

        tmf = getTrustStore();
        setupWebView();
    }

    /**
     * Resolved in setupWebView. Set to null when an invocation throws InvocationTargetException or
     * on destroy, which stops visibility-driven pausing and resuming.
     */
    private Method onPause;
    private Method onResume;

    /**
     * GONE and INVISIBLE pause the view and VISIBLE resumes it. An IllegalAccessException is only
     * logged, while an InvocationTargetException also drops both handles.
     */
    private void onWebViewVisibilityChanged(int visibility) {

        switch (visibility) {
            case View.GONE:
            case View.INVISIBLE:
                if (onPause != null) {
                    try {
                        onPause.invoke(webview, null);
                        Log.d(LOG_TAG, "Main webview activity has been suspended.");
                    } catch (IllegalAccessException e) {
                        Log.e(LOG_TAG, "Unable to pause webview timers", e);
                    } catch (InvocationTargetException e) {
                        Log.e(LOG_TAG, "Unable to pause webview timers", e);
                        onPause = null;
                        onResume = null;
                    }
                }
                break;
            case View.VISIBLE:
                if (onResume != null) {
                    try {
                        onResume.invoke(webview, null);
                        Log.d(LOG_TAG, "Main webview activity is being resumed.");
                    } catch (IllegalAccessException e) {
                        Log.e(LOG_TAG, "Unable to resume webview timers", e);
                    } catch (InvocationTargetException e) {
                        Log.e(LOG_TAG, "Unable to resume webview timers", e);
                        onPause = null;
                        onResume = null;
                    }
                }
                break;
        }
    }

    private void setupWebView() {

        // The view is created with MainActivity's instance as its context, so that instance must
        // exist before this class is constructed.
        webview = new WebView(MainActivity.getInstance()) {
            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                onWebViewVisibilityChanged(visibility);
            }

            @Override
            public void onPause() {
                super.onPause();
                // pauseTimers applies to all WebViews in the process, not only this one;
                // resumeTimers below undoes it.
                pauseTimers();
            }

            @Override
            public void onResume() {
                super.onResume();
                resumeTimers();
            }
        };

        try {
            // These are looked up on WebView.class, but invoking them on webview dispatches to the
            // overrides above, so the reflective calls also pause and resume timers.
            onPause = WebView.class.getMethod("onPause");
            onResume = WebView.class.getMethod("onResume");
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "Unable to identify onPause/onResume methods on webview.", e);
        }

        // Sets cookie acceptance on the process-wide CookieManager, not only on this view.
        CookieManager.getInstance().setAcceptCookie(true);

        if (CookieManager.getInstance().acceptCookie()) {
            Log.i(LOG_TAG, "I accept cookies");
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        webview.setLayoutParams(params);
        webview.setVisibility(View.VISIBLE);
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings webSettings = webview.getSettings();
        // Together with overview mode, pages are laid out at their declared viewport width and
        // zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Page scripts reach the bridge as JSJavaBridge. The call also creates the bridge, so it
        // exists before the first load.
        webview.addJavascriptInterface(getJSBridge(), "JSJavaBridge");

        // Pages served over HTTPS cannot load resources over plain HTTP.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        //Software rendering below Android 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new MyBrowser());
    }

    @Override
    public void setVisibility(int visibility) {

        if (webview != null) {
            webview.setVisibility(visibility);
        }
    }

    @Override
    public JSBridge getJSBridge() {

        // Built once. Both callbacks forward to this class's onSetCommand and onSetResourceStatus,
        // which are empty here.
        if (jsBridge == null) {
            jsBridge = new JSBridge() {
                @Override
                public void onJSSetCommand(RemoteCommand command) {
                    ChromeWebView.this.onSetCommand(command);
                }

                @Override
                public void onJSSetResourceStatus(LedController.State state) {
                    ChromeWebView.this.onSetResourceStatus(state);
                }
            };
        }

        return jsBridge;
    }

    @Override
    public String getUserAgent() {
        return webview != null ? webview.getSettings().getUserAgentString() : webViewWasNull;
    }

    @Override
    public void loadUrl(String url) {
        webview.loadUrl(url);
    }

    @Override
    public WebView getWebView() {
        return webview;
    }

    /**
     * Returns the trust store, or null if it could not be initialised.
     */
    private static TrustManagerFactory getTrustStore() {

        TrustManagerFactory result = null;

        try {
            result = initTrustStore();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (CertificateException e) {

            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        } catch (KeyStoreException e) {

            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void loadSplashScreen(IWebView.ReleaseType releaseType) {

        // Either release type loads the bundled splash page from the app's assets.
        if (IWebView.ReleaseType.Production == releaseType) {
            loadUrl(SPLASH_SCREEN);
        } else {
            loadUrl(SPLASH_SCREEN);
        }

    }

    @Override
    public String getActiveUrl() {

        String result = webViewWasNull;

        if (webview != null) {
            result = webview.getUrl();
        }

        return result;
    }

    @Override
    public WebViewType getType() {
        return WebViewType.ChromiumWebView;
    }

    /**
     * Replaces the page with a blank one and stops loading. It then detaches both clients so no
     * further callbacks arrive before destroy. Clearing the field afterwards makes the later
     * null-checked methods do nothing.
     */
    @Override
    public void destroy() {

        if (webview != null) {

            webview.loadUrl("about:blank");
            webview.stopLoading();
            webview.setWebChromeClient(null);
            webview.setWebViewClient(null);
            webview.removeAllViews();
            webview.destroy();
            webview = null;

            onPause = null;
            onResume = null;
        }
    }

    @Override
    public void clearWebViewData() {
        if (webview != null) {
            // The true argument also removes cached files on disk, not just memory.
            webview.clearCache(true);
            webview.clearFormData();
            webview.clearHistory();
        }
    }

    private class MyBrowser extends WebViewClient {

        /**
         * Any certificate error cancels the load instead of proceeding.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        /**
         * Loads the URL itself and returns true, so links open in this same view. It loads into
         * the outer webview field, not the view parameter. Newer platform levels call the
         * request-based overload below instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            webview.loadUrl(url);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            webview.loadUrl(request.getUrl().toString());
            return true;
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            /* Taken from Google's documentation:
             * Notifies the host application that the given WebView's render process has exited.
             * Return true if the host application handled the situation that process has exited,
             * otherwise, the application will crash if the WebView's render process has exited.
             * Default behavior is to return false.*/

            Log.e(LOG_TAG, "System killed the WebView rendering process to reclaim memory. Recreating...");

            // The crashed view cannot be reused, so the whole app is relaunched. Returning true
            // below tells the system the exit was handled and stops it from killing the app
            // process.
            if (view != null) {
                //Restart whole app
                MainActivity.getInstance().relaunchApp("onRenderProcessGone");
            }

            Log.e(LOG_TAG, "The WebView rendering process crashed!");

            return true;
        }
    }

    /**
     * As written it returns null without throwing, so getTrustStore yields null and tmf stays
     * null.
     */
    public static TrustManagerFactory initTrustStore() throws CertificateException, FileNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException {

        TrustManagerFactory result = null;

        return result;
    }

    /**
     * Both handlers are empty here, so commands and LED states sent through the JS bridge stop at
     * this point.
     */
    @Override
    public void onSetCommand(RemoteCommand command) {}
    @Override
    public void onSetResourceStatus(LedController.State ledState) {}
}
