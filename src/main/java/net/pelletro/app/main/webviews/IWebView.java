/*
 * Abstraction over the app's embedded browser, generic over the Android view type so getWebView
 * returns the concrete view. It covers loading, splash display, teardown, clearing data and the
 * callbacks the JavaScript bridge delivers.
 */
package net.pelletro.app.main.webviews;

import android.view.View;

import net.pelletro.app.main.helper.JSBridge;
import net.pelletro.app.main.helper.RemoteCommand;
import net.pelletro.app.main.helper.led.LedController;

public interface IWebView<T extends View>
{
    enum WebViewType {
        ChromiumWebView
    }

    void setVisibility(int visibility);
    void loadUrl(String url);
    JSBridge getJSBridge();
    T getWebView();
    void loadSplashScreen(ReleaseType releaseType);
    String getActiveUrl();
    WebViewType getType();
    enum ReleaseType {
        Production, Beta
    }
    String getUserAgent();

    void destroy();
    void clearWebViewData();

    void onSetCommand(RemoteCommand command);

    void onSetResourceStatus(LedController.State ledState);
}
