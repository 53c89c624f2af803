/*
 * Sends HTTPS POST requests on an Android AsyncTask and reports the outcome through listener
 * callbacks. A caller hands either an encoded query string or a map of fields plus a file to post
 * or postMultipart, which decode the URL and start a fresh RequestTask. The task runs the optional
 * pre-refresh listener on the main thread, does the network work on a worker thread, and then on
 * the main thread gives the result listener either the parsed JSON payload or a numeric status
 * code. The code is stored in the task's statusCode field before the worker returns null. Before
 * each connection a TLS context using the platform's default managers is installed as the
 * process-wide default socket factory.
 */
package com.priverix.realtimetalk.service;

import android.os.AsyncTask;
import android.util.Log;

import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.StringDecoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request gets its own RequestTask, so the client itself holds only constant settings and the
 * shared instance.
 */
public class ApiClient {

    private static ApiClient instance = null;

    /**
     * Stored only in encoded form and passed through StringDecoder.decode each time it is given to
     * setRequestMethod.
     */
    private final String requestMethod = "UE9TVA==";

    /**
     * Decoded and used as the form field name of the file part in the multipart body.
     */
    public final String photoParamName = "c25fcGhvdG8=";

    /**
     * The read timeout is 10 000 ms and the connect timeout 15 000 ms; a timeout surfaces as an
     * IOException and so ends as status 5001.
     */
    private final int readTimeoutMs = 1000 * 10;
    private final int connectTimeoutMs = 1000 * 15;

    private ApiClient() {}

    /**
     * Creates the instance on first use and returns the same one afterwards.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    // regular api call
    public synchronized void post(String url, String queryString, RefreshListener preCallback, RefreshListener postCallback, ResultListener callback) {
        // Callers pass the URL encoded; only the decoded form is logged and parsed.
        url = StringDecoder.decode(url);
        if (AppConfig.debugEnabled) {
            Log.i(ApiClient.class.getSimpleName(), "requestPOST(), url: " + url + ", query: " + queryString);
        }

        try {
            // If the URL cannot be parsed, onCode(5003) is called at once on the calling thread,
            // and neither refresh listener runs because no task is created.
            URL targetUrl = new URL(url);
            new RequestTask(queryString, preCallback, postCallback, callback).execute(targetUrl);
        } catch (MalformedURLException e) {
            callback.onCode(5003);
        }

    }
    /**
     * Convenience overload without refresh listeners; RequestTask null-checks both before calling
     * them.
     */
    public synchronized void post(String url, String queryString, ResultListener callback){
        post(url, queryString, null, null, callback);
    }

    // multipart api call
    public synchronized void postMultipart(String url, Map<String, String> params, File file, String contentType, RefreshListener preCallback, RefreshListener postCallback, ResultListener callback) {
        // Decoded exactly as in post, so multipart URLs are also passed in encoded form.
        url = StringDecoder.decode(url);

        if (AppConfig.debugEnabled) {
            Log.i(ApiClient.class.getSimpleName(), "requestPOST(), url: " + url + ", query: " + params);
        }

        try {
            URL targetUrl = new URL(url);
            new RequestTask(params, file, contentType, preCallback, postCallback, callback).execute(targetUrl);
        } catch (MalformedURLException e) {
            callback.onCode(5003);
        }
    }
    /**
     * Convenience overload without refresh listeners.
     */
    public synchronized void postMultipart(String url, Map<String, String> params, File file, String contentType, ResultListener callback) {
        postMultipart(url, params, file, contentType, null, null, callback);
    }


    /**
     * One-shot task: onPreExecute runs preCallback on the main thread, doInBackground performs the
     * request on a worker thread, and onPostExecute passes the result to onResult back on the main
     * thread.
     */
    private class RequestTask extends AsyncTask<URL, Integer, JSONObject> {

        // single file-less request
        private String queryString;
        // multipart request
        private Map<String, String> params;
        private File file;
        private String contentType;
        // callbacks
        private RefreshListener preCallback;
        private RefreshListener postCallback;
        private ResultListener resultCallback;

        /**
         * Set by the worker just before it returns null, and read by onResult only in that case.
         * 5001 means a transport failure, a missing file, or a non-200 plain post. 5004 means
         * unparsable JSON or a success flag that is not true. 5005 means a non-200 multipart
         * response.
         */
        private int statusCode;

