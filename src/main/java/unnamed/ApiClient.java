package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app backend's endpoints and a plain HTTP call against them. The endpoint list is a setting:
 * the system property "nexoro.api.endpoints" (base URLs, comma separated); the default is empty, so
 * nothing is called until a run or test points it somewhere.
 */
public final class ApiClient {
    public static volatile List<String> endpoints = parse(System.getProperty("nexoro.api.endpoints", ""));

    private ApiClient() {
    }

    static List<String> parse(String setting) {
        List<String> list = new ArrayList<>();
        for (String part : setting.split(",")) {
            String base = part.trim();
            if (!base.isEmpty()) list.add(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Tries each endpoint in turn and returns the body of the first 2xx answer, or null when none
     * answers. A body, when given, is sent as JSON.
     */
    public static String request(String method, String path, String body) {
        for (String base : endpoints) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(base + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) continue;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
                    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                Log.i("QuillonNotices", "endpoint unavailable: " + e.getClass().getSimpleName());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return null;
    }
}
