// Stand-in for the app's own backend (RestClient's form POSTs and the /ws/<session_id> chat socket), state kept in memory.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;
import java.util.concurrent.CountDownLatch;

/**
 * Serves the client's form POSTs and a per-session chat WebSocket from in-memory maps, with access
 * guarded by synchronizing on the server object. serveHttp answers GET /photo/ and /icon/ with
 * stored bytes and sends /fb_login and /account_kit_reg to login, which sets a session_id cookie.
 * Any other POST reaches call only when that cookie maps to an existing account; otherwise the
 * reply is error_code 99. An Err thrown on the way becomes an error_code body, and a path call
 * does not know gives 404. Likes and dislikes are keyed by user id and matches by the lower:higher
 * id pair. onFrame stores a chat message only between matched users and pushes it to each of the
 * recipient's open sockets.
 */
public class StubServer extends NanoWSD {
    static final String JSON_MIME = "application/json; charset=utf-8";
    static final String[] STR_KEYS = {"username", "birthday", "create_dt", "last_login", "country", "state", "city",
            "latitude", "longitude", "work", "education", "my_question", "about_me"};
    static final String[] INT_KEYS = {"gender", "match_gender", "match_min_age", "match_max_age", "max_distance"};
    static final String[] SETTING_KEYS = {"viewed_me_notification", "message_notification", "liked_me_notification",
            "show_distance", "email_notification", "match_notification", "show_online_status", "hide_except_like", "hide_from_all"};
    static final String[] SUGGESTED = {"What would our perfect first date look like?", "What are you most passionate about?",
            "Which place would you love to travel to next?", "What always makes you laugh?", "What does your ideal weekend look like?"};
    static final int MAX_PHOTOS = 6, MAX_BROWSE_PER_DAY = 100;

    static final class Photo {
        int id; byte[] data; String mime;
    }

    static final class Acct {
        int id; boolean disabled;
        String email = "", fbToken = "", akId = "", phone = "", deviceToken = "";
        final Map<String, String> f = new HashMap<>();
        final Map<String, Integer> settings = new LinkedHashMap<>();
        JSONArray topics = new JSONArray();
        final List<Photo> pub = new ArrayList<>(), priv = new ArrayList<>();

        String s(String k) { String v = f.get(k); return v == null ? "" : v; }
        int i(String k) { return toInt(f.get(k), 0); }
    }

    static final class Match {
        String date; boolean chatted; final Set<Integer> viewedBy = new HashSet<>();
        String question, answer = ""; int status;
    }

    static final class Msg {
        String id, text, ts; int from, to, type, version; boolean delivered;
    }

    static final class Err extends RuntimeException {
        final int code;
        Err(int code) { super(null, null, false, false); this.code = code; }
    }

    final class Sock extends WebSocket {
        final String sid; final int uid;

        Sock(IHTTPSession s, String sid, int uid) { super(s); this.sid = sid; this.uid = uid; }

        @Override protected void onOpen() { synchronized (StubServer.this) { socks.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(this); } }
        @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) { drop(); }
        @Override protected void onException(IOException e) { drop(); }
        @Override protected void onPong(WebSocketFrame frame) { }
        @Override protected void onMessage(WebSocketFrame frame) { onFrame(this, frame.getTextPayload()); }

        void drop() {
            synchronized (StubServer.this) {
                Set<Sock> set = socks.get(uid);
                if (set != null && set.remove(this) && set.isEmpty()) socks.remove(uid);
            }
        }

