/*
 * Static helpers shared across the app. One installs process-wide HTTPS defaults that later
 * HttpsURLConnection instances pick up. The GET and POST builders share the same timeouts, version
 * header and sleep marker, force the exchange by reading the response code, and wrap the
 * still-open connection in an HttpResponse. The rest convert bytes to hex, read a stream into
 * text, classify the active network, map strings to enum constants and compare strings with null
 * handling.
 */
package net.pelletro.app.main.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.pelletro.app.main.BuildConfig;

public class Utils
{
	final static private String LOG_TAG = Utils.class.getCanonicalName();

	/**
	 * Installs the default HTTPS socket factory and host name verifier, both keeping the platform's checks.
	 */
	public static void trustAllHttpsCertificates() {
		// An array is used because SSLContext.init takes the trust managers as an array.
		TrustManager[] trustAllCerts = new TrustManager[1];
		final X509TrustManager platformTrust;
		try {
			// Initialising with a null KeyStore makes the factory use the platform's system trust
			// store, and its first manager is taken as the X509 one.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			platformTrust = (X509TrustManager) tmf.getTrustManagers()[0];
		}
		catch (GeneralSecurityException e) {
			// Setup failures become an Error rather than a checked exception, so callers cannot
			// recover from them in a catch for checked exceptions.
			throw new ExceptionInInitializerError(e);
		}
		// The current default is captured before it is replaced further down, so the new verifier
		// delegates to the previous one instead of calling itself.
		final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		X509TrustManager tm = new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers()
				{
					return platformTrust.getAcceptedIssuers();
				}
				// Only certificates that lead to one of the platform's trusted roots are accepted
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { platformTrust.checkServerTrusted(chain, authType); }
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { platformTrust.checkClientTrusted(chain, authType); }
			};
		trustAllCerts[0] = tm;
		final HostnameVerifier hostVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return platformVerifier.verify(hostname, session); // The certificate must name the host
				}
			};
		try {
			System.setProperty("jsse.enableSNIExtension", "false");
			SSLContext sc;
			sc = SSLContext.getInstance("SSL");
			// With null key managers, no client certificate is offered.
			sc.init(null, trustAllCerts, new SecureRandom());
			// Only connections created after this call get the new factory and verifier; already
			// open ones keep theirs.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
		}
		catch (GeneralSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * Reverses a 4-byte array, e.g. {1,2,3,4} gives {4,3,2,1}; any other length yields four zero
	 * bytes, and a null input throws NullPointerException.
	 */
	static public byte[] SwapBytes(byte[] inp)
	{
		byte[] ret = new byte[4];
		if(inp.length == 4)
			for(int i=inp.length-1;i >= 0;i--)
				ret[3-i] = inp[i];
		return ret;
	}
	
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) return null;
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF"
			// rather than indexing out of range.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	/**
	 * Index 0 to 15 maps a nibble to its upper-case hex digit.
	 */
	final private static char[] hexArray = "0123456789ABCDEF".toCharArray();	

	public static String bytesToHexAndString(byte[] bytes) {
		if (bytes == null) return null;
		// The bytes are also decoded with the platform default charset, e.g. {0x41,0x42} gives
		// "4142 (AB)".
		return bytesToHex(bytes) + " (" + new String(bytes) + ")";
	}	
	
	public enum ConnectionType {
		Unknown, None, Mobile, Wifi, Vpn, Ethernet, Other
	}
	
	/**
	 * Only the lint warning is suppressed; reading the active network still needs
	 * ACCESS_NETWORK_STATE at runtime.
	 */
	@SuppressLint("MissingPermission")
	public static ConnectionType getConnectionType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			Network network = cm.getActiveNetwork();
			NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
			if (capabilities != null) {
				// VPN is tested first, so a network that also reports Wi-Fi or cellular transport
				// is classed as Vpn; the rest follow in this priority order.
				if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
				{
					return ConnectionType.Vpn;
				}
				else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
				{
					return ConnectionType.Ethernet;
				}
				else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
				{
					return ConnectionType.Wifi;
				}
				else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
				{
					return ConnectionType.Mobile;
				}
				else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
				|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)
				)
				{
					return ConnectionType.Other;
				}
			}
		}
		// A missing service, null capabilities or a transport not listed above all end here as
		// None.
		return ConnectionType.None;
	}
	
	/**
	 * Builds and sends a GET with 3 s connect and 5 s read timeouts; connection and I/O failures
	 * surface as IOException from the response-code call.
	 */
	public static HttpResponse ByGetMethod(String strUrl) throws IOException
	{
		URL url = new URL(strUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setConnectTimeout(3000);
		urlConnection.setReadTimeout(5000);
		urlConnection.addRequestProperty("X-Q-CAL", BuildConfig.VERSION_NAME);
		urlConnection.setRequestProperty("Content-Language", "en-US");
		urlConnection.setInstanceFollowRedirects(true);
		urlConnection.setRequestMethod("GET");
		
		// Mark requests made while the app is asleep
		if(AppState.isAsleep()) urlConnection.addRequestProperty("X-Android-Sleeping", "1");
		
		// Trigger communication with server by getting the response code
		urlConnection.getResponseCode();
		
		// The connection is not disconnected here but handed on open to the HttpResponse.
		return new HttpResponse(urlConnection);
	}

	public static HttpResponse PostJSON(String strUrl, String ContentString) throws IOException
	{
		// The body is always encoded as UTF-8 by the three-argument overload, matching this
		// declared type.
		return ByPostMethod(strUrl, ContentString, "application/json; utf-8");
	}

	public static HttpResponse ByPostMethod(String strUrl, String strPostContent) throws IOException
	{
		return ByPostMethod(strUrl, strPostContent, "application/x-www-form-urlencoded");
	}

	/**
	 * All headers, timeouts and the method must be set before connect(), since HttpURLConnection
	 * rejects them once connected.
	 */
	public static HttpResponse ByPostMethod(String strUrl, String content, String ContentType) throws IOException
	{
		URL url = new URL(strUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestProperty("Content-Type", ContentType);
		urlConnection.addRequestProperty("X-Q-CAL", BuildConfig.VERSION_NAME);
		urlConnection.setInstanceFollowRedirects(true);
		
		// Mark requests made while the app is asleep
		if(AppState.isAsleep()) urlConnection.addRequestProperty("X-Android-Sleeping", "1");
		
		urlConnection.setConnectTimeout(3000);
		urlConnection.setReadTimeout(5000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.connect();

		try {
			DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
			// The body is encoded as UTF-8 whatever ContentType says.
			printout.write(content.getBytes(StandardCharsets.UTF_8));
			printout.flush();
			printout.close();

			// Trigger communication with server by getting the response code
			urlConnection.getResponseCode();
		} catch (IOException e) {
			// On a failed write or response read the connection is released before the exception
			// is rethrown, since no HttpResponse will own it.
			urlConnection.disconnect();
			throw e;
		}
		
		return new HttpResponse(urlConnection);
	}

	/**
	 * Returns null for a null stream, "" for an empty one, and always closes the stream.
	 */
	public static String ConvertStreamToString(InputStream is) 
	{
		if (is == null) {
			return null;
		}
		// Bytes are decoded with the platform default charset.
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader reader = new BufferedReader(isr);
		StringBuilder sb = new StringBuilder();

		String line;
		String lineBreak = "";
		try {
			while ((line = reader.readLine()) != null) {
				// Lines are joined with "\n" and no trailing break, so "a\r\nb\n" becomes "a\nb".
				sb.append(lineBreak).append(line);
				lineBreak = "\n";
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error in ConvertStreamToString", e);
			return null; // a partly read body is no answer
		} finally {
			try {
				// Runs even after the early return on a read error, so the stream is closed in
				// every case.
				is.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error in ConvertStreamToString", e);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error in ConvertStreamToString", e);
			}
		}
		return sb.toString();
	}	
	
	/**
	 * Returns null for a null type or string and for no match.
	 */
	public static <T extends Enum<T>> T string2Enum(Class<T> type, String str, boolean ignoreCase) 
	{
		if((type==null) || (str == null)) return null; 

		if(ignoreCase)
		{
			for (T ev : type.getEnumConstants()) 
			{
				// This path does not trim, so " Wifi " matches nothing here, while the
				// case-sensitive path below trims it to Wifi.
				if (ev.name().compareToIgnoreCase(str) == 0)
				{
					return ev;
				}
			}
		}
		else 
		{
			try
			{
				// Enum.valueOf throws on an unknown name, which is mapped to null.
				return Enum.valueOf(type, str.trim());
			}
			catch(java.lang.IllegalArgumentException e)
			{
				return null;
			}
		}
		return null;
	}	
	
	public static boolean stringEquals(String s1, String s2)
	{
		// The two-argument form ignores case by default.
		return stringEquals(s1, s2, true);
	}
	
	public static boolean stringEquals(String s1, String s2, boolean ignorecase)
	{
		// Two nulls count as equal; one null against a string does not.
		if(s1 == null && s2 == null) return true;
		if(s1 == null || s2 == null) return false;
		if(ignorecase)
			return s1.equalsIgnoreCase(s2);
		else
			return s1.equals(s2);
	}
}
