// Stand-in for the app's server, which is not to be had: plain Java on the JDK's HTTP server,
// bound to loopback. It serves every path the app calls from data.json beside it and keeps what
// users send (per install id, the common field of each request) in memory while it runs.
// Operator path: GET /admin/reply lists all feedback, POST /admin/reply {"id":..,"reply":".."}
// answers one.
// Start: java com.melsavio.server.StandInServer [port (-Dgrow.port, else 8321)] [data file]
package com.melsavio.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melsavio.grow.util.CZSDKConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {

    static final int PAGE_SIZE = 20;

    private final JsonObject data;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 1;

    /** What the server keeps of one install. */
    static class User {
        /** target id -> figure name (check_days, continuous_days, habit_times, h<habit id>) -> value */
        final Map<Integer, Map<String, Integer>> stats = new HashMap<>();
        final List<Map<String, Object>> feedback = new ArrayList<>();
        final List<Map<String, Object>> deliveries = new ArrayList<>();
        final List<Map<String, Object>> records = new ArrayList<>();
    }

    public StandInServer(int port, String dataFile) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("grow.port", "8321"));
        StandInServer s = new StandInServer(port, args.length > 1 ? args[1] : "stubs/com/melsavio/server/data.json");
        s.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        int status = 200;
        Object answer;
        try {
            if (path.startsWith("/img/")) {
                send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", image(path.substring(5)));
                return;
            }
            if (path.startsWith("/gift/")) {
                JsonObject gift = data.getAsJsonObject("gift");
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + gift.get("title").getAsString()
                        + "</h1><p>" + gift.get("text").getAsString() + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/gtd/habit/")) {
                // a preset habit's page, as the habit detail screen shows it
                String page = null;
                for (JsonObject o : presetHabits()) {
                    if (path.equals("/gtd/habit/" + o.get("id").getAsInt())) {
                        page = "<html><body><h1>" + o.get("title").getAsString() + "</h1><p>"
                                + o.get("describe").getAsString() + "</p></body></html>";
                    }
                }
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8",
                        (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject q = readBody(ex);
            String uid = q.has("install_id") ? q.get("install_id").getAsString() : "";
            User user = users.computeIfAbsent(uid, k -> new User());
            answer = answer(path, q, user, uid, base);
            if (answer == null) {
                status = 404;
                answer = map("error_code", "not_found");
            }
        } catch (Failure f) {
            status = f.status;
            answer = map("error_code", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = map("error_code", "bad_request");
        }
        send(ex, status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The preset habits of every target in the data file. */
    private List<JsonObject> presetHabits() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("targets")) {
            for (JsonElement h : e.getAsJsonObject().getAsJsonArray("habits")) {
                list.add(h.getAsJsonObject());
            }
        }
        return list;
    }

    private Object answer(String path, JsonObject q, User user, String uid, String base) {
        switch (path) {
            case "/v1/time":
                return map("time", now());
            case "/v1/gtd/cates":
                JsonElement cates = data.getAsJsonObject("cates").get(q.get("user_type").getAsString());
                return cates != null ? cates : new JsonArray();
            case "/v1/gtd/targets": {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("targets")) {
                    JsonObject t = e.getAsJsonObject();
                    if (t.get("cate_id").getAsInt() == q.get("cate_id").getAsInt()) {
                        int id = t.get("id").getAsInt();
                        String cover = base + "/img/cover_" + id + ".png";
                        list.add(map("id", id, "title", t.get("title").getAsString(), "cover_small", cover,
                                "cover_big", cover, "describe", t.get("describe").getAsString(),
                                "info", String.valueOf(usersOn(id)), "sort", t.get("sort").getAsString()));
                    }
                }
                return list;
            }
            case "/v1/gtd/habits": {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("targets")) {
                    if (e.getAsJsonObject().get("id").getAsInt() == q.get("target_id").getAsInt()) {
                        for (JsonElement h : e.getAsJsonObject().getAsJsonArray("habits")) {
                            list.add(habit(h.getAsJsonObject(), base));
                        }
                    }
                }
                return list;
            }
            case "/v1/gtd/search-habits": {
                List<Object> list = new ArrayList<>();
                String[] words = q.get("keywords").getAsString().trim().toLowerCase().split("\\s+");
                for (JsonObject h : presetHabits()) {
                    String title = h.get("title").getAsString().toLowerCase();
                    for (String w : words) {
                        if (!w.isEmpty() && title.contains(w)) {
                            list.add(habit(h, base));
                            break;
                        }
                    }
                }
                return list;
            }
            case "/v1/gtd/create-target-check": {
                int oldId = q.get("old_target_id").getAsInt();
                int newId = q.get("new_target_id").getAsInt();
                if (oldId != 0) {
                    user.stats.remove(oldId);
                }
                if (newId != 0) {
                    user.stats.put(newId, new HashMap<>());
                }
                return map("updated_at", now());
            }
            case "/v1/gtd/check": {
                int target = q.get("target_id").getAsInt();
                Map<String, Integer> s = user.stats.computeIfAbsent(target, k -> new HashMap<>());
                s.put("check_days", q.get("target_check_days").getAsInt());
                s.put("habit_times", q.get("habit_times").getAsInt());
                s.put("h" + q.get("habit_id").getAsInt(), q.get("habit_check_days").getAsInt());
                return map("exceed", below(target, uid, "check_days", s.get("check_days"))[0],
                        "timestamp", System.currentTimeMillis());
            }
            case "/v1/gtd/report": {
                int target = q.get("target_id").getAsInt();
                Map<String, Integer> s = user.stats.computeIfAbsent(target, k -> new HashMap<>());
                List<Object> habits = new ArrayList<>();
                for (String k : new String[]{"check_days", "continuous_days", "habit_times"}) {
                    s.put(k, q.get(k).getAsInt());
                }
                for (JsonElement e : q.getAsJsonArray("habits")) {
                    int id = e.getAsJsonObject().get("id").getAsInt();
                    int days = e.getAsJsonObject().get("check_days").getAsInt();
                    s.put("h" + id, days);
                    habits.add(map("id", id, "check_percent", percent(target, uid, "h" + id, days), "check_days", days));
                }
                return map("check_percent", percent(target, uid, "check_days", s.get("check_days")),
                        "continuous_percent", percent(target, uid, "continuous_days", s.get("continuous_days")),
                        "habit_times_percent", percent(target, uid, "habit_times", s.get("habit_times")),
                        "habits_beyond", habits);
            }
            case "/v1/gtd/daily-soup": {
                List<JsonObject> soups = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("soups")) {
                    if (e.getAsJsonObject().get("user_type").getAsInt() == q.get("user_type").getAsInt()) {
                        soups.add(e.getAsJsonObject());
                    }
                }
                if (soups.isEmpty()) {
                    throw new Failure(404, "no_soup");
                }
                String id = soups.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % soups.size()).get("id").getAsString();
                String day = now().substring(0, 10);
                return map("id", id, "img_url", base + "/img/soup_" + id + ".png", "use_date", day,
                        "created_at", now(), "updated_at", now(), "user_type", q.get("user_type").getAsString());
            }
            case "/v1/gtd/daily-screen":
                return map("img_url", base + "/img/splash.png", "check_num", usersOn(q.get("target_id").getAsInt()));
            case "/v1/app/updates": {
                JsonObject v = data.getAsJsonObject("version");
                boolean newer = v.get("version_code").getAsInt() > q.get("version_code").getAsInt();
                // The app shows its dialog when update is false.
                return map("update", !newer, "version", v.get("version").getAsString(),
                        "changelogs", newer ? v.get("changelogs").getAsString() : "",
                        "force_update", v.get("force_update").getAsString());
            }
            case "/v1/app/feedback": {
                String content = q.get("content").getAsString();
                if (content.trim().isEmpty()) {
                    throw new Failure(400, "content_empty");
                }
                int id = nextId++;
                user.feedback.add(0, map("id", id, "content", content, "reply", "", "seen", true, "user", uid));
                return map("id", id, "success", true);
            }
            case "/v1/app/feedback-list": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> f : user.feedback) {
                    list.add(map("content", f.get("content"), "reply", f.get("reply")));
                }
                return list;
            }
            case "/v1/app/feedback-reply":
                for (Map<String, Object> f : user.feedback) {
                    if (!(Boolean) f.get("seen")) {
                        f.put("seen", true);
                        return map("content", f.get("content"), "reply", f.get("reply"));
                    }
                }
                return map();
            case "/admin/reply": {
                List<Object> all = new ArrayList<>();
                for (User u : users.values()) {
                    for (Map<String, Object> f : u.feedback) {
                        if (q.has("id") && q.get("id").getAsInt() == (Integer) f.get("id")) {
                            f.put("reply", q.get("reply").getAsString());
                            f.put("seen", false);
                            return map("success", true);
                        }
                        all.add(f);
                    }
                }
                if (q.has("id")) {
                    throw new Failure(404, "feedback_not_found");
                }
                return all;
            }
            case "/v1/gtd/gift": {
                JsonObject gift = data.getAsJsonObject("gift");
                if (claimed(user, gift.get("id").getAsInt())) {
                    throw new Failure(404, "no_gift");
                }
                return map("id", gift.get("id").getAsInt(), "img_url", base + "/img/gift_" + gift.get("id").getAsInt() + ".png",
                        "h5_id", gift.get("h5_id").getAsString());
            }
            case "/v1/gtd/gift-type":
                return data.getAsJsonArray("gift_types");
            case "/v1/gtd/delivery": {
                int giftId = q.get("gift_id").getAsInt();
                int type = q.get("gift_type").getAsInt();
                JsonArray types = data.getAsJsonArray("gift_types");
                if (giftId != data.getAsJsonObject("gift").get("id").getAsInt() || type < 0 || type >= types.size()) {
                    throw new Failure(400, "gift_not_found");
                }
                if (claimed(user, giftId)) {
                    throw new Failure(400, "gift_claimed");
                }
                if (q.get("mobile").getAsString().trim().isEmpty() || q.get("info").getAsString().trim().isEmpty()) {
                    throw new Failure(400, "address_empty");
                }
                user.deliveries.add(0, map("gift_id", giftId, "begin_date", q.get("begin_date").getAsString(),
                        "end_date", q.get("end_date").getAsString(),
                        "name", types.get(type).getAsJsonObject().get("gift_type_name").getAsString(),
                        "mobile", q.get("mobile").getAsString(), "info", q.get("info").getAsString(),
                        "status", "Waiting for shipment", "target_title", q.get("target_title").getAsString()));
                return map("gift_id", giftId, "target_id", q.get("target_id").getAsInt());
            }
            case "/v1/gtd/delivery-list":
                return user.deliveries;
            case "/v1/gtd/record-add": {
                List<String> names = new ArrayList<>();
                for (JsonElement e : q.has("images") ? q.getAsJsonArray("images") : new JsonArray()) {
                    String name = "rec_" + (nextId++) + ".jpg";
                    images.put(name, Base64.getDecoder().decode(e.getAsString()));
                    names.add(name);
                }
                String info = q.has("info") ? q.get("info").getAsString() : "";
                if (info.trim().isEmpty() && names.isEmpty()) {
                    throw new Failure(400, "record_empty");
                }
                Map<String, Object> r = map("id", nextId++, "created_at", System.currentTimeMillis(),
                        "day", q.get("day").getAsInt(), "info", info, "target_id", q.get("target_id").getAsInt(),
                        "target_title", q.get("target_title").getAsString(), "img_urls", names);
                user.records.add(0, r);
                return record(r, base);
            }
            case "/v1/gtd/record-targets": {
                Map<Integer, Object> targets = new LinkedHashMap<>();
                for (Map<String, Object> r : user.records) {
                    targets.putIfAbsent((Integer) r.get("target_id"),
                            map("target_id", r.get("target_id"), "target_title", r.get("target_title")));
                }
                return targets.values();
            }
            case "/v1/gtd/record-list": {
                List<Object> list = new ArrayList<>();
                int target = q.get("target_id").getAsInt();
                int skip = (q.get("page").getAsInt() - 1) * PAGE_SIZE;
                for (Map<String, Object> r : user.records) {
                    if ((Integer) r.get("target_id") == target && skip-- <= 0 && list.size() < PAGE_SIZE) {
                        list.add(record(r, base));
                    }
                }
                return list;
            }
            case "/v1/gtd/record-delete":
                for (Map<String, Object> r : user.records) {
                    if ((Integer) r.get("id") == q.get("id").getAsInt()) {
                        user.records.remove(r);
                        return map("success", true);
                    }
                }
                throw new Failure(404, "record_not_found");
            default:
                return null;
        }
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private Map<String, Object> habit(JsonObject h, String base) {
        int id = h.get("id").getAsInt();
        int users = 0;
        for (User u : this.users.values()) {
            for (Map<String, Integer> s : u.stats.values()) {
                if (s.containsKey("h" + id)) {
                    users++;
                    break;
                }
            }
        }
        return map("id", id, "title", h.get("title").getAsString(), "describe", h.get("describe").getAsString(),
                "icon", base + "/img/habit_" + id + ".png", "sort", String.valueOf(id), "add_num", String.valueOf(users));
    }

    private Map<String, Object> record(Map<String, Object> r, String base) {
        Map<String, Object> out = new LinkedHashMap<>(r);
        List<String> urls = new ArrayList<>();
        for (Object name : (List<?>) r.get("img_urls")) {
            urls.add(base + "/img/" + name);
        }
        out.put("img_urls", urls);
        return out;
    }

    private boolean claimed(User user, int giftId) {
        for (Map<String, Object> d : user.deliveries) {
            if ((Integer) d.get("gift_id") == giftId) {
                return true;
            }
        }
        return false;
    }

    private int usersOn(int target) {
        int n = 0;
        for (User u : users.values()) {
            n += u.stats.containsKey(target) ? 1 : 0;
        }
        return n;
    }

    /** {how many other users on the target have a lower figure, how many others have the figure} */
    private int[] below(int target, String uid, String figure, int mine) {
        int[] n = new int[2];
        for (Map.Entry<String, User> e : users.entrySet()) {
            Map<String, Integer> s = e.getValue().stats.get(target);
            if (!e.getKey().equals(uid) && s != null && s.containsKey(figure)) {
                n[1]++;
                n[0] += s.get(figure) < mine ? 1 : 0;
            }
        }
        return n;
    }

    /** The share of the other users on the target that this figure surpasses, 0..100. */
    private int percent(int target, String uid, String figure, int mine) {
        int[] n = below(target, uid, figure, mine);
        return n[1] == 0 ? 0 : n[0] * 100 / n[1];
    }

    /** Plain JSON, or Base64 of IV + AES/CBC cipher text under the app's key. */
    private JsonObject readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (body.isEmpty()) {
            return new JsonObject();
        }
        if (!body.startsWith("{")) {
            try {
                byte[] raw = Base64.getDecoder().decode(body);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CZSDKConfig.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(raw, 0, 16));
                body = new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new Failure(400, "bad_cipher");
            }
        }
        return new JsonParser().parse(body).getAsJsonObject();
    }

    /** A solid placeholder: an uploaded image as it came, else a PNG in a colour of its name. */
    private byte[] image(String name) throws IOException {
        if (images.containsKey(name)) {
            return images.get(name);
        }
        boolean icon = name.startsWith("habit_");
        BufferedImage img = new BufferedImage(icon ? 96 : 480, icon ? 96 : 320, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
