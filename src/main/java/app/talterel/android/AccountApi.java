/*
 * Sends requests to the mobile API under BuildConfig.API_ORIGIN over HTTPS and parses each reply
 * as a JSONObject. The package-level helpers only build a path prefix (auth, social, publications,
 * media) and pick the method and body. All of them funnel into transfer, which opens one
 * connection per call, writes any body, reads at most 65536 bytes and always disconnects. Missing
 * configuration and non-2xx replies surface as Failure carrying an HTTP-style status, so callers
 * can branch on the status instead of on message text.
 */
package app.talterel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class AccountApi {
    /**
     * transfer checks this before any network work, so an unconfigured build fails fast with
     * status 503.
     */
    static boolean configured() { return !BuildConfig.API_ORIGIN.isEmpty(); }

    JSONObject request(String path, JSONObject body, String token) throws Exception {
        return endpoint("auth/" + path, body, token);
    }

    JSONObject social(String path, JSONObject body, String token) throws Exception {
        // An empty path yields plain "social" with no trailing slash, while "feed" yields
        // "social/feed".
        return endpoint("social" + (path.isEmpty() ? "" : "/" + path), body, token);
    }

    private JSONObject endpoint(String path, JSONObject body, String token) throws Exception {
        // Through request and social, a null body always means GET and any body means POST, so
        // other methods need publication or media.
        String method = body == null ? "GET" : "POST";
        return transfer(path, method, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json", token);
    }

    JSONObject publication(String path, String method, JSONObject body, String token) throws Exception {
        return transfer("publications" + (path.isEmpty() ? "" : "/" + path), method,
            body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json", token);
    }

    /**
     * The body is sent as raw bytes with the caller's content type, and the "media/" prefix is
     * added even when path is empty.
     */
    JSONObject media(String path, String method, byte[] body, String type, String token) throws Exception {
        return transfer("media/" + path, method, body, type, token);
    }

    private JSONObject transfer(String path, String method, byte[] bytes, String type, String token) throws Exception {
        if (!configured()) throw new Failure(503, AppLanguage.text(R.string.text_e0b5980419, "Для входа нужен защищённый адрес сервера. Он ещё не подключён."));
        URL url = new URL(BuildConfig.API_ORIGIN + "/api/v1/mobile/" + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply falls into the error-stream branch below and
        // becomes a Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Plume-Version", Integer.toString(BuildConfig.VERSION_CODE));
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (bytes != null) {
                connection.setDoOutput(true);
                // Not in streaming mode: the JDK's HttpURLConnection drops the body of a 401 reply
                // to a streamed request, and with it the server's message.
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int code = connection.getResponseCode();
            // Only 2xx codes read the normal stream; every other code reads the error stream,
            // which may be null.
            try (InputStream input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new Failure(code, AppLanguage.text(R.string.text_ca2fbb98b8, "Сервер временно недоступен. Повторите позже."));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] block = new byte[4096];
                for (int read; (read = input.read(block)) != -1; ) {
                    // The size is checked before writing: with 65000 bytes buffered and a
                    // 4096-byte read, 69096 > 65536 throws a plain IOException rather than
                    // Failure.
                    if (buffer.size() + read > 65536) throw new IOException("Response too large");
                    buffer.write(block, 0, read);
                }
                // Error bodies must also be a JSON object, since a non-JSON body throws here
                // before a Failure can be built.
                JSONObject result = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                // The message comes from ServerMessages using the reply's "error" field, or an
                // empty string when that field is absent.
                if (code < 200 || code >= 300) throw new Failure(code, ServerMessages.message(code, result.optString("error", "")));
                return result;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Extends IOException, so callers catching IOException also catch it, and they can tell it
     * apart by reading status.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