        void sendJson(JSONObject o) {
            try { send(o.toJSONString()); } catch (IOException ignored) { }
        }
    }

    final SecureRandom random = new SecureRandom();
    final Map<Integer, Acct> accts = new TreeMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, Map<Integer, String>> likes = new HashMap<>(), dislikes = new HashMap<>();
    final Map<String, Match> matches = new HashMap<>();
    final Map<Integer, Set<Integer>> viewers = new HashMap<>();
    final Map<Integer, Photo> photos = new HashMap<>();
    final Map<String, Msg> msgs = new LinkedHashMap<>();
    final Map<Integer, Set<Sock>> socks = new HashMap<>();
    final List<JSONObject> reports = new ArrayList<>(), closings = new ArrayList<>();
    int nextUid = 1, nextPhoto = 1;

    public StubServer(int port) { super("127.0.0.1", port); }

    public int getPort() { return getListeningPort(); }

    @Override public void start() throws IOException { start(0, true); }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("listening on http://127.0.0.1:" + s.getPort());
        new CountDownLatch(1).await();
    }

    // ---- helpers ----

    static int toInt(String v, int def) {
        if (v == null) return def;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    static Double toDouble(String v) {
        if (v == null || v.trim().isEmpty()) return null;
        try { return Double.valueOf(v.trim()); } catch (NumberFormatException e) { return null; }
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }

    static int age(String birthday) {
        try { return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears(); } catch (Exception e) { return -1; }
    }

    static double km(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static String pair(int a, int b) { return Math.min(a, b) + ":" + Math.max(a, b); }

    static String p(Map<String, String> m, String k) { String v = m.get(k); return v == null ? "" : v.trim(); }

    Match match(int a, int b) { return matches.get(pair(a, b)); }

    boolean liked(int who, int whom) { Map<Integer, String> m = likes.get(who); return m != null && m.containsKey(whom); }

    boolean disliked(int who, int whom) { Map<Integer, String> m = dislikes.get(who); return m != null && m.containsKey(whom); }

    Acct other(Map<String, String> p) {
        Acct a = accts.get(toInt(p.get("prof_id"), -1));
        if (a == null) throw new Err(100);
        if (a.disabled) throw new Err(122);
        return a;
    }

    String newSession(Acct a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), a.id);
        return sb.toString();
    }

    Acct create() {
        Acct a = new Acct();
        a.id = nextUid++;
        for (String k : SETTING_KEYS) a.settings.put(k, k.startsWith("hide_") ? 0 : 1);
        a.f.put("create_dt", now());
        accts.put(a.id, a);
        return a;
    }

    void endSessions(int uid, String onlySid) {
        sessions.entrySet().removeIf(e -> e.getValue() == uid && (onlySid == null || e.getKey().equals(onlySid)));
        Set<Sock> set = socks.get(uid);
        if (set == null) return;
        for (Sock s : new ArrayList<>(set)) {
            if (onlySid != null && !onlySid.equals(s.sid)) continue;
            set.remove(s);
            try { s.close(WebSocketFrame.CloseCode.NormalClosure, "session ended", false); } catch (IOException ignored) { }
        }
        if (set.isEmpty()) socks.remove(uid);
    }

    // ---- JSON shapes ----

    JSONObject photoJson(Photo ph, String base) {
        JSONObject o = new JSONObject(true);
        o.put("photo_id", String.valueOf(ph.id));
        o.put("photo", base + "/photo/" + ph.id);
        o.put("icon", base + "/icon/" + ph.id);
        o.put("desc", "");
        return o;
    }

    JSONArray photosJson(List<Photo> list, String base) {
        JSONArray arr = new JSONArray();
        for (Photo ph : list) arr.add(photoJson(ph, base));
        return arr;
    }

    JSONObject settingsJson(Acct a) { return new JSONObject(new LinkedHashMap<String, Object>(a.settings)); }

    JSONObject userJson(Acct a, String sid, String base) {
        JSONObject o = new JSONObject(true);
        o.put("usr_id", a.id);
        if (sid != null) o.put("session_id", sid);
        for (String k : STR_KEYS) o.put(k, a.s(k));
        for (String k : INT_KEYS) o.put(k, a.i(k));
        o.put("active", a.disabled ? 0 : 1);
        o.put("membership", 0);
        o.put("photo_verified_status", 0);
        o.put("prompt_topic", a.topics);
        o.put("settings", settingsJson(a));
        JSONObject badge = new JSONObject(true);
        Set<Integer> v = viewers.get(a.id);
        badge.put("new_viewed_me_cnt", v == null ? 0 : v.size());
        int newMatched = 0, newLiked = 0;
        for (Map.Entry<String, Match> e : matches.entrySet())
            if (partnerOf(e.getKey(), a.id) > 0 && !e.getValue().viewedBy.contains(a.id)) newMatched++;
        for (Map.Entry<Integer, Map<Integer, String>> e : likes.entrySet())
            if (e.getValue().containsKey(a.id) && !liked(a.id, e.getKey()) && !disliked(a.id, e.getKey())) newLiked++;
        badge.put("new_matched_cnt", newMatched);
        badge.put("new_liked_me_cnt", newLiked);
        o.put("badge_count", badge);
        o.put("public_photos", photosJson(a.pub, base));
        o.put("private_photos", photosJson(a.priv, base));
        return o;
    }

    static int partnerOf(String pairKey, int uid) {
        String[] ids = pairKey.split(":");
        int a = Integer.parseInt(ids[0]), b = Integer.parseInt(ids[1]);
        return a == uid ? b : b == uid ? a : -1;
    }

    JSONObject profileJson(Acct a, Acct me, String base) {
        JSONObject o = new JSONObject(true);
        o.put("usr_id", String.valueOf(a.id));
        for (String k : new String[]{"username", "birthday", "city", "state", "country", "latitude", "longitude",
                "about_me", "work", "education", "last_login", "create_dt"}) o.put(k, a.s(k));
        o.put("gender", a.i("gender"));
        o.put("match_gender", a.i("match_gender"));
        o.put("i_liked", liked(me.id, a.id) ? 1 : 0);
        o.put("liked_me", liked(a.id, me.id) ? 1 : 0);
        o.put("blocked_by_me", disliked(me.id, a.id) ? 1 : 0);
        o.put("active", a.disabled ? 0 : 1);
        o.put("membership", 0);
        o.put("photo_verified_status", 0);
        o.put("public_photos", photosJson(a.pub, base));
        o.put("prompt_topic", a.topics);
        o.put("settings", settingsJson(a));
        return o;
    }

    JSONObject contactJson(Acct a, Acct me, Match m, boolean chatItem, String base) {
        JSONObject o = new JSONObject(true);
        o.put("usr_id", String.valueOf(a.id));
        for (String k : new String[]{"username", "birthday", "city", "state", "country", "latitude", "longitude", "last_login"})
            o.put(k, a.s(k));
        o.put("gender", a.i("gender"));
        o.put("membership", 0);
        o.put("photo_verified_status", 0);
        o.put("i_liked", liked(me.id, a.id) ? 1 : 0);
        o.put("liked_me", liked(a.id, me.id) ? 1 : 0);
        int viewed = m.viewedBy.contains(me.id) ? 1 : 0;
        o.put("has_viewed", chatItem ? (Object) String.valueOf(viewed) : viewed);
        o.put("match_date", m.date);
        o.put("settings", settingsJson(a));
        if (!a.pub.isEmpty()) o.put("photo", photoJson(a.pub.get(0), base));
        if (!chatItem) {
            Map<Integer, String> mine = likes.get(me.id);
            o.put("like_date", mine == null || mine.get(a.id) == null ? "" : mine.get(a.id));
            o.put("match_gender", a.i("match_gender"));
            o.put("disliked_dt", "");
            o.put("partner_username", me.s("username"));
            o.put("partner_birthday", me.s("birthday"));
        }
        return o;
    }

    JSONObject msgJson(Msg m) {
        JSONObject o = new JSONObject(true);
        o.put("command", "message");
        o.put("message_id", m.id);
        o.put("prof_id", String.valueOf(m.from));
        o.put("message", m.text);
        o.put("type", m.type);
        o.put("ts", m.ts);
        o.put("version", m.version);
        return o;
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    // ---- HTTP ----

    @Override
    public Response serve(IHTTPSession s) {
        if (s.getUri().startsWith("/ws/") && isWebsocketRequested(s)) {
            synchronized (this) {
                if (!sessions.containsKey(s.getUri().substring(4)))
                    return newFixedLengthResponse(Response.Status.FORBIDDEN, JSON_MIME, obj("error_code", 99).toJSONString());
            }
        }
        return super.serve(s);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession s) {
        String sid = s.getUri().substring(4);
        synchronized (this) { return new Sock(s, sid, sessions.getOrDefault(sid, -1)); }
    }

    @Override
    protected Response serveHttp(IHTTPSession s) {
        String uri = s.getUri();
        if (s.getMethod() == Method.GET && (uri.startsWith("/photo/") || uri.startsWith("/icon/"))) {
            Photo ph;
            synchronized (this) { ph = photos.get(toInt(uri.substring(uri.lastIndexOf('/') + 1), -1)); }
            if (ph == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            return newFixedLengthResponse(Response.Status.OK, ph.mime, new ByteArrayInputStream(ph.data), ph.data.length);
        }
        if (s.getMethod() != Method.POST)
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "POST only");
        Map<String, String> files = new HashMap<>();
        byte[] upload = null;
        try {
            s.parseBody(files);
            if (files.get("file") != null) upload = Files.readAllBytes(Paths.get(files.get("file")));
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "bad request");
        }
        Map<String, String> p = s.getParms();
        String host = s.getHeaders().get("host");
        String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
        String sid = s.getCookies().read("session_id");
        Object out;
        String[] newSid = new String[1];
        synchronized (this) {
            try {
                if (uri.equals("/fb_login") || uri.equals("/account_kit_reg")) {
                    out = login(uri, p, base, newSid);
                } else {
                    Integer uid = sid == null ? null : sessions.get(sid);
                    Acct me = uid == null ? null : accts.get(uid);
                    out = me == null ? obj("error_code", 99) : call(uri, p, me, sid, base, upload);
                }
            } catch (Err e) {
                out = obj("error_code", e.code);
            }
        }
        if (out == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, JSON_MIME, obj("error_code", 100).toJSONString());
        Response r = newFixedLengthResponse(Response.Status.OK, JSON_MIME, JSON.toJSONString(out));
        if (newSid[0] != null) r.addHeader("Set-Cookie", "session_id=" + newSid[0] + "; Path=/");
        return r;
    }

    JSONObject login(String uri, Map<String, String> p, String base, String[] newSid) {
        Acct a = null;
        if (uri.equals("/fb_login")) {
            String email = p(p, "email"), token = p(p, "access_token");
            if (email.isEmpty() && token.isEmpty()) throw new Err(101);
            for (Acct x : accts.values()) if (!email.isEmpty() && email.equalsIgnoreCase(x.email)) a = x;
            if (a == null) for (Acct x : accts.values()) if (!token.isEmpty() && token.equals(x.fbToken)) a = x;
            if (a == null) {
                a = create();
                a.email = email;
                for (String k : new String[]{"username", "gender", "birthday"}) a.f.put(k, p(p, k));
            } else if (a.email.isEmpty()) a.email = email;
            if (!token.isEmpty()) a.fbToken = token;
        } else {
            String akId = p(p, "accountkit_id"), phone = p(p, "phone");
            if (!phone.matches("\\+?[0-9][0-9 ()\\-]{3,}")) throw new Err(119);
            for (Acct x : accts.values()) if (!akId.isEmpty() && akId.equals(x.akId)) a = x;
            if (a == null) for (Acct x : accts.values()) if (phone.equals(x.phone)) a = x;
            if (a == null) a = create();
            if (!akId.isEmpty()) a.akId = akId;
            a.phone = phone;
        }
        if (a.disabled) {
            if (!"1".equals(p(p, "activate_account"))) throw new Err(109);
            a.disabled = false;
        }
        boolean existed = a.f.containsKey("last_login");
        a.f.put("last_login", now());
        newSid[0] = newSession(a);
        return existed ? userJson(a, newSid[0], base) : obj("session_id", newSid[0], "usr_id", a.id);
    }

    Object call(String uri, Map<String, String> p, Acct me, String sid, String base, byte[] upload) {
        if (uri.equals("/user/disable") || uri.equals("/user/delete"))
            closings.add(obj("usr_id", me.id, "action", uri, "reason", p(p, "reason"), "reason_id", p(p, "reason_id"), "date", now()));
        switch (uri) {
            case "/user/refresh":
                return userJson(me, sid, base);
            case "/user/profile": {
                Acct a = accts.get(toInt(p.get("prof_id"), -1));
                if (a == null) throw new Err(100);
                if (a.id != me.id) {
                    if (a.disabled) throw new Err(122);
                    viewers.computeIfAbsent(a.id, k -> new LinkedHashSet<>()).add(me.id);
                    Match m = match(me.id, a.id);
                    if (m != null) m.viewedBy.add(me.id);
                }
                return profileJson(a, me, base);
            }
            case "/user/update": {
                if (p.containsKey("username") && p(p, "username").isEmpty()) throw new Err(102);
                if (p.containsKey("gender") && toInt(p.get("gender"), 0) != 1 && toInt(p.get("gender"), 0) != 2) throw new Err(103);
                if (p.containsKey("birthday") && (age(p(p, "birthday")) < 18 || age(p(p, "birthday")) > 80)) throw new Err(104);
                for (String k : new String[]{"username", "gender", "match_gender", "birthday", "work", "education", "about_me"})
                    if (p.containsKey(k)) me.f.put(k, p(p, k));
                if (p.containsKey("question")) me.f.put("my_question", p(p, "question"));
                return userJson(me, sid, base);
            }
            case "/user/settings":
                for (String k : SETTING_KEYS) if (p.containsKey(k)) me.settings.put(k, toInt(p.get(k), 0) != 0 ? 1 : 0);
                return userJson(me, sid, base);
            case "/user/update_location":
                for (String k : new String[]{"latitude", "longitude"}) if (toDouble(p.get(k)) != null) me.f.put(k, p(p, k));
                for (String k : new String[]{"city", "state", "country"}) if (p.containsKey(k)) me.f.put(k, p(p, k));
                return userJson(me, sid, base);
            case "/user/device_token":
                me.deviceToken = p(p, "device_token");
                return obj("device_token", me.deviceToken);
            case "/user/logout":
                endSessions(me.id, sid);
                return obj("usr_id", me.id);
            case "/user/disable":
                me.disabled = true;
                endSessions(me.id, null);
                return obj("usr_id", me.id, "active", 0);
            case "/user/delete":
                delete(me);
                return obj("usr_id", me.id);
            case "/match_users":
                return matchUsers(p, me, base);
            case "/like_user": {
                Acct a = other(p);
                if (a.id == me.id) throw new Err(100);
                likes.computeIfAbsent(me.id, k -> new HashMap<>()).putIfAbsent(a.id, now());
                Map<Integer, String> d = dislikes.get(me.id);
                if (d != null) d.remove(a.id);
                boolean mutual = liked(a.id, me.id);
                if (mutual && match(me.id, a.id) == null) {
                    Match m = new Match();
                    m.date = now();
                    matches.put(pair(me.id, a.id), m);
                }
                return obj("matched", mutual ? "1" : "0");
            }
            case "/dislike_user": {
                Acct a = accts.get(toInt(p.get("prof_id"), -1));
                if (a == null || a.id == me.id) throw new Err(100);
                unmatch(me, a);
                return obj("prof_id", String.valueOf(a.id));
            }
            case "/report_abuse": {
                Acct a = accts.get(toInt(p.get("prof_id"), -1));
                if (a == null) throw new Err(100);
                reports.add(obj("reporter", me.id, "prof_id", a.id, "reason", p(p, "reason"), "reason_id", p(p, "reason_id"), "date", now()));
                return obj("report_id", reports.size());
            }
            case "/matched_list":
                return lists(p, me, "1".equals(p(p, "with_chat")), base);
            case "/chatted_list":
                return lists(p, me, true, base);
            case "/upload_photo":
            case "/upload_private_photo": {
                boolean priv = uri.equals("/upload_private_photo");
                List<Photo> list = priv ? me.priv : me.pub;
                if (upload == null || upload.length == 0) throw new Err(100);
                if (list.size() >= MAX_PHOTOS) throw new Err(priv ? 116 : 115);
                Photo ph = new Photo();
                ph.id = nextPhoto++;
                ph.data = upload;
                ph.mime = upload.length > 3 && upload[0] == (byte) 0x89 && upload[1] == 'P' ? "image/png"
                        : upload.length > 2 && upload[0] == (byte) 0xFF && upload[1] == (byte) 0xD8 ? "image/jpeg" : "application/octet-stream";
                photos.put(ph.id, ph);
                list.add(ph);
                return obj("picture", photoJson(ph, base));
            }
            case "/set_profile_photo": {
                Photo ph = photos.get(toInt(p.get("photo_id"), -1));
                if (ph == null || !me.pub.remove(ph)) throw new Err(100);
                me.pub.add(0, ph);
                return obj("public_photos", photosJson(me.pub, base));
            }
            case "/remove_photo": {
                Photo ph = photos.get(toInt(p.get("photo_id"), -1));
                if (ph == null || !(me.pub.remove(ph) || me.priv.remove(ph))) throw new Err(100);
                photos.remove(ph.id);
                return obj("public_photos", photosJson(me.pub, base), "private_photos", photosJson(me.priv, base));
            }
            case "/question/questions_list": {
                JSONArray list = new JSONArray();
                Set<String> seen = new HashSet<>();
                for (String q : SUGGESTED) if (seen.add(q)) list.add(obj("id", list.size() + 1, "reason", "", "content", q));
                for (Acct a : accts.values()) {
                    String q = a.s("my_question");
                    if (!q.isEmpty() && !a.disabled && seen.add(q)) list.add(obj("id", list.size() + 1, "reason", "", "content", q));
                }
                return obj("list", list);
            }
            case "/question/add_user_question":
                if (p(p, "question").isEmpty()) throw new Err(100);
                me.f.put("my_question", p(p, "question"));
                return obj("my_question", me.s("my_question"));
            case "/question/check_question_status":
                return questionStatus(me, other(p));
            case "/question/answer_user_question": {
                Acct owner = other(p);
                Match m = match(me.id, owner.id);
                if (m == null) throw new Err(121);
                m.question = p.containsKey("question") ? p(p, "question") : owner.s("my_question");
                m.answer = p(p, "answer");
                m.status = 0;
                return obj("status", m.status);
            }
            case "/question/approve_question_answer": {
                Acct a = other(p);
                Match m = match(me.id, a.id);
                if (m == null) throw new Err(121);
                int st = toInt(p.get("status"), 0);
                if (st != 1 && st != 2) throw new Err(100);
                if (st == 2) unmatch(me, a);
                else m.status = 1;
                return obj("status", st);
            }
            case "/prompt_topic/add": {
                JSONArray in;
                try { in = JSON.parseArray(p(p, "topics")); } catch (RuntimeException e) { throw new Err(100); }
                JSONArray ret = new JSONArray();
                if (in != null) for (Object x : in) {
                    if (!(x instanceof JSONObject) || ret.size() >= 3) continue;
                    String topic = ((JSONObject) x).getString("topic");
                    if (topic == null || topic.trim().isEmpty()) continue;
                    String reply = ((JSONObject) x).getString("reply");
                    ret.add(obj("id", ret.size() + 1, "topic", topic, "reply", reply == null ? "" : reply));
                }
                me.topics = ret;
                return obj("ret", ret);
            }
            default:
                return null;
        }
    }

    void unmatch(Acct me, Acct a) {
        dislikes.computeIfAbsent(me.id, k -> new HashMap<>()).put(a.id, now());
        Map<Integer, String> l = likes.get(me.id);
        if (l != null) l.remove(a.id);
        matches.remove(pair(me.id, a.id));
    }

    void delete(Acct me) {
        endSessions(me.id, null);
        accts.remove(me.id);
        likes.remove(me.id);
        dislikes.remove(me.id);
        viewers.remove(me.id);
        for (Map<Integer, String> m : likes.values()) m.remove(me.id);
        for (Map<Integer, String> m : dislikes.values()) m.remove(me.id);
        for (Set<Integer> v : viewers.values()) v.remove(me.id);
        matches.keySet().removeIf(k -> partnerOf(k, me.id) > 0);
        msgs.values().removeIf(m -> m.from == me.id || m.to == me.id);
        for (Photo ph : me.pub) photos.remove(ph.id);
        for (Photo ph : me.priv) photos.remove(ph.id);
    }

    JSONObject matchUsers(Map<String, String> p, Acct me, String base) {
        int gender = toInt(p.get("match_gender"), 0), min = toInt(p.get("match_min_age"), 0), max = toInt(p.get("match_max_age"), 0);
        int dist = toInt(p.get("search_distance"), 0);
        for (String k : new String[]{"match_gender", "match_min_age", "match_max_age"}) if (p.containsKey(k)) me.f.put(k, p(p, k));
        if (p.containsKey("search_distance")) me.f.put("max_distance", p(p, "search_distance"));
        Double lat = toDouble(p.get("latitude")), lng = toDouble(p.get("longitude"));
        if (lat == null || lng == null) { lat = toDouble(me.f.get("latitude")); lng = toDouble(me.f.get("longitude")); }
        List<JSONObject> hits = new ArrayList<>();
        for (Acct a : accts.values()) {
            if (a.id == me.id || a.disabled || liked(me.id, a.id) || disliked(me.id, a.id)) continue;
            if (a.settings.get("hide_from_all") == 1 || (a.settings.get("hide_except_like") == 1 && !liked(a.id, me.id))) continue;
            if ((gender == 1 || gender == 2) && a.i("gender") != gender) continue;
            int age = age(a.s("birthday"));
            if ((min > 0 && age < min) || (max > 0 && (age < 0 || age > max))) continue;
            Double la = toDouble(a.f.get("latitude")), lo = toDouble(a.f.get("longitude"));
            if (dist > 0 && lat != null && lng != null && la != null && lo != null && km(lat, lng, la, lo) > dist) continue;
            hits.add(profileJson(a, me, base));
        }
        int from = Math.max(0, toInt(p.get("from"), 0)), offset = toInt(p.get("offset"), 20);
        if (offset <= 0) offset = 20;
        JSONArray data = new JSONArray();
        for (int i = from; i < hits.size() && i < from + offset; i++) data.add(hits.get(i));
        return obj("max_browse_profile_per_day", MAX_BROWSE_PER_DAY, "data", data);
    }

    JSONObject lists(Map<String, String> p, Acct me, boolean withChat, String base) {
        List<JSONObject> all = new ArrayList<>();
        for (Map.Entry<String, Match> e : matches.entrySet()) {
            int other = partnerOf(e.getKey(), me.id);
            Acct a = accts.get(other);
            if (a == null || a.disabled || e.getValue().chatted != withChat) continue;
            all.add(contactJson(a, me, e.getValue(), withChat, base));
        }
        all.sort(Comparator.comparing(o -> Integer.valueOf(o.getString("usr_id"))));
        int from = Math.max(0, toInt(p.get("from"), 0)), offset = toInt(p.get("offset"), 1000);
        if (offset <= 0) offset = 1000;
        JSONArray list = new JSONArray();
        for (int i = from; i < all.size() && i < from + offset; i++) list.add(all.get(i));
        return obj("list", list);
    }

    static boolean asks(Acct a) { return a.i("gender") == 2 && !a.s("my_question").isEmpty(); }

    JSONObject questionStatus(Acct me, Acct a) {
        Match m = match(me.id, a.id);
        Acct lo = me.id < a.id ? me : a, hi = lo == me ? a : me;
        Acct owner = asks(lo) ? lo : asks(hi) ? hi : null;
        Acct own = owner != null ? owner : a, answerer = own == me ? a : me;
        int status = m == null ? 2 : owner == null ? 1 : m.status;
        String question = "", answer = "";
        if (m != null && owner != null) {
            question = m.question != null ? m.question : owner.s("my_question");
            answer = m.answer;
        }
        return obj("status", status, "question", question, "answer", answer,
                "own_user", obj("usr_id", own.id, "username", own.s("username"), "mine", own == me),
                "answer_user", obj("usr_id", answerer.id, "username", answerer.s("username"), "mine", answerer == me));
    }

    // ---- WebSocket ----

    synchronized void onFrame(Sock from, String text) {
        if (!sessions.containsKey(from.sid)) return;
        JSONObject in;
        try { in = JSON.parseObject(text); } catch (RuntimeException e) { return; }
        if (in == null) return;
        String cmd = String.valueOf(in.getString("command"));
        switch (cmd) {
            case "unread": {
                JSONArray list = new JSONArray();
                for (Msg m : msgs.values()) if (m.to == from.uid && !m.delivered) list.add(msgJson(m));
                from.sendJson(obj("command", "unread", "messages", list));
                break;
            }
            case "reply_receipt_message":
                delivered(from.uid, in.getString("message_id"));
                break;
            case "reply_receipt_messages": {
                JSONArray ids = in.getJSONArray("messages");
                if (ids != null) for (Object id : ids) delivered(from.uid, String.valueOf(id));
                break;
            }
            case "message": {
                String id = in.getString("message_id");
                if (id == null || id.isEmpty()) return;
                String key = from.uid + ":" + id;
                if (msgs.containsKey(key)) {
                    from.sendJson(obj("command", "receipt", "message_id", id));
                    return;
                }
                Acct to = accts.get(toInt(in.getString("prof_id"), -1));
                Match match = to == null ? null : match(from.uid, to.id);
                int err = to == null || to.disabled ? 122 : match == null || to.id == from.uid ? 121 : 0;
                if (err != 0) {
                    from.sendJson(obj("command", "error", "message_id", id, "error_code", err));
                    return;
                }
                Msg m = new Msg();
                m.id = id;
                m.from = from.uid;
                m.to = to.id;
                m.text = in.getString("message") == null ? "" : in.getString("message");
                m.type = in.getIntValue("type");
                m.version = in.getIntValue("version");
                String ts = in.getString("ts");
                m.ts = ts != null && ts.trim().matches("\\d{1,10}") ? ts.trim() : String.valueOf(System.currentTimeMillis() / 1000);
                msgs.put(key, m);
                match.chatted = true;
                from.sendJson(obj("command", "receipt", "message_id", id));
                Set<Sock> targets = socks.get(to.id);
                if (targets != null) for (Sock s : new ArrayList<>(targets)) s.sendJson(msgJson(m));
                break;
            }
            default:
        }
    }

    void delivered(int uid, String id) {
        for (Msg m : msgs.values()) if (m.to == uid && m.id.equals(id)) m.delivered = true;
    }
}
