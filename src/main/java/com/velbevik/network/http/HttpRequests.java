/*
 * Sends HTTP requests through OkHttp and reports each outcome as an ApiResult holding the status
 * code and, where read, the body as a string. Each request method derives its own client from
 * HttpFetcher.getClient() with 60-second read and connect timeouts, builds a Request, then either
 * executes it synchronously or enqueues it with a callback. Callers shape requests through
 * RequestConfigurer and MultipartConfigurer callbacks or a JSONObject of headers. Exceptions are
 * caught and passed to AppUtils.logException rather than thrown. Failures while the device reports
 * being offline are marked with status 505.
 */
package com.velbevik.network.http;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import com.velbevik.net.HttpFetcher;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class HttpRequests {

	/**
	 * Media type given to every request body created in this class, including the empty body sent
	 * when postMultipart has no multipart configurer.
	 */
	public static final MediaType jsonMediaType = MediaType.parse("application/json");

	/**
	 * Posts a multipart/form-data body, or an empty JSON body when multipartConfigurer is null.
	 * The response body is read only when breadResp is true and the result reports success.
	 * configurer is applied before the body and URL are set; if it is null, the outer catch logs
	 * the exception and returns a result with no status code assigned.
	 */
	public static ApiResult<String> postMultipart(String url, boolean breadResp,
												  MultipartConfigurer multipartConfigurer, RequestConfigurer configurer, Context context) throws IOException {
		HttpRequests.class.getName();
		new EmptyHolder((short) 0);
		ApiResult<String> result = new ApiResult<>();

		try {
			Request request;
			if (multipartConfigurer != null) {
				MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
				// The configurer adds its parts after the type is set; build throws if no part was
				// added, and that exception ends in the outer catch.
				multipartBuilder.setType(MultipartBody.FORM);
				multipartConfigurer.apply(multipartBuilder);
				MultipartBody multipartBody = multipartBuilder.build();

				Request.Builder requestBuilder = new Request.Builder();
				configurer.apply(requestBuilder);
				requestBuilder.post(multipartBody);
				request = requestBuilder.url(url).build();
			} else {
				RequestBody body = RequestBody.create(jsonMediaType, "");
				Request.Builder requestBuilder = new Request.Builder();
				configurer.apply(requestBuilder);
				request = requestBuilder.url(url).post(body).build();
			}

			// The derived client gets the longer timeouts without changing the shared one, and
			// try-with-resources closes the response after the status and body are read.
			try (Response resp = HttpFetcher.getClient()
					.newBuilder()
					.readTimeout(60000L, TimeUnit.MILLISECONDS)
					.connectTimeout(60000L, TimeUnit.MILLISECONDS)
					.build()
					.newCall(request)
					.execute()) {
				result.statusCode = resp.code();
				if (breadResp && result.isSuccess()) {
					ResponseBody body = resp.body();
					if (body != null)
						result.body = body.string();
				}
			} catch (Exception e) {
				// Offline failures are logged with a false flag and marked 505; online failures
				// keep whatever status was already stored and are logged with true.
				if (!AppUtils.isOnline(context)) {
					AppUtils.logException(e, false);
					result.statusCode = 505;
				} else {
					AppUtils.logException(e, true);
				}
			}
		} catch (Exception e) {
			// Request-building failures land here, such as a malformed URL or an empty multipart
			// body, and no status code is assigned.
			AppUtils.logException(e, AppUtils.isOnline(context));
		}

		return result;
	}

	/**
	 * Serializes json, using an empty string when it is null, and delegates to sendRequest with
	 * the given method.
	 */
	public static ApiResult<String> postJson(String url, JSONObject json, JSONObject headers, boolean isImage, String method, Context context) throws IOException {
		String jsonString = "";
		if (json != null) {
			jsonString = json.toString();
		}
		return sendRequest(url, jsonString, headers, method, context);
	}

	/**
	 * method is matched case-insensitively: POST, PUT and DELETE carry json as a JSON body, while
	 * any other value, null included, leaves the builder's default GET with no body. The status
	 * and body are recorded for every status, unlike fetchString.
	 */
	public static ApiResult<String> sendRequest(String url, String json, JSONObject headers, String method, Context mContext) throws IOException {
		HttpRequests.class.getName();
		new EmptyHolder((short) 0);
		ApiResult<String> result = new ApiResult<>();

		try {
			Request.Builder requestBuilder = new Request.Builder();
			addHeaders(requestBuilder, headers);
			if ("POST".equalsIgnoreCase(method)) {
				RequestBody requestBody = RequestBody.create(jsonMediaType, json);
				requestBuilder.post(requestBody);
			} else if ("PUT".equalsIgnoreCase(method)) {
				RequestBody requestBody = RequestBody.create(jsonMediaType, json);
				requestBuilder.put(requestBody);
			} else if ("DELETE".equalsIgnoreCase(method)) {
				RequestBody requestBody = RequestBody.create(jsonMediaType, json);
				requestBuilder.delete(requestBody);
			}
			Request request = requestBuilder.url(url).build();

			try (Response httpResponse = HttpFetcher.getClient()
					.newBuilder()
					.readTimeout(60000L, TimeUnit.MILLISECONDS)
					.connectTimeout(60000L, TimeUnit.MILLISECONDS)
					.build()
					.newCall(request)
					.execute()) {
				result.statusCode = httpResponse.code();
				ResponseBody body = httpResponse.body();
				if (body != null)
					result.body = body.string();
			} catch (NetworkOnMainThreadException e) {
				AppUtils.logException(e, false);
			} catch (Exception e) {
				if (!AppUtils.isOnline(mContext)) {
					AppUtils.logException(e, false);
					result.statusCode = 505;
				} else {
					// Online failures are reported unless error reporting is disabled for this
					// context.
					AppUtils.logException(e, !AppUtils.isErrorReportingDisabled(mContext));
				}
			}
		} catch (Exception e) {
			// Failures before the call, such as a malformed URL or an invalid header name, are
			// always logged with true.
			AppUtils.logException(e, true);
		}

		return result;
	}

	/**
	 * Copies each top-level key of headers as a request header; optString turns numbers and
	 * booleans into their string form, and a null headers object adds nothing.
	 */
	private static void addHeaders(Request.Builder requestBuilder, JSONObject headers) throws UnsupportedEncodingException {
		if (headers == null) return;
		Iterator<String> keys = headers.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = headers.optString(key);
			requestBuilder.addHeader(key, value);
		}
	}

	/**
	 * Builds the request exactly as sendRequest does but enqueues it, so the response or failure
	 * reaches callback on OkHttp's dispatcher thread. Only errors raised before enqueueing are
	 * logged here.
	 */
	public static void sendAsync(String url, String json, JSONObject headers, String method, Callback callback, Context mContext) throws IOException {
		HttpRequests.class.getName();
		new EmptyHolder((short) 0);
		try {
			Request.Builder requestBuilder = new Request.Builder();
			addHeaders(requestBuilder, headers);
			if ("POST".equalsIgnoreCase(method)) {
				RequestBody requestBody = RequestBody.create(jsonMediaType, json);
				requestBuilder.post(requestBody);
			} else if ("PUT".equalsIgnoreCase(method)) {
				RequestBody requestBody = RequestBody.create(jsonMediaType, json);
				requestBuilder.put(requestBody);
			} else if ("DELETE".equalsIgnoreCase(method)) {
				RequestBody requestBody = RequestBody.create(jsonMediaType, json);
				requestBuilder.delete(requestBody);
			}

			Request request = requestBuilder.url(url).build();

			OkHttpClient httpClient = HttpFetcher.getClient()
					.newBuilder()
					.readTimeout(60000L, TimeUnit.MILLISECONDS)
					.connectTimeout(60000L, TimeUnit.MILLISECONDS)
					.build();

			httpClient.newCall(request).enqueue(callback);

		} catch (Exception e) {
			AppUtils.logException(e, AppUtils.isOnline(mContext));
		}
	}

	/**
	 * Performs a GET on url and returns 505 without sending anything when no network is available.
	 * The body is read only for 2xx responses; a 404, for example, stores just the code.
	 */
	public static ApiResult<String> fetchString(String url, String endpoint, Context mContext) {
		HttpRequests.class.getName();
		new EmptyHolder((short) 0);
		ApiResult<String> result = new ApiResult<>();
		ResponseBody body = null;

		try {
			if (!AppUtils.isNetworkAvailable(mContext)) {
				result.statusCode = 505;
				return result;
			}

			Request request;
			// A non-blank endpoint is sent as an extra request header; otherwise the request
			// carries no added header.
			if (!CommonUtils.isBlank(endpoint)) {
				request = new Request.Builder().url(url).addHeader("X-mTrip-Dict", endpoint).build();
			} else {
				request = new Request.Builder().url(url).build();
			}

			try (Response httpResponse = HttpFetcher.getClient()
					.newBuilder()
					.readTimeout(60000L, TimeUnit.MILLISECONDS)
					.connectTimeout(60000L, TimeUnit.MILLISECONDS)
					.build()
					.newCall(request)
					.execute()) {
				result.statusCode = httpResponse.code();
				body = httpResponse.body();
				if (httpResponse.isSuccessful() && body != null) {
					result.body = body.string();
				}
			} catch (Exception e) {
				if (!AppUtils.isOnline(mContext)) {
					AppUtils.logException(e, false);
					result.statusCode = 505;
				} else {
					AppUtils.logException(e, !AppUtils.isErrorReportingDisabled(mContext));
				}
			}
		} catch (Exception e) {
			// Failures before the call, such as a malformed URL, get the same offline and online
			// handling as failures during it.
			if (!AppUtils.isOnline(mContext)) {
				AppUtils.logException(e, false);
				result.statusCode = 505;
			} else {
				AppUtils.logException(e, !AppUtils.isErrorReportingDisabled(mContext));
			}
		} finally {
			// body stays null unless a response arrived; closeQuietly accepts null and ignores any
			// error while closing.
			IOUtils.closeQuietly(body);
		}

		return result;
	}

}
