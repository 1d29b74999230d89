/*
 * Receives calls from a WebView page's JavaScript: command and resource status strings become
 * RemoteCommand and LED states handed to overridable hooks, while RFID, hash and host calls go
 * straight to AppState.
 */
package net.pelletro.app.main.helper;

import android.util.Log;
import android.webkit.JavascriptInterface;

import net.pelletro.app.main.helper.led.LedController;

public class JSBridge {
    private static final String LOG_TAG = JSBridge.class.getCanonicalName();
    @JavascriptInterface
    public void setcommand(String command) {
        Log.d(LOG_TAG,"Received JSBRIDGE remote setcommand call: "+command);
        try{
            RemoteCommand remoteCommand = Utils.string2Enum(RemoteCommand.class, command, true);
            // Any failure, whether in parsing the string or thrown by the override, is only
            // logged, so the page never sees it.
            onJSSetCommand(remoteCommand);
        }catch (Exception ex){
            Log.e(LOG_TAG,"Command " + command + " failed", ex);
        }
    }

    /**
     * Does nothing here; subclasses override this and onJSSetResourceStatus.
     */
    public void onJSSetCommand(RemoteCommand remoteCommand){
        // override to use
    }
    @JavascriptInterface
    public void setresourcestatus(String status_js){
        // "0" gives Green, "1" gives Red, and any other string gives Off.
        switch(status_js){
            case "0": onJSSetResourceStatus(LedController.State.Green);
                break;
            case "1": onJSSetResourceStatus(LedController.State.Red);
                break;
            default:  onJSSetResourceStatus(LedController.State.Off);
                break;
        }
    }

    public void onJSSetResourceStatus(LedController.State state){

    }

    @JavascriptInterface
    public String getRFID(){
        return AppState.getRFID();
    }

    @JavascriptInterface
    public void sethash(String hash){
        AppState.setHash(hash);
    }

    @JavascriptInterface
    public void setHosts(String commaSeparatedHosts){
        if(commaSeparatedHosts == null) return;
        // Spaces are kept and trailing empty fields are dropped: "a,b," yields ["a","b"].
        String[] hosts = commaSeparatedHosts.split(",");
        AppState.setHosts(hosts);
    }

}
