/*
 * Captures the given root view as a PNG and uploads it to the device endpoint. DoScreenCapture
 * draws, compresses and Base64-encodes the image on the calling thread, then hands the string to
 * an AsyncTask that URL-encodes it into a form body with the app version and posts it. The
 * server's reply is returned to onPostExecute, which does nothing with it.
 */
package net.pelletro.app.main.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class ScreenCaptureHandler {
    private static final String LOG_TAG = ScreenCaptureHandler.class.getCanonicalName();
    private View rootView;

    public ScreenCaptureHandler(View createdRootView){
        rootView = createdRootView;
    }

    /**
     * Runs on the caller's thread and starts an AsyncTask, so call it from the UI thread that owns
     * rootView.
     */
    public void DoScreenCapture() {
        try {
            Bitmap screenShot = takeScreenshot();
            String[] params = new String[1];
            params[0] = getStringFromBitmap(screenShot);

            Log.e(LOG_TAG,"SENDING SCREENSHOT ("+params[0].length()+" chars)");
            // upload to central server
            AsyncPostScreenCapture postTask = new AsyncPostScreenCapture();
            postTask.execute(params);
        }catch(Exception ex){
            Log.e(LOG_TAG, "Error in DoScreencapture()",ex);
        }
    }

    public Bitmap takeScreenshot() {
        // Needs a laid-out view: a zero width or height makes createBitmap throw, which
        // DoScreenCapture logs. At 4 bytes per pixel, a 1920x1080 view takes about 8.3 MB.
        Bitmap b = Bitmap.createBitmap(
                rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        rootView.draw(c);
        return b;
    }

    private String getStringFromBitmap(Bitmap bitmapPicture) {

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 is ignored.
        bitmapPicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        // Base64.DEFAULT adds line breaks, and the text comes out about a third larger than the
        // PNG bytes.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    private static class AsyncPostScreenCapture extends AsyncTask<String, Void, String> {
        private static final String LOG_TAG = AsyncPostScreenCapture.class.getCanonicalName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String apiUrl = AppState.GET_DEVICE_URL_END_POINT();
            String image = params[0];
            String data;
            try {
                // URL-encoding turns '+', '/', '=' and line breaks into %XX escapes, so the posted
                // body grows again.
                data = "appversion=" + AppVersion.SysState.AppVersionName + "&screencapture=" + URLEncoder.encode(image, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "Unable to encode screenshot.", e);
                return null;
            }

            Log.d(LOG_TAG, "SENDING SCREENSHOT TO URL: "+apiUrl);
            try {
                HttpResponse httpResponse = Utils.ByPostMethod(apiUrl, data);
                if (httpResponse.HttpResponseCode == HttpURLConnection.HTTP_OK) {
                    // we are successful, response data is available in stream
                    return Utils.ConvertStreamToString(httpResponse.ResponseStream);
                } else {
                    Log.e(LOG_TAG, "Unable to deliver screenshot.");
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to deliver screenshot.", e);
            } finally {
                // data is always assigned by this point, since an encoding failure returns before
                // this try.
                Log.d(LOG_TAG, "..sent " + data.length() + "chars");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
