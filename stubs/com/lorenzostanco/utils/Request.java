// Stand-in for the Request class of com.lorenzostanco.utils, which no registry serves: only what
// the app calls, written from its callers.
package com.lorenzostanco.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP request whose answer is a JSON object with "result" "OK", or an "error" code and a
 * "message". send() tells the listeners onRequest at once, runs the request off the main thread,
 * then tells them onSuccess or onError, and onComplete, on the main looper.
 */
public abstract class Request<T> {

    public interface IEventListener<T> {
        void onRequest(String action);

        void onSuccess(String action, T content);

        void onCancel(String action);

        void onComplete(String result);

        void onError(String action, String code, String error);
    }

    private final List<IEventListener<T>> listeners = new ArrayList<>();
    private String requestBody;

    public Request<T> addEventListener(IEventListener<T> el) {
        listeners.add(el);
        return this;
    }

    /** A JSON body turns the request into a POST; null keeps it a GET. */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    protected abstract T parse(JSONObject answer);

    public void send(final String url) {
        for (IEventListener<T> el : listeners) el.onRequest(url);
        final String body = requestBody;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = new JSONObject(download(url, body));
                } catch (IOException e) {
                    answer = null;
                } catch (JSONException e) {
                    answer = new JSONObject();
                }
                final JSONObject a = answer;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(url, a);
                    }
                });
            }
        }).start();
    }

    /** A null answer means the server could not be reached; one that is not JSON comes empty. */
    private void deliver(String url, JSONObject answer) {
        boolean ok = answer != null && "OK".equals(answer.optString("result"));
        for (IEventListener<T> el : listeners) {
            if (ok) {
                el.onSuccess(url, parse(answer));
            } else if (answer == null) {
                el.onError(url, "connection_error", "connection_error");
            } else {
                el.onError(url, answer.optString("error", "unknown_error"), answer.optString("message"));
            }
        }
        for (IEventListener<T> el : listeners) el.onComplete(ok ? "success" : "error");
    }

    private static String download(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** A request whose content is the answer's JSON object itself. */
    public static class JSON extends Request<JSONObject> {
        @Override
        protected JSONObject parse(JSONObject answer) {
            return answer;
        }
    }
}
