package net.pelletro.app.main.helper;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * AppLog
 * Home-made simplistic logging solution. Logs locally in memory and delivers via HTTP endpoint
 */
public class AppLog {
	private static final String LOG_TAG = AppLog.class.getCanonicalName();
	private final static ArrayList<Entry> entries = new ArrayList<Entry>();

	private static final Object _lock = new Object();

	private static ArrayList<Entry> nextBatch = null;

	public static void setEnabled(boolean enabled){
		synchronized (_lock) {
			_loggingEnabled = enabled;
			if(!_loggingEnabled) entries.clear();
			Log.e(LOG_TAG, "-- LOGGING TO SERVER: " + (_loggingEnabled ? "ENABLED" : "DISABLED") + " --");
		}
	}
	private static boolean _loggingEnabled = true;

	public static class Entry {
		public final String Msg;
		public long MSecs; // milliseconds elapsed until local delivery -> set late on delivery it to preserve accurate timing
		public final int E;
		public Entry(String msg, boolean useErrorLogChannel){
			Msg = msg;
			MSecs = System.currentTimeMillis();
			E = useErrorLogChannel ? 1 : 0;
		}
	}

	public static void Log(String msg) {
		synchronized (_lock) {
			if(!_loggingEnabled) return;
			entries.add(new Entry(msg, false));
		}
	}

	public static void LogE(String msg){
		synchronized (_lock) {
			if(!_loggingEnabled) return;
			entries.add(new Entry(msg, true));
		}
	}

	public static Entry[] GetEntries(boolean clear) {
		synchronized (_lock) {
			Entry[] arr = new Entry[entries.size()];
			entries.toArray(arr);
			if(clear)
				entries.clear();
			return arr;
		}
	}

	public static boolean SendLog(){
		return SendLog(false);
	}
	private static boolean _sendingRemoteLog = false;

	public static boolean SendLog(boolean block_until_sent) {
		AsyncTask<String, Void, String> task;
		synchronized (_lock) {
			if (_sendingRemoteLog){
				return false;
			}

			if(!_loggingEnabled){
				entries.clear();
				return false;
			}

			boolean cleanup_on_completion = true;

			try {
				_sendingRemoteLog = true; // set early so we protect against possible concurrent runs

				if (nextBatch == null) {
					if (entries.isEmpty()) {
						// nothing in default batch, nothing to send (yet) -> bail
						return false;
					}

					// grab entries into new batch and clear default batch
					nextBatch = new ArrayList<Entry>(entries);
					entries.clear();
				}

				Entry[] entriesArr = new Entry[nextBatch.size()];

				// calculate relative timings (milliseconds elapsed) of each item JUST BEFORE sending them to provide best accuracy
				long now = System.currentTimeMillis();
				int ix=0;
				for (Entry entry : nextBatch) {
					Entry newEntry = new Entry(entry.Msg, entry.E == 1);
					newEntry.MSecs = now - entry.MSecs;
					entriesArr[ix++] = newEntry;
				}

				AsyncSendLogEntries asyncSend = new AsyncSendLogEntries();

				Gson gson = new Gson();
				String postJSON = gson.toJson(entriesArr);// put entries inside an array
				task = asyncSend.execute(postJSON);
				cleanup_on_completion = false;
			}finally {
				if(cleanup_on_completion) {
					_sendingRemoteLog = false; // only reset if not waiting for async task
				}
			}
		}
		// Waits outside the lock, so other threads can go on logging meanwhile
		if (block_until_sent) {
			try {
				task.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	private static class AsyncSendLogEntries extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {

			String apiPath = AppState.GET_DEVICE_URL_END_POINT();

			String apiUrl = apiPath + (apiPath.contains("?") ? "&" : "?") + "appversion=" + AppVersion.SysState.AppVersionName;

			String myJSON = params[0];

			try {
				// send JSON to web server and receive response
				HttpResponse httpResponse = Utils.PostJSON(apiUrl, myJSON);
				if (httpResponse.HttpResponseCode == HttpURLConnection.HTTP_OK) {
					// we are successful, response data is available in stream
					String response = Utils.ConvertStreamToString(httpResponse.ResponseStream);
					Log.d(LOG_TAG, "Log delivery: (" + nextBatch.size() + " logs, " + myJSON.length() + " chars) to " + apiUrl);
					nextBatch = null;
					return response;
				} else {
					Log.e(LOG_TAG, "Failed log delivery, server returned: " + httpResponse.HttpResponseCode);
				}

			} catch (IOException e) {
				Log.e(LOG_TAG, "Unable to post logs to " + apiUrl, e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			synchronized (_lock) {
				_sendingRemoteLog = false;
			}
		}
	}
}