        /**
         * Nulls the multipart fields so that requestInBackground takes the plain-post branch.
         */
        public RequestTask(String queryString, RefreshListener preCallback, RefreshListener postCallback, ResultListener resultCallback) {
            this.queryString = queryString;
            this.params = null;
            this.file = null;
            this.contentType = null;
            this.preCallback = preCallback;
            this.postCallback = postCallback;
            this.resultCallback = resultCallback;
        }

        /**
         * Nulls queryString; requestInBackground picks the multipart branch by the file, not by
         * this constructor.
         */
        public RequestTask(Map<String, String> params, File file, String contentType, RefreshListener preCallback, RefreshListener postCallback, ResultListener resultCallback) {
            this.queryString = null;
            this.params = params;
            this.file = file;
            this.contentType = contentType;
            this.preCallback = preCallback;
            this.postCallback = postCallback;
            this.resultCallback = resultCallback;
        }

        /**
         * Only the first URL is used. A file that exists as a regular file selects multipart. A
         * null or non-regular file with params set fails with 5001 without connecting. Anything
         * else becomes a plain post.
         */
        protected JSONObject requestInBackground(URL... urls) {
            if (file != null && file.isFile()) {
                return performMultipartPost(urls[0]);
            } else if (params != null) {
                // a multipart request whose file is missing is not sent
                statusCode = 5001;
                return null;
            } else {
                return performPost(urls[0]);
            }
        }

        private JSONObject performPost(URL url) {
            HttpsURLConnection  connection = null;
            BufferedReader      streamReader = null;
            StringBuffer        buffer = null;
            DataOutputStream    streamWriter = null;

            try {
                // Called before openConnection so the new connection picks up the freshly
                // installed default socket factory.
                ApiClient.initSslTrust();
                connection = (HttpsURLConnection) url.openConnection();

                // checks the host name as the platform does
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });

                connection.setReadTimeout(readTimeoutMs);
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setRequestMethod(StringDecoder.decode(requestMethod));
                // Output stays enabled even when no body is written.
                connection.setDoOutput(true);

                // With a null queryString no body is written; the request is still sent when
                // getResponseCode is called.
                if (queryString != null) {
                    // set post parameters
                    connection.setDoInput(true);
                    streamWriter = new DataOutputStream(connection.getOutputStream());
                    // The string is written as-is in AppConfig.charset, so the caller supplies the
                    // complete request body.
                    streamWriter.write(queryString.getBytes(AppConfig.charset));
                    streamWriter.flush();
                }

