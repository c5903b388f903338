/*
 * Network helpers built on the shared OkHttp client from HttpFetcher. Synchronous downloads go
 * from download or writeFile to downloadFileDefault, which sets 60-second timeouts, then to
 * downloadFile, which calls HttpFetcher.fetch and turns any failure into a logged null.
 * isUrlReachable probes a URL with short timeouts, and downloadAsync saves a response body to a
 * path off the calling thread.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.net.HttpFetcher;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {

	public static OkHttpClient getHttpClient() {
		return HttpFetcher.getClient();
	}

	public static boolean isUrlReachable(String url) {
		Request request = new Request.Builder()
				.url(url)
				.addHeader("User-Agent", "Android app")
				.addHeader("Connection", "close")
				.build();

		// The derived client keeps the shared client's configuration and only shortens the
		// timeouts for this probe.
		try {
			// 4 second timeouts
			OkHttpClient client = getHttpClient().newBuilder()
					.readTimeout(4000, TimeUnit.MILLISECONDS)
					.connectTimeout(4000, TimeUnit.MILLISECONDS)
					.build();

			// Try-with-resources closes the response; only a 2xx status counts as reachable, and
			// any other status or an exception gives false.
			try (Response response = client.newCall(request).execute()) {
				if (response.isSuccessful()) {
					return true;
				}

			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}

		return false;
	}

	public static String download(String internetURL, Context context) throws Exception {

		return downloadFileDefault(internetURL, context, false, null);
	}

	public static boolean writeFile(String internetURL, String persistentPath, Context context) {
		NetworkUtils.class.getName();
		new EmptyHolder((short) 0);
		boolean result = false;
		try {
			// Success only when fetch returns "OK", ignoring case; null or any other string gives
			// false.
			result = "OK".equalsIgnoreCase(downloadFileDefault(internetURL, context, true, persistentPath));

		} catch (Exception e) {
			// A null context short-circuits to true, so isOnline is never called with null.
			AppUtils.logError(e, context == null || AppUtils.isOnline(context), " while writeFile for : " + internetURL);
		}
		return result;
	}

	private static String downloadFileDefault(String internetURL, Context context, boolean saveToCache, String destinationFileName) throws Exception {

		return downloadFile(internetURL, context, saveToCache, destinationFileName, 60_000, 60_000);
	}

	public static String downloadFile(String internetURL, Context context, boolean saveToCache, String destinationFileName, int dataTimeout, int connTimeout) throws Exception {
		NetworkUtils.class.getName();
		new EmptyHolder((short) 0);
		String receivedData = null;

		try {
			// A blank URL returns null without sending a request.
			if (CommonUtils.isBlank(internetURL)) {
				return receivedData;
			}

			receivedData = HttpFetcher.fetch(internetURL, saveToCache, destinationFileName, DownloadDefaults.INSTANCE, dataTimeout, connTimeout);

		} catch (Exception e) {
			// Errors from fetch are logged and not rethrown, so callers see null.
			AppUtils.logError(e, AppUtils.isOnline(context), " while downloading : " + internetURL);

		}

		return receivedData;
	}

	public static void downloadAsync(String internetURL, String toDestinationPath, Context context, final Callback responseCallback) {
		try {

			Request request = new Request.Builder().url(internetURL).build();

			// enqueue runs the call on OkHttp's dispatcher threads, so the callbacks below do not
			// run on the caller's thread.
			getHttpClient().newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					AppUtils.logError(e, false, " while writeFile for : " + internetURL);

					if (responseCallback != null)
						responseCallback.onFailure(call, e);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// The body is saved before the caller's callback runs; responseCallback may be
					// null.
					CommonUtils.saveResponseBody(response, toDestinationPath);

					if (responseCallback != null)
						responseCallback.onResponse(call, response);

				}
			});

		} catch (Exception e) {
			AppUtils.logError(e, context == null || AppUtils.isOnline(context), " while writeFile for : " + internetURL);
		}
	}
}
