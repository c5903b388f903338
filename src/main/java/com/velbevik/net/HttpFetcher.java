/*
 * Downloads a URL either as text or into a file, over one of two transports. fetch normally uses a
 * shared OkHttp client with a BackendRedirect interceptor and per-call timeouts. With a checker
 * reporting isCancelled() true it goes through fetchDirect instead, which rewrites the URL with
 * BackendRedirect.rewrite and follows a single redirect by hand. fetchAndUnzip builds on fetch for
 * .zip URLs: it saves the archive, hands it to CommonUtils, and reads back the file named like the
 * archive without its extension. Failures are logged and turned into null or an empty string.
 */
package com.velbevik.net;

import com.velbevik.CancelCheck;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.LogUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

/**
 * Http fetcher
 */
public final class HttpFetcher {

    // Internal
    private static OkHttpClient client;

    // fetch and unzip
    public static String fetchAndUnzip(String url, String extractFolder, CancelCheck checker) throws Exception {
        try {
            // The file name is everything after the last slash; a URL without a slash keeps its
            // whole text.
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());

            // Non-zip URLs come back as text, or null on failure, with 30 s read and connect
            // timeouts.
            if (!url.endsWith(".zip")) {
                return fetch(url, false, null, checker, 30000, 30000);
            }

            String res = fetch(url, true, extractFolder + "/" + fileName, checker, 30000,
                    30000);

            // Only an OK from fetch, meaning the archive was saved, goes on; NOK or null ends the
            // call with an empty string.
            if (!"OK".equalsIgnoreCase(res)) {
                return "";
            }

            CommonUtils.addFileToZip(extractFolder + "/" + fileName, extractFolder);
            // For a URL ending in data.zip the text is read from extractFolder/data.
            fileName = fileName.replaceAll(".zip", "");
            return CommonUtils.readFileText(extractFolder + "/" + fileName);
        } catch (Exception ex) {
            // Any exception, including one from reading the extracted file, is logged with the URL
            // and gives an empty string.
            LogUtil.logChunked(" with url >" + url + "<");
            return "";
        }
    }

    // fetch with check if unzip, return OK if downloaded successfully
    public static String fetch(String url, boolean unzip, String saveUnzipFile, CancelCheck checker, int readTimeout, int connTimeout) throws Exception {
        // A checker whose work still runs (isCancelled() is true while running, the project's
        // convention) sends the request through HttpURLConnection, which saves only a 200 answer;
        // without a checker OkHttp is used.
        if (checker != null && checker.isCancelled()) {
            return fetchDirect(url, unzip, saveUnzipFile);
        }

        // use client to fetch data
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            // newBuilder derives a client that shares the base client's connection pool and
            // interceptors, changing only the timeouts, given in milliseconds.
            OkHttpClient conn = getClient().newBuilder().readTimeout(readTimeout, TimeUnit.MILLISECONDS).connectTimeout(connTimeout, TimeUnit.MILLISECONDS).build();
            // try-with-resources closes the response, and with it the body, on every path.
            try (Response resp = conn.newCall(request).execute()) {
                // check for saving if need
                if (unzip) {
                    // In save mode OK or NOK depends only on CommonUtils.saveResponseBody; the
                    // isSuccessful check below applies to text mode.
                    if (CommonUtils.saveResponseBody(resp, saveUnzipFile)) {
                        return "OK";
                    }
                    return "NOK";
                }

                if (resp.isSuccessful()) {
                    ResponseBody body = resp.body();
                    if (body != null) {
                        return body.string();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logChunked(" with url >" + url + "<");
        }
        // Reached after a failed status, a missing body or a logged exception.
        return null;
    }

    // fetch directly with HttpURLConnection, following one redirect
    private static String fetchDirect(String url, boolean unzip, String saveUnzipFile) throws Exception {
        HttpURLConnection urlConn = null;
        try {
            // Only the first URL passes through BackendRedirect.rewrite; a redirect target is
            // opened as given.
            urlConn = (HttpURLConnection) new URL(BackendRedirect.rewrite(url)).openConnection();
            urlConn.setConnectTimeout(30000);
            urlConn.setReadTimeout(30000);
            urlConn.setRequestMethod("GET");
            urlConn.connect();

            // Statuses 301, 302 and 303 trigger one manual follow-up request; any status other
            // than these and 200 yields null.
            switch (urlConn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    String newUrl = urlConn.getHeaderField("Location");
                    // The first response's Set-Cookie value is sent back as the Cookie header, so
                    // a session set during the redirect carries over to the second request.
                    String cookies = urlConn.getHeaderField("Set-Cookie");
                    HttpURLConnection conn = (HttpURLConnection) new URL(newUrl).openConnection();
                    // from here on the redirected connection is the one to close
                    urlConn = conn;

                    // add cookie
                    conn.setRequestProperty("Cookie", cookies);
                    conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                    conn.addRequestProperty("User-Agent", "Mozilla");
                    conn.addRequestProperty("Referer", "google.com");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    // still ok
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        if (unzip) {
                            if (CommonUtils.saveStream(conn.getInputStream(), saveUnzipFile)) {
                                return "OK";
                            }
                            return "NOK";
                        }
                        return CommonUtils.readStreamContent(conn.getInputStream());
                    }
                    // A second redirect or any other non-200 answer breaks out and returns null.
                    break;
                case HttpURLConnection.HTTP_OK:
                    // save file
                    if (unzip) {
                        if (CommonUtils.saveStream(urlConn.getInputStream(), saveUnzipFile)) {
                            return "OK";
                        }
                        return "NOK";
                    }
                    return CommonUtils.readStreamContent(urlConn.getInputStream());
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtil.logChunked(" with url >" + url + "<");
        } finally {
            // Runs on every path and closes whichever connection is current, the redirected one
            // after a hop.
            closeConnection(urlConn);
        }
        return null;
    }

    // get client
    public static OkHttpClient getClient() {
        // Built lazily on first use and reused afterwards, so every OkHttp fetch shares this
        // interceptor and connection pool.
        if (client == null) {
            // build client
            client = new OkHttpClient.Builder()
                    .addInterceptor(new BackendRedirect())
                    .build();
        }
        return client;
    }

    // close connection
    private static void closeConnection(HttpURLConnection urlConn) {
        if (urlConn != null) {
            try {
                // getInputStream can throw for error statuses; that is ignored so disconnect still
                // runs.
                IOUtils.closeQuietly(urlConn.getInputStream());
            } catch (Exception e) {
                // ignore cause
            }
        }
        if (urlConn != null) {
            urlConn.disconnect();
        }
    }

    // read body
    public static String readBody(Response resp) {
        // Returns the body text of a successful response, and null for a null response, a failed
        // status or a read error; the body is closed in every case.
        String data = null;
        ResponseBody body = null;
        try {
            if (resp != null && resp.isSuccessful()) {
                body = resp.body();
                if (body != null) {
                    data = body.string();
                }
            }
        } catch (Exception e) {
            // ignore, no data
        } finally {
            IOUtils.closeQuietly(body);
        }
        return data;
    }
}
