/*
 * Stand-in for the app's own server: the mobile API under /api/v1/mobile/ (sign-in, social
 * accounts, media upload, publications) and the page Meta sends the browser back to
 * (/oauth/<network>/callback). HTTPS on the address in talterel.apiOrigin, key store from
 * talterel.stub.keystore, state in memory. Google and Meta are not reached: their tokens and codes
 * are the "stub." + base64url(JSON) values the sign-in stand-ins make.
 */
package app.talterel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    static final String GOOGLE_CLIENT = "100000000001-talterelstub.apps.googleusercontent.com";
    static final String META_CLIENT = "100000000000001", THREADS_CLIENT = "300000000000003";
    static final List<String> NETWORKS = List.of("youtube", "instagram", "facebook", "threads");
    static final int CHUNK = 4_194_304;
    static final long MINUTE = 60_000, DAY = 1440 * MINUTE;
    private static final String API = "/api/v1/mobile/", NONE = "Не найдено.", FIELDS = "Проверьте поля запроса.",
            GONE = "Запрос истёк или уже использован. Начните подключение заново.";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static String origin;
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, Object[]> sessions = new HashMap<>(), challenges = new HashMap<>(); // {user|nonce, expiresAt}
    private static final Map<String, Attempt> attempts = new HashMap<>();

    static final class User {
        String id, name, email;
        final Map<String, JSONObject> social = new HashMap<>();
        final Map<String, Media> media = new HashMap<>();
        final Map<String, Job> jobs = new LinkedHashMap<>();
    }
    static final class Attempt { String id, network, state, status = "pending"; User user; long expiresAt; JSONArray accounts; }
    static final class Media {
        String name, mime; long size, offset; boolean done;
        final List<byte[]> parts = new ArrayList<>();
        final JSONArray chunks = new JSONArray();
    }
    static final class Job { String id, payload, draftId, mediaId, state = "queued"; long plannedAt; List<String> providers; User user; }
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String text) { super(text); this.code = code; }
    }

    /** Starts the server once; a port already bound means another copy (another class loader) serves. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            origin = System.getProperty("talterel.apiOrigin", "https://127.0.0.1:18443");
            URI uri = URI.create(origin);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("talterel.stub.keystore", "target/stub-tls/server.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            s.createContext("/", StubServer::handle);
            // Started from a daemon thread, so its dispatcher thread is a daemon too and never keeps the JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException taken) {
            // Another instance already listens on this port.
        } catch (Exception e) {
            throw new IllegalStateException("Stub server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println((server != null ? "Stub server on " : "Already in use: ") + origin);
        if (server != null) Thread.currentThread().join();
    }

    private static void handle(HttpExchange x) {
        int code = 200; JSONObject out = null; String location = null;
        try {
            String path = x.getRequestURI().getRawPath(), version = x.getRequestHeaders().getFirst("X-Plume-Version");
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (StubServer.class) {
                if (path.startsWith("/oauth/") && x.getRequestMethod().equals("GET")) { location = callback(path, x.getRequestURI().getRawQuery()); code = 302; }
                else if (!path.startsWith(API)) throw new Fail(404, NONE);
                else if (version == null || !version.matches("[0-9]{1,9}") || Integer.parseInt(version) < 22)
                    throw new Fail(426, "Обновите Talterel до последней версии, установив APK поверх приложения. Ваши черновики сохранятся.");
                else out = api(x.getRequestMethod(), path.substring(API.length()), x, body);
            }
        } catch (Exception e) {
            code = e instanceof Fail f ? f.code : e instanceof JSONException || e instanceof IllegalArgumentException || e instanceof ClassCastException ? 400 : 500;
            out = new JSONObject(Map.of("error", e instanceof Fail ? e.getMessage() : code == 400 ? FIELDS : "Не удалось выполнить операцию. Попробуйте позже."));
        }
        try {
            byte[] bytes = location != null ? new byte[0] : out.toString().getBytes(UTF_8);
            x.getResponseHeaders().set(location != null ? "Location" : "Content-Type", location != null ? location : "application/json; charset=utf-8");
            x.sendResponseHeaders(code, location != null ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally { x.close(); }
    }

    private static JSONObject api(String method, String path, HttpExchange x, byte[] body) throws Exception {
        String[] p = path.split("/", -1);
        String route = method + " " + path, auth = x.getRequestHeaders().getFirst("Authorization");
        if (route.equals("POST auth/google/challenge")) {
            String challenge = random(), nonce = random();
            challenges.put(challenge, new Object[] {nonce, now() + 10 * MINUTE});
            return new JSONObject().put("clientId", GOOGLE_CLIENT).put("nonce", nonce).put("challenge", challenge);
        }
        if (route.equals("POST auth/google")) return google(json(body));
        if (auth == null || !auth.startsWith("Bearer ")) throw new Fail(401, "Войдите в аккаунт.");
        String token = auth.substring(7);
        Object[] session = sessions.get(token);
        if (session == null || (long) session[1] <= now()) { sessions.remove(token); throw new Fail(401, "Сессия закончилась. Войдите снова."); }
        User u = (User) session[0];
        if (route.equals("GET auth/session")) return new JSONObject().put("user", user(u)).put("expiresAt", session[1]);
        if (route.equals("POST auth/logout")) { sessions.remove(token); return new JSONObject().put("ok", true); }
        if (p[0].equals("social")) return social(method, p, u, body);
        if (p[0].equals("media") && p.length > 1) return media(method, p, u, x, body);
        if (p[0].equals("publications")) return publications(method, p, u, body);
        throw new Fail(404, NONE);
    }

    private static JSONObject google(JSONObject in) throws JSONException {
        // One-time: the challenge is gone after any use.
        Object[] challenge = challenges.remove(in.getString("challenge"));
        if (challenge == null || (long) challenge[1] <= now()) throw new Fail(401, "Запрос входа истёк. Повторите вход через Google.");
        JSONObject id = decode(in.getString("idToken"));
        // Only aud, the stored nonce and a non-empty sub are checked. A real Google ID token is a
        // signed JWT whose signature, iss and exp are also verified, and this stub checks none of
        // those.
        if (id == null || !GOOGLE_CLIENT.equals(id.optString("aud")) || !challenge[0].equals(id.optString("nonce")) || id.optString("sub").isEmpty())
            throw new Fail(401, "Не удалось подтвердить аккаунт Google. Повторите вход.");
        String userId = UUID.nameUUIDFromBytes(("google:" + id.getString("sub")).getBytes(UTF_8)).toString();
        User u = users.computeIfAbsent(userId, k -> new User());
        u.id = userId;
        u.email = id.optString("email");
        u.name = id.optString("name", u.email);
        String token = random();
        long expiresAt = now() + 7 * DAY;
        sessions.put(token, new Object[] {u, expiresAt});
        return new JSONObject().put("token", token).put("user", user(u)).put("expiresAt", expiresAt);
    }

    private static JSONObject user(User u) throws JSONException {
        // Any account may claim the data of an install from before accounts; the app binds it to the first one only.
        return new JSONObject().put("id", u.id).put("name", u.name).put("email", u.email).put("legacyLocalOwner", true);
    }

    private static JSONObject social(String method, String[] p, User u, byte[] body) throws Exception {
        if (method.equals("GET") && p.length == 1) {
            JSONArray list = new JSONArray();
            for (String n : NETWORKS)
                list.put(new JSONObject().put("provider", n).put("available", true).put("connected", u.social.containsKey(n))
                        .put("needsReconnect", false).putOpt("account", u.social.get(n)));
            return new JSONObject().put("accounts", list);
        }
        if (method.equals("GET") && p.length == 3 && p[1].equals("attempts")) return attempt(attempt(u, p[2]));
        if (!method.equals("POST") || p.length < 2) throw new Fail(404, NONE);
        JSONObject in = json(body);
        if (p.length == 2 && p[1].equals("confirm")) {
            Attempt a = attempt(u, in.getString("attemptId"));
            if (!a.status.equals("ready")) throw new Fail(409, "Запрос истёк или уже подтверждён. Обновите список аккаунтов.");
            for (int i = 0; i < a.accounts.length(); i++) {
                JSONObject account = a.accounts.getJSONObject(i);
                if (!account.getString("id").equals(in.getString("accountId"))) continue;
                u.social.put(a.network, account);
                attempts.remove(a.id);
                return new JSONObject().put("provider", a.network).put("account", account);
            }
            throw new Fail(400, "Выберите один из аккаунтов, разрешённых при входе через Meta.");
        }
        if (p.length == 2 && p[1].equals("cancel")) {
            Attempt a = attempts.get(in.getString("attemptId"));
            if (a != null && a.user == u) attempts.remove(a.id);
            return new JSONObject().put("status", "cancelled");
        }
        String n = p[1];
        if (p.length != 3 || !NETWORKS.contains(n)) throw new Fail(404, NONE);
        if (p[2].equals("start")) {
            Attempt a = new Attempt();
            a.id = UUID.randomUUID().toString(); a.network = n; a.state = random(); a.user = u; a.expiresAt = now() + 15 * MINUTE;
            attempts.put(a.id, a);
            JSONObject r = new JSONObject().put("attemptId", a.id);
            if (n.equals("youtube")) return r.put("clientId", GOOGLE_CLIENT);
            String back = origin + "/oauth/" + n + "/callback";
            return r.put("url", n.equals("threads")
                    ? "https://threads.com/oauth/authorize?" + query("client_id", THREADS_CLIENT, "redirect_uri", back,
                            "response_type", "code", "scope", "threads_basic,threads_content_publish", "state", a.state)
                    : "https://www.facebook.com/dialog/oauth?" + query("client_id", META_CLIENT,
                            "config_id", n.equals("instagram") ? "200000000000001" : "200000000000002", "redirect_uri", back,
                            "response_type", "code", "state", a.state, "display", "popup", "prompt", "login", "override_default_response_type", "true"));
        }
        if (p[2].equals("exchange") && n.equals("youtube")) {
            Attempt a = attempt(u, in.getString("attemptId"));
            if (!a.network.equals(n) || !a.status.equals("pending")) throw new Fail(409, GONE);
            JSONObject code = decode(in.getString("code"));
            JSONArray scopes = code == null ? null : code.optJSONArray("scopes");
            boolean upload = false;
            for (int i = 0; scopes != null && i < scopes.length(); i++) upload |= scopes.optString(i).equals("https://www.googleapis.com/auth/youtube.upload");
            ready(a, upload && GOOGLE_CLIENT.equals(code.optString("aud")) ? code.optJSONArray("accounts") : null);
            return attempt(a);
        }
        if (p[2].equals("check")) {
            if (!u.social.containsKey(n)) throw new Fail(409, "Аккаунт не подключён.");
            return new JSONObject().put("provider", n).put("account", u.social.get(n));
        }
        if (!p[2].equals("disconnect")) throw new Fail(404, NONE);
        u.social.remove(n);
        return new JSONObject().put("provider", n).put("connected", false);
    }

    private static Attempt attempt(User u, String id) {
        Attempt a = attempts.get(id);
        if (a == null || a.user != u || a.expiresAt <= now()) throw new Fail(404, GONE);
        return a;
    }

    private static JSONObject attempt(Attempt a) throws JSONException {
        return new JSONObject().put("attemptId", a.id).put("provider", a.network).put("status", a.status)
                .putOpt("accounts", a.status.equals("ready") ? a.accounts : null);
    }

    /** Keeps the accounts that have an id and a name; none (or a refused code) fails the attempt. */
    private static void ready(Attempt a, JSONArray accounts) throws JSONException {
        a.accounts = new JSONArray();
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject item = accounts.optJSONObject(i);
            if (item != null && !item.optString("id").isEmpty() && !item.optString("name").isEmpty())
                a.accounts.put(new JSONObject().put("id", item.getString("id")).put("name", item.getString("name")));
        }
        a.status = a.accounts.length() > 0 ? "ready" : "failed";
    }

    /** Meta sends the browser here with code and state (or an error); the browser then opens the app's link. */
    private static String callback(String path, String rawQuery) throws Exception {
        String[] p = path.split("/");
        if (p.length != 4 || !p[3].equals("callback") || p[2].equals("youtube") || !NETWORKS.contains(p[2])) throw new Fail(404, NONE);
        Map<String, String> q = new HashMap<>();
        for (String item : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = item.split("=", 2);
            q.put(URLDecoder.decode(pair[0], UTF_8), pair.length < 2 ? "" : URLDecoder.decode(pair[1], UTF_8));
        }
        Attempt a = null;
        for (Attempt item : attempts.values())
            if (item.network.equals(p[2]) && item.state.equals(q.get("state")) && item.status.equals("pending") && item.expiresAt > now()) a = item;
        if (a == null) throw new Fail(400, "Запрос подключения истёк. Вернитесь в Talterel и начните заново.");
        JSONObject code = decode(q.get("code"));
        ready(a, code != null && (a.network.equals("threads") ? THREADS_CLIENT : META_CLIENT).equals(code.optString("client_id"))
                ? code.optJSONArray("accounts") : null);
        return "talterel://social/" + a.network;
    }

    private static JSONObject media(String method, String[] p, User u, HttpExchange x, byte[] body) throws Exception {
        String id = p[1];
        Media m = u.media.get(id);
        if (method.equals("PUT") && p.length == 2) {
            JSONObject in = json(body);
            String name = in.getString("name"), mime = in.getString("mime");
            long size = in.getLong("size");
            String suffix = Map.of("video/mp4", ".mp4", "image/jpeg", ".jpg", "image/png", ".png").get(mime);
            if (!id.matches("[0-9a-f-]{36}") || suffix == null || !name.equals(id + suffix) || size <= 0
                    || size > (suffix.equals(".mp4") ? 500L : 20L) * 1024 * 1024)
                throw new Fail(400, "Выберите MP4 до 500 МБ или JPEG/PNG до 20 МБ с соответствующим расширением.");
            if (m == null) {
                u.media.put(id, m = new Media());
                m.name = name; m.mime = mime; m.size = size;
            } else if (!m.name.equals(name) || !m.mime.equals(mime) || m.size != size) throw new Fail(409, "Эта загрузка относится к другому файлу.");
            return upload(id, m);
        }
        if (m == null) throw new Fail(404, "Видео не найдено.");
        if (method.equals("GET") && p.length == 2) return upload(id, m);
        if (method.equals("PUT") && p.length == 4 && p[2].equals("chunks")) {
            if (!String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).startsWith("application/octet-stream"))
                throw new Fail(415, "Передайте часть видео в двоичном виде.");
            if (m.done || !p[3].equals(Long.toString(m.offset))) throw new Fail(409, "Позиция загрузки изменилась. Повторите с подтверждённой части.");
            if (body.length != Math.min(CHUNK, m.size - m.offset)) throw new Fail(400, "Неверный размер или смещение части видео.");
            m.parts.add(body);
            m.chunks.put(new JSONObject().put("offset", m.offset).put("size", body.length)
                    .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body))));
            m.offset += body.length;
            return new JSONObject().put("offset", m.offset);
        }
        if (!method.equals("POST") || p.length != 3 || !p[2].equals("complete")) throw new Fail(404, NONE);
        if (m.offset != m.size) throw new Fail(409, "Не все части видео подтверждены.");
        // The file must start as its type does (the same signatures the app checks on import).
        String head = new String(m.parts.get(0), 0, Math.min(8, m.parts.get(0).length), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (m.mime.equals("video/mp4") ? !head.startsWith("ftyp", 4)
                : !head.startsWith(m.mime.equals("image/jpeg") ? "\u00ff\u00d8\u00ff" : "\u0089PNG\r\n\u001a\n"))
            throw new Fail(400, m.mime.equals("video/mp4") ? "Файл не является поддерживаемым MP4. Выберите настоящее видео MP4."
                    : "Изображение повреждено или загружено не полностью.");
        m.done = true;
        return upload(id, m);
    }

    private static JSONObject upload(String id, Media m) throws JSONException {
        return new JSONObject().put("id", id).put("size", m.size).put("chunkSize", CHUNK).put("offset", m.offset)
                .put("completed", m.done).put("chunks", m.chunks);
    }

    private static JSONObject publications(String method, String[] p, User u, byte[] body) throws Exception {
        if (method.equals("GET") && p.length == 1) {
            JSONArray list = new JSONArray();
            for (Job j : u.jobs.values()) list.put(job(j));
            return new JSONObject().put("jobs", list);
        }
        Job j = p.length > 1 ? u.jobs.get(p[1]) : null;
        if (method.equals("PUT") && p.length == 2) {
            JSONObject in = json(body);
            if (j == null) return job(create(p[1], u, in));
            if (!j.payload.equals(in.toString())) throw new Fail(409, "Запрос уже принят с другими настройками. Проверьте его статус.");
            return job(j);
        }
        if (j == null) throw new Fail(404, "Публикация не найдена.");
        if (method.equals("GET") && p.length == 2) return job(j);
        if (!method.equals("POST") || p.length != 3 || !p[2].equals("cancel")) throw new Fail(404, NONE);
        if (state(j).equals("queued")) j.state = "cancelled";
        else if (!j.state.equals("cancelled")) throw new Fail(409, "Отправка уже началась или завершена. Отмена не подтверждена: проверьте статус и соцсеть.");
        return job(j);
    }

    /**
     * The review screen's payload: draftId, mediaId (a completed upload), plannedAt (epoch ms) and targets, a list of
     * {provider, ..., cover} (or of provider names) or an object keyed by provider, each a connected network.
     */
    private static Job create(String id, User u, JSONObject in) throws JSONException {
        Job j = new Job();
        j.id = id; j.user = u; j.payload = in.toString(); j.providers = new ArrayList<>();
        j.draftId = in.getString("draftId");
        j.mediaId = in.getString("mediaId");
        j.plannedAt = in.getLong("plannedAt");
        if (!id.matches("[0-9a-f-]{36}") || j.draftId.isEmpty()) throw new Fail(400, FIELDS);
        Media m = u.media.get(j.mediaId);
        if (m == null) throw new Fail(409, "Видео ещё не загружено или недоступно этому аккаунту.");
        if (!m.done) throw new Fail(409, "Видео ещё не загружено полностью.");
        if (j.plannedAt < now() + 30_000 || j.plannedAt > now() + 30 * DAY) throw new Fail(400, "Выберите время от 30 секунд до 30 дней вперёд.");
        List<JSONObject> settings = new ArrayList<>();
        Object targets = in.get("targets");
        if (targets instanceof JSONArray list) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                j.providers.add(item == null ? list.getString(i) : item.optString("provider", item.optString("platform")));
                settings.add(item);
            }
        } else for (Iterator<String> keys = ((JSONObject) targets).keys(); keys.hasNext(); ) {
            String key = keys.next();
            j.providers.add(key);
            settings.add(((JSONObject) targets).optJSONObject(key));
        }
        if (j.providers.isEmpty() || j.providers.size() != j.providers.stream().distinct().count()) throw new Fail(400, FIELDS);
        for (int i = 0; i < j.providers.size(); i++) {
            String n = j.providers.get(i);
            boolean cover = settings.get(i) != null && !settings.get(i).isNull("cover");
            if (!NETWORKS.contains(n)) throw new Fail(400, "Отправка этой соцсети пока не включена на сервере.");
            if (!u.social.containsKey(n)) throw new Fail(409, "Подключите выбранную соцсеть в настройках.");
            if (cover && !m.mime.equals("video/mp4")) throw new Fail(400, "Для фотопоста отдельная обложка не нужна.");
            if (cover && n.equals("facebook")) throw new Fail(400, "Для этой площадки отправка отдельной обложки пока не поддерживается. Уберите её перед отправкой.");
        }
        for (Job other : u.jobs.values())
            if (other.draftId.equals(j.draftId) && state(other).equals("queued"))
                throw new Fail(409, "Этот пост уже отправлен на сервер. Проверьте статус перед повтором.");
        u.jobs.put(id, j);
        return j;
    }

    /** At its time a queued job is published, or fails when one of its accounts was disconnected meanwhile. */
    private static String state(Job j) {
        if (j.state.equals("queued") && j.plannedAt <= now())
            j.state = j.providers.stream().allMatch(j.user.social::containsKey) ? "published" : "failed";
        return j.state;
    }

    private static JSONObject job(Job j) throws JSONException {
        return new JSONObject().put("id", j.id).put("draftId", j.draftId).put("mediaId", j.mediaId).put("state", state(j))
                .put("plannedAt", j.plannedAt).put("targets", new JSONArray(j.providers));
    }

    private static long now() { return System.currentTimeMillis(); }

    private static String random() { // 43 characters of A-Z a-z 0-9 _ -
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(body.length == 0 ? "{}" : new String(body, UTF_8));
    }

    /** "stub." + base64url(JSON), as the sign-in stand-ins write Google's tokens and codes and Meta's codes; else null. */
    private static JSONObject decode(String value) {
        // A real Google ID token is a signed JWT, and a Meta authorization code can only be
        // redeemed through Meta's token endpoint. Here any "stub." string is read directly as
        // JSON, with no signature and no exchange. Any other prefix, bad base64 or bad JSON gives
        // null, which the callers treat as a refused token or code.
        try { return value.startsWith("stub.") ? new JSONObject(new String(Base64.getUrlDecoder().decode(value.substring(5)), UTF_8)) : null; }
        catch (Exception e) { return null; }
    }

    private static String query(String... pairs) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            out.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], UTF_8));
        return out.toString();
    }
}