                // read server response string
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), AppConfig.charset));
                    buffer = new StringBuffer();
                    String line;
                    // readLine drops line terminators, so a multi-line body is joined without
                    // newlines; JSON parsing is unaffected by that.
                    while ((line = streamReader.readLine()) != null) {
                        buffer.append(line);
                    }

                    // try parsing json
                    AppConfig.getInstance();
                    String successKey = StringDecoder.decode("c3VjY2Vzcw==");
                    JSONObject json = new JSONObject(buffer.toString());
                    // The decoded key must be present and true. A missing key or false gives 5004,
                    // and a value that cannot be read as a boolean throws JSONException, which
                    // also ends as 5004.
                    if (json.has(successKey) && json.getBoolean(successKey)) {
                        // ok, success
                        return json;
                    } else {
                        statusCode = 5004;
                        return null;
                    }
                } else {
                    statusCode = 5001;
                    return null;
                }
            } catch (IOException e) {
                statusCode = 5001;
                return null;
            } catch (JSONException e) {
                statusCode = 5004;
                return null;
            } finally {
                // Runs on success and failure alike, releasing both streams and then the
                // connection.
                PrefsHelper.getInstance().closeQuietly(streamReader);
                PrefsHelper.getInstance().closeQuietly(streamWriter);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Writes one file part followed by one text part per map entry, all separated by the
         * boundary declared in the Content-Type header, then reads the JSON reply as performPost
         * does.
         */
        private JSONObject performMultipartPost(URL url) {
            HttpsURLConnection  connection = null;
            DataOutputStream    streamWriter = null;
            BufferedReader      streamReader = null; // server response
            StringBuffer        buffer = null;
            FileInputStream     fileStream = null;

            try {
                ApiClient.initSslTrust();
                connection = (HttpsURLConnection) url.openConnection();

                // checks the host name as the platform does
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });

                // add request header
                connection.setReadTimeout(readTimeoutMs);
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setRequestMethod(StringDecoder.decode(requestMethod));
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                // The boundary here must equal the one written between parts below, or the server
                // cannot split the body.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
                connection.setRequestProperty("uploaded_file", this.file.getName());

                streamWriter = new DataOutputStream(connection.getOutputStream());

                // upload photo
                final String twoHyphens = "--";
                final String boundary =  "*****";
                final String lineEnd = "\r\n";
                String connstr = null;

                // For a file a.jpg the body starts: "--*****", then the Content-Disposition line
                // with the decoded field name and filename="a.jpg", the caller's Content-Type, a
                // binary transfer-encoding line, and an empty line before the raw bytes.
                connstr = twoHyphens + boundary + lineEnd;
                streamWriter.writeBytes(connstr);

                connstr = "Content-Disposition: form-data; name=\"" + StringDecoder.decode(photoParamName) + "\"" + "; filename=\"" + this.file.getName() + "\"" + lineEnd;
                streamWriter.writeBytes(connstr); // file param name

                connstr = "Content-Type: " + this.contentType + lineEnd;
                streamWriter.writeBytes(connstr); // file content type

                connstr = "Content-Transfer-Encoding: binary" + lineEnd;
                streamWriter.writeBytes(connstr);

                streamWriter.writeBytes(lineEnd);

                int bytesAvailable, bufferSize;
                // Chunks are at most 1 MiB. If available() reports the remaining bytes, a 2.5 MiB
                // file goes out as 1, 1 and 0.5 MiB; then bufferSize becomes 0, read returns 0,
                // and the loop ends. An empty file skips the loop and leaves the part empty.
                final int maxBufferSize = 1024 * 1024;

                fileStream = new FileInputStream(this.file);
                bytesAvailable = fileStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);

                byte[] fileBuffer = new byte[bufferSize];

                int bytesRead = fileStream.read(fileBuffer, 0, bufferSize);
                while (bytesRead > 0) {
                    streamWriter.write(fileBuffer, 0, bufferSize);
                    bytesAvailable = fileStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileStream.read(fileBuffer, 0, bufferSize);
                }

                // multipart section end
                streamWriter.writeBytes(lineEnd);

                // text post data section
                for (String key : this.params.keySet()) {
                    String value = this.params.get(key);
                    streamWriter.writeBytes(twoHyphens + boundary + lineEnd);
                    streamWriter.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd); // param name
                    streamWriter.writeBytes("Content-Type: text/plain" + "; charset=utf-8" + lineEnd); // value content type
                    streamWriter.writeBytes(lineEnd);
                    streamWriter.write(value.getBytes(AppConfig.charset));
                    streamWriter.writeBytes(lineEnd);
                }

                // multipart content end
                streamWriter.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // read server response
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), AppConfig.charset));
                    buffer = new StringBuffer();
                    String line;
                    while ((line = streamReader.readLine()) != null) {
                        buffer.append(line);
                    }

                    // try parsing json
                    AppConfig.getInstance();
                    String successKey = StringDecoder.decode("c3VjY2Vzcw==");
                    JSONObject json = new JSONObject(buffer.toString());
                    if (json.has(successKey) && json.getBoolean(successKey)) {
                        // ok, success
                        return json;
                    } else {
                        statusCode = 5004;
                        return null;
                    }
                } else {
                    statusCode = 5005;
                    return null;
                }

            } catch (IOException e) {
                statusCode = 5001;
                return null;
            } catch (JSONException e) {
                statusCode = 5004;
                return null;
            } finally {
                // Also closes the file stream, so the upload file is released on every path.
                PrefsHelper.getInstance().closeQuietly(fileStream);
                PrefsHelper.getInstance().closeQuietly(streamReader);
                PrefsHelper.getInstance().closeQuietly(streamWriter);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Calls exactly one of onPayload or onCode, then calls postCallback if one was given, on
         * success and failure alike.
         */
        protected void onResult(JSONObject result) {
            if (result != null) {
                resultCallback.onPayload(result);
            } else {
                resultCallback.onCode(statusCode);
            }

            if (postCallback != null) {
                postCallback.refresh();
            }
        }

        @Override
        protected void onPreExecute() {
            if (preCallback != null) {
                preCallback.refresh();
            }
        }

        @Override
        protected JSONObject doInBackground(URL... params) {
            return requestInBackground(params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            onResult(result);
        }

    }


    /**
     * Package-level entry point that both request methods call before opening a connection.
     */
    static void initSslTrust(){
        trustPlatformCertificates();
    }

    /**
     * init with null managers makes the context use the platform's default key and trust managers.
     * Setting it as the default socket factory affects every HttpsURLConnection created later in
     * the process. If setup throws, the stack trace is printed and connections keep the previous
     * default factory.
     */
    private static void trustPlatformCertificates() {
        // Install the platform's trust managers, which validate certificate chains
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
