package com.applovin.impl.sdk.task;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ad SDK's http task: sends the body to the url; each failure (no 2xx answer)
 * waits the retry delay and tries again at the backup url while retries remain. Timeout and
 * delay (ms) are read from their setting keys; the answer is parsed as JSON, a blank body gives
 * the empty response.
 */
abstract class HttpRequest<T> extends BaseTask {
    private final String method;
    private final T emptyResponse;
    private String url;
    private String backupUrl;
    private JSONObject body;
    private int retryAttempts;
    private SettingKey<Integer> timeoutKey;
    private SettingKey<Integer> retryDelayKey;

    HttpRequest(String method, T emptyResponse, String name, SdkCore sdk) {
        super(name, sdk);
        this.method = method;
        this.emptyResponse = emptyResponse;
    }

    public abstract void onSuccess(T response, int responseCode);

    public abstract void onFailure(int responseCode);

    void setUrl(String url) {
        this.url = url;
    }

    void setBackupUrl(String backupUrl) {
        this.backupUrl = backupUrl;
    }

    void setBody(JSONObject body) {
        this.body = body;
    }

    void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    void setTimeoutKey(SettingKey<Integer> timeoutKey) {
        this.timeoutKey = timeoutKey;
    }

    void setRetryDelayKey(SettingKey<Integer> retryDelayKey) {
        this.retryDelayKey = retryDelayKey;
    }

    @Override
    public void run() {
        int code = -1;
        for (int attempt = 0; attempt <= retryAttempts; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(sdk.get(retryDelayKey));
                } catch (InterruptedException e) {
                    break;
                }
            }
            String target = attempt > 0 && backupUrl != null ? backupUrl : url;
            T response = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(sdk.get(timeoutKey));
                connection.setReadTimeout(sdk.get(timeoutKey));
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                code = connection.getResponseCode();
                if (code / 100 == 2) {
                    try (InputStream in = connection.getInputStream()) {
                        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                        response = text.isEmpty() ? emptyResponse : (T) new JSONObject(text);
                    }
                }
            } catch (Exception e) {
                code = -1;
            } finally {
                if (connection != null) connection.disconnect();
            }
            if (response != null) {
                onSuccess(response, code);
                return;
            }
        }
        onFailure(code);
    }
}
