// Stand-in for the app's backend (which can't be had): a small in-memory HTTP server with the REST API
// the client implies, plus the storage behind the Qiniu upload stand-in and the terms page. JDK HTTP server only.
// A "?vframe/jpg/offset/0" frame request gets a plain placeholder JPEG: extracting a frame needs a video renderer.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static server.Json.obj;

public final class ApiServer implements HttpHandler {
    private static final int PAGE = 10;
    private static final String AK = "bellafen";
    private static final String AVATAR = "seed/avatar.png";

    /** An account; done once registration is completed with nickname and password. */
    static final class User {
        String id, mobile, password, nick = "", icon = "";
        boolean done, notice = true, dnd, wifiOnly = true;
        List<String> cats = new ArrayList<String>();
    }

    /** Every record, in creation order: post, comment, upvote, fav, repost, follow, note (notification). */
    static final class Rec {
        String id, type, text; // text: post title, comment content or the note's msg_type
        User by, user;         // the actor; the followed user or the note's recipient
        Rec post;              // the post acted on
        long time = System.currentTimeMillis();
        String video, preview, cat, act; // posts only: keys, category and activity
        int plays;
    }

    /** A token's owner; kind "reg" (registering), "reset" (forgot password) or "full". */
    static final class Ses {
        User user;
        String kind;
    }

    static final class Req {
        String method, token;
        String[] s;
        Map<String, String> q = new HashMap<String, String>();
        Map<String, Object> b = new HashMap<String, Object>();
        Ses ses;
        User me;

        String q(String k) {
            String v = q.get(k);
            return v == null ? "" : v;
        }

        String b(String k) {
            Object v = b.get(k);
            return v == null ? "" : String.valueOf(v);
        }
    }

    static final class Reply {
        int status;
        String type;
        byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final List<User> users = new ArrayList<User>();
    private final List<Rec> recs = new ArrayList<Rec>();
    private final Map<String, Ses> sessions = new HashMap<String, Ses>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> sent = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> types = new HashMap<String, String>();
    private final List<Map<String, Object>> cats = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> acts = new ArrayList<Map<String, Object>>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];
    private byte[] frame;
    private long seq;

    private ApiServer(HttpServer http) throws IOException {
        this.http = http;
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        random.nextBytes(secret);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }
        });
        seed();
    }

    public static ApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ApiServer s = new ApiServer(http);
        http.createContext("/", s);
        http.setExecutor(s.pool);
        http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last code the SMS gateway stand-in "sent" to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return sent.get(phone);
    }

    // ---- seed data and placeholder images (solid colours drawn here, nothing fetched) ----

    @SuppressWarnings("unchecked")
    private void seed() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("seed.json");
        Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(read(in), StandardCharsets.UTF_8));
        in.close();
        store(AVATAR, image("#B0B0B0", 96, 96, "png"));
        frame = image("#404040", 480, 480, "jpg");
        for (Object o : (List<Object>) seed.get("categories")) {
            Map<String, Object> c = (Map<String, Object>) o;
            String key = "seed/" + c.get("id") + ".png";
            store(key, image((String) c.get("color"), 96, 96, "png"));
            cats.add(obj("id", c.get("id"), "title", c.get("title"), "subtitle", c.get("subtitle"),
                    "icon_slug", media(key), "color", c.get("color")));
        }
        for (Object o : (List<Object>) seed.get("activities")) {
            Map<String, Object> a = (Map<String, Object>) o;
            String key = "seed/" + a.get("id") + ".jpg";
            store(key, image((String) a.get("color"), 720, 360, "jpg"));
            a.put("preview_img", media(key));
            acts.add(a);
        }
    }

    private static byte[] image(String color, int w, int h, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.substring(1), 16);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private void store(String key, byte[] data) {
        files.put(key, data);
        types.put(key, sniff(data));
    }

    // ---- HTTP plumbing ----

    public void handle(HttpExchange ex) throws IOException {
        Reply out;
        try {
            byte[] body = read(ex.getRequestBody());
            synchronized (this) {
                out = route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = json(500, obj("state", false, "desc", "服务器错误"));
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.status, out.data.length == 0 ? -1 : out.data.length);
        ex.getResponseBody().write(out.data);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private Reply route(HttpExchange ex, byte[] body) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8").trim();
        String query = ex.getRequestURI().getRawQuery();
        if (path.startsWith("/media/")) return media(path.substring(7), query);
        if (path.matches("/upload/?")) return upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (path.matches("/link/service_condition/?")) return new Reply(200, "text/html; charset=utf-8",
                "<html><head><meta charset=\"utf-8\"><title>用户协议与隐私政策</title></head><body><h1>用户协议与隐私政策</h1><p>使用本应用即表示您同意本协议，我们仅为提供服务而使用您的信息。</p></body></html>".getBytes(StandardCharsets.UTF_8));
        if (!path.startsWith("/api/")) return json(404, obj("state", false, "desc", "页面不存在"));
        Req r = new Req();
        r.method = ex.getRequestMethod();
        List<String> segs = new ArrayList<String>();
        for (String p : path.substring(5).split("/")) if (p.trim().length() > 0) segs.add(p.trim());
        r.s = segs.toArray(new String[0]);
        if (query != null) {
            for (String kv : query.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) r.q.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.length() > 0) {
            try {
                r.b = (Map<String, Object>) Json.parse(text);
            } catch (RuntimeException e) {
                return fail("请求格式错误");
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        r.token = auth == null ? "" : auth.replaceFirst("^\\s*Token\\s+", "").trim();
        r.ses = sessions.get(r.token);
        r.me = r.ses != null && r.ses.kind.equals("full") ? r.ses.user : null;
        return api(r);
    }

    private static boolean m(String[] s, String... pattern) {
        if (s.length != pattern.length) return false;
        for (int k = 0; k < s.length; k++) if (!pattern[k].equals("*") && !pattern[k].equals(s[k])) return false;
        return true;
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object content) {
        return json(200, obj("state", true, "desc", "", "content", content));
    }

    private static Reply fail(String desc) {
        return json(200, obj("state", false, "desc", desc));
    }

    // ---- the API ----

    private Reply api(Req r) {
        String[] s = r.s;
        boolean get = r.method.equals("GET");
        User me = r.me;
        if (m(s, "user", "sms")) return sms(r.q("mobile"), false);
        if (m(s, "user", "forgetpassword", "send_sms")) return sms(r.q("mobile"), true);
        if (m(s, "user", "register") || m(s, "user", "forgetpassword", "verification")) return verify(r, s[1].equals("register"));
        if (m(s, "user", "register", "*", "complete")) return complete(r, s[2]);
        if (m(s, "user", "forgetpassword", "*", "resetpassword")) return resetPassword(r, s[2]);
        if (m(s, "user", "auth")) return login(r);
        if (m(s, "qiniu", "token")) {
            if (r.ses == null || r.ses.kind.equals("reset")) return fail("请先登录");
            return ok(obj("token", uploadToken()));
        }
        if (m(s, "categories")) return ok(obj("items", cats));
        if (m(s, "categories", "*", "posts")) return ok(obj("items", before(posts(r, "cat", s[1]), r.q("before"))));
        if (m(s, "activities")) {
            List<Object> items = new ArrayList<Object>();
            for (Map<String, Object> a : acts) {
                items.add(obj("id", a.get("id"), "title", a.get("title"), "tag", a.get("tag"),
                        "preview_img", a.get("preview_img"), "act_type", a.get("act_type")));
            }
            return ok(obj("items", items));
        }
        if (m(s, "activities", "*")) return activity(s[1]);
        if (m(s, "search", "*")) return search(r, s[1]);
        if (m(s, "newsfeed")) {
            // an unknown token (expired session) is told to log in again; no token reads the public feed
            if (r.token.length() > 0 && me == null) return json(401, obj("state", false, "desc", "登录已过期，请重新登录"));
            return ok(obj("items", before(posts(r, "feed", null), r.q("before"))));
        }
        if ((m(s, "records") || m(s, "reposts")) && get) {
            String who = r.q.containsKey("user") ? r.q("user") : me != null ? me.id : null;
            if (who == null) return fail("请先登录");
            return ok(obj("items", before(posts(r, s[0].equals("records") ? "user" : "reposts", who), r.q("before"))));
        }
        if (m(s, "posts", "*", "comments") && get) {
            Rec p = post(s[1]);
            if (p == null) return fail("视频不存在");
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (Rec c : newest(select("comment", null, p, null))) {
                items.add(obj("id", c.id, "author", author(c.by), "content", c.text, "created_at", ts(c.time)));
            }
            return ok(obj("items", before(items, r.q("before"))));
        }
        if (m(s, "posts", "*", "play")) {
            Rec p = post(s[1]);
            if (p == null) return fail("视频不存在");
            p.plays++;
            return ok(obj("play_counts", p.plays));
        }
        if (m(s, "inbox", "*", "status")) {
            return post(s[1]) == null ? json(200, obj("state", false, "desc", "视频不存在", "content", obj("status", 0)))
                    : ok(obj("status", 99));
        }
        if (m(s, "relation", "*", "followerlist") || m(s, "relation", "*", "followlist")) return relations(r, s[1], s[2].equals("followerlist"));
        if (m(s, "relation", "viewprofile", "*")) {
            User u = user(s[2]);
            if (u == null) return fail("用户不存在");
            return ok(obj("profile", profile(u, false), "followed_or_not", follows(me, u)));
        }
        // everything below needs a logged-in user
        if (me == null) return fail("请先登录");
        if (m(s, "user", "logout", "*")) {
            sessions.remove(r.token);
            return ok(obj());
        }
        if (m(s, "user", "*") || m(s, "user", "*", "update_profile", "*")) {
            if (!s[1].equals(me.id)) return fail("无权访问该用户");
            if (s.length == 4) return updateProfile(r, me, s[3]);
            return ok(profile(me, true));
        }
        if (m(s, "records")) return publish(r, me);
        if (m(s, "favs")) return ok(obj("items", before(posts(r, "favs", me.id), r.q("before"))));
        if (m(s, "inbox")) return ok(obj("items", before(inbox(me), r.q("before"))));
        if (m(s, "posts", "*", "*")) return postAction(r, me, s[1], s[2]);
        if (m(s, "posts", "*") && !get) {
            Rec p = post(s[1]);
            if (p == null) return fail("视频不存在");
            if (p.by != me) return fail("只能删除自己的视频");
            for (Iterator<Rec> it = recs.iterator(); it.hasNext(); ) {
                Rec x = it.next();
                if (x == p || x.post == p) it.remove();
            }
            return ok(obj());
        }
        if (m(s, "comments", "*") && !get) {
            Rec c = null;
            for (Rec x : select("comment", null, null, null)) if (x.id.equals(s[1])) c = x;
            if (c == null) return fail("评论不存在");
            if (c.by != me) return fail("只能删除自己的评论");
            recs.remove(c);
            return ok(obj());
        }
        if (m(s, "relation", "*", "follow") || m(s, "relation", "*", "unfollow")) return follow(r, me, s[1], s[2].equals("follow"));
        return json(404, obj("state", false, "desc", "接口不存在"));
    }

    // ---- users ----

    private Reply sms(String mobile, boolean forgot) {
        if (!mobile.matches("\\d{11}")) return fail("请输入正确的手机号");
        User u = byMobile(mobile);
        if (!forgot && u != null && u.done) return fail("该手机号已注册");
        if (forgot && (u == null || !u.done)) return fail("该手机号未注册");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile, code);
        sent.put(mobile, code);
        System.out.println("[sms] " + mobile + " " + code);
        return json(200, obj("state", true, "desc", "验证码已发送"));
    }

    /** Register (E2) or forgot-password verification (E11): mobile + SMS code give a token. */
    private Reply verify(Req r, boolean register) {
        String mobile = r.b("mobile");
        if (mobile.length() == 0 || !r.b("sms_code").equals(codes.get(mobile))) return fail("验证码错误");
        User u = byMobile(mobile);
        if (register && u != null && u.done) return fail("该手机号已注册");
        if (!register && (u == null || !u.done)) return fail("该手机号未注册");
        codes.remove(mobile);
        if (u == null) {
            u = new User();
            u.id = newId();
            u.mobile = mobile;
            users.add(u);
        }
        return ok(obj("token", session(u, register ? "reg" : "reset"), "user_id", u.id));
    }

    private Reply complete(Req r, String id) {
        if (r.ses == null || !r.ses.kind.equals("reg") || !r.ses.user.id.equals(id)) return fail("注册已失效，请重新获取验证码");
        String nick = r.b("nick_name").trim();
        if (nick.length() < 2) return fail("昵称至少2个字");
        if (r.b("password").length() < 6) return fail("密码至少6位");
        User u = r.ses.user;
        u.nick = nick;
        u.password = hash(r.b("password"));
        if (files.containsKey(r.b("icon_img"))) u.icon = r.b("icon_img");
        u.done = true;
        sessions.remove(r.token);
        return ok(obj("token", session(u, "full"), "user_id", u.id, "nick_name", u.nick, "icon_img", portrait(u)));
    }

    private Reply resetPassword(Req r, String id) {
        if (r.ses == null || !r.ses.kind.equals("reset") || !r.ses.user.id.equals(id)) return fail("验证已失效，请重新获取验证码");
        if (r.b("new_password").length() < 6) return fail("密码至少6位");
        r.ses.user.password = hash(r.b("new_password"));
        sessions.remove(r.token);
        return json(200, obj("state", true, "desc", "密码已重置，请重新登录"));
    }

    private Reply login(Req r) {
        User u = byMobile(r.b("username"));
        if (u == null || !u.done) return fail("该手机号未注册");
        if (!u.password.equals(hash(r.b("password")))) return fail("密码错误");
        return ok(obj("token", session(u, "full"), "user_id", u.id, "nick_name", u.nick, "icon_img", portrait(u)));
    }

    @SuppressWarnings("unchecked")
    private Reply updateProfile(Req r, User me, String what) {
        if (what.equals("basic")) {
            String nick = r.b("nick_name").trim();
            if (r.b.containsKey("nick_name") && nick.length() < 2) return fail("昵称至少2个字");
            if (nick.length() > 0) me.nick = nick;
            if (r.b.containsKey("icon_img")) {
                if (!files.containsKey(r.b("icon_img"))) return fail("头像上传失败");
                me.icon = r.b("icon_img");
            }
        } else if (what.equals("category")) {
            if (!(r.b.get("categories") instanceof List)) return fail("请选择分类");
            List<String> ids = new ArrayList<String>();
            for (Object o : (List<Object>) r.b.get("categories")) {
                String id = String.valueOf(o instanceof Map ? ((Map<String, Object>) o).get("id") : o);
                if (cat(id) != null && !ids.contains(id)) ids.add(id);
            }
            me.cats = ids;
        } else {
            return json(404, obj("state", false, "desc", "接口不存在"));
        }
        return ok(profile(me, true));
    }

    private Map<String, Object> profile(User u, boolean own) {
        List<Object> cs = new ArrayList<Object>();
        for (String id : u.cats) cs.add(cat(id));
        Map<String, Object> p = obj("id", u.id, "nick_name", u.nick, "icon_img", portrait(u),
                "fans_count", select("follow", null, null, u).size(), "follow_count", select("follow", u, null, null).size(),
                "categories", cs);
        if (own) {
            p.put("notice_flag", u.notice);
            p.put("dnd_flag", u.dnd);
            p.put("auto_play_wifi_only", u.wifiOnly);
        }
        return p;
    }

    private String session(User u, String kind) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        String t = hex(b);
        Ses s = new Ses();
        s.user = u;
        s.kind = kind;
        sessions.put(t, s);
        return t;
    }

    private User byMobile(String mobile) {
        for (User u : users) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    private User user(String id) {
        for (User u : users) if (u.done && u.id.equals(id)) return u;
        return null;
    }

    // ---- posts ----

    private Reply publish(Req r, User me) {
        String key = r.b("video_slug");
        if (!files.containsKey(key)) return fail("视频未上传");
        if (r.b("title").trim().length() == 0) return fail("请填写标题");
        if (cat(r.b("category")) == null) return fail("请选择分类");
        if (r.b.containsKey("activity_id") && act(r.b("activity_id")) == null) return fail("活动不存在");
        Rec p = add("post", me, null, null, r.b("title").trim());
        p.video = key;
        p.preview = r.b.containsKey("preview_slug") ? r.b("preview_slug") : key + "?vframe/jpg/offset/0";
        p.cat = r.b("category");
        p.act = r.b.containsKey("activity_id") ? r.b("activity_id") : null;
        return json(200, obj("state", true, "desc", "发布成功", "content", post(p, me, null)));
    }

    private Reply postAction(Req r, User me, String id, String action) {
        Rec p = post(id);
        if (p == null) return fail("视频不存在");
        if (action.equals("comments")) {
            String text = r.b("content").trim();
            if (text.length() == 0) return fail("评论内容不能为空");
            Rec c = add("comment", me, null, p, text);
            note("comment", me, p.by, p);
            return ok(obj("id", c.id, "author", author(me), "content", text, "created_at", ts(c.time)));
        }
        String type = action.replaceFirst("^(un|de)", "");
        if (!type.equals("upvote") && !type.equals("fav") && !type.equals("repost")) return json(404, obj("state", false, "desc", "接口不存在"));
        List<Rec> mine = select(type, me, p, null);
        if (type.equals(action)) {
            if (!mine.isEmpty()) return fail(type.equals("upvote") ? "已经赞过了" : type.equals("fav") ? "已经收藏过了" : "已经转发过了");
            if (type.equals("repost") && p.by == me) return fail("不能转发自己的视频");
            add(type, me, null, p, null);
            note(type, me, p.by, p);
        } else {
            if (type.equals("upvote")) return json(404, obj("state", false, "desc", "接口不存在"));
            if (mine.isEmpty()) return fail(type.equals("fav") ? "尚未收藏" : "尚未转发");
            recs.remove(mine.get(0));
        }
        return ok(post(p, me, null));
    }

    /** Posts as the viewer sees them, newest first. mode: cat, user, reposts, favs, title, tag, feed. */
    private List<Map<String, Object>> posts(Req r, String mode, String arg) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        User me = r.me;
        Set<Rec> listed = new HashSet<Rec>(); // the feed lists each post once, at its newest entry
        for (int k = recs.size() - 1; k >= 0; k--) {
            Rec x = recs.get(k);
            boolean isPost = x.type.equals("post"), repost = x.type.equals("repost");
            Rec p = isPost ? x : x.post;
            boolean keep;
            if (mode.equals("cat")) keep = isPost && arg.equals(p.cat);
            else if (mode.equals("user")) keep = isPost && p.by.id.equals(arg);
            else if (mode.equals("reposts")) keep = repost && x.by.id.equals(arg);
            else if (mode.equals("favs")) keep = x.type.equals("fav") && x.by.id.equals(arg);
            else if (mode.equals("title")) keep = isPost && p.text.toLowerCase().contains(arg);
            else if (mode.equals("tag")) keep = isPost && (tags(p.text).contains(arg) || p.act != null && arg.equals(tag((String) act(p.act).get("tag"))));
            // the feed: everything when anonymous; else own and followed users' posts and reposts,
            // and posts in the categories the user follows
            else if (me == null) keep = isPost;
            else if (isPost) keep = p.by == me || follows(me, p.by) || me.cats.contains(p.cat);
            else keep = repost && (x.by == me || follows(me, x.by));
            if (keep && (!mode.equals("feed") || listed.add(p))) out.add(post(p, me, repost ? x : null));
        }
        return out;
    }

    private Map<String, Object> post(Rec p, User me, Rec repost) {
        Map<String, Object> m = obj("id", p.id, "author", author(p.by), "video_slug", media(p.video), "title", p.text,
                "created_at", ts(p.time), "upvote_counts", select("upvote", null, p, null).size(), "play_counts", p.plays,
                "fav_counts", select("fav", null, p, null).size(), "comment_counts", select("comment", null, p, null).size(),
                "repost_counts", select("repost", null, p, null).size(),
                "has_fav", me != null && !select("fav", me, p, null).isEmpty(),
                "has_repost", me != null && !select("repost", me, p, null).isEmpty(),
                "has_upvote", me != null && !select("upvote", me, p, null).isEmpty(),
                "post_type", repost != null ? "repost" : "original");
        if (repost != null) m.put("reposter", obj("id", repost.by.id, "nickname", repost.by.nick));
        m.put("preview_slug", media(p.preview));
        return m;
    }

    private Rec post(String id) {
        for (Rec x : recs) if (x.type.equals("post") && x.id.equals(id)) return x;
        return null;
    }

    /** Hashtags of a title as the client marks them: from each '#' to the next white space. */
    private static Set<String> tags(String title) {
        Set<String> out = new LinkedHashSet<String>();
        for (int k = title.indexOf('#'); k >= 0; ) {
            int e = k + 1;
            while (e < title.length() && !Character.isWhitespace(title.charAt(e))) e++;
            if (e > k + 1) out.add(title.substring(k + 1, e).toLowerCase());
            k = title.indexOf('#', e);
        }
        return out;
    }

    private static String tag(String q) {
        return q.trim().replaceFirst("^#+", "").toLowerCase();
    }

    // ---- inbox, activities, search, relations ----

    private List<Map<String, Object>> inbox(User me) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Rec n : newest(select("note", null, null, me))) {
            Map<String, Object> m = obj("id", n.id, "author", author(n.by), "msg_type", n.text, "created_at", ts(n.time),
                    "following", follows(me, n.by));
            if (n.post != null) m.put("post", post(n.post, me, null));
            out.add(m);
        }
        return out;
    }

    private void note(String type, User from, User to, Rec post) {
        if (from != to) add("note", from, to, post, type);
    }

    private Reply activity(String id) {
        Map<String, Object> a = act(id);
        if (a == null) return fail("活动不存在");
        Set<User> joined = new HashSet<User>();
        for (Rec p : select("post", null, null, null)) if (id.equals(p.act)) joined.add(p.by);
        long count = ((Number) a.get("join_count")).longValue() + joined.size();
        return ok(obj("items", obj("id", id, "title", a.get("title"), "tag", a.get("tag"), "desc", a.get("desc"),
                "preview_img", a.get("preview_img"), "join_count", count)));
    }

    private Reply search(final Req r, String what) {
        String q = r.q("q").trim();
        List<Map<String, Object>> all;
        if (what.equals("posts")) {
            all = posts(r, "title", q.toLowerCase());
        } else if (what.equals("tags") || what.equals("newestposts") || what.equals("hottestposts")) {
            all = posts(r, "tag", tag(q));
            if (what.equals("hottestposts")) {
                // hottest: most upvotes, favs, reposts and comments together; newest first on a tie
                Collections.sort(all, new Comparator<Map<String, Object>>() {
                    public int compare(Map<String, Object> a, Map<String, Object> b) {
                        return score(b) - score(a);
                    }
                });
            }
        } else if (what.equals("profiles")) {
            all = new ArrayList<Map<String, Object>>();
            for (int k = users.size() - 1; k >= 0; k--) {
                User u = users.get(k);
                if (u.done && u.nick.toLowerCase().contains(q.toLowerCase())) {
                    all.add(obj("id", u.id, "portrait", portrait(u), "nickname", u.nick, "following", follows(r.me, u)));
                }
            }
        } else if (what.equals("tagswithcounts")) {
            final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (Rec p : newest(select("post", null, null, null))) {
                for (String t : tags(p.text)) {
                    if (t.contains(tag(q))) counts.put(t, counts.containsKey(t) ? counts.get(t) + 1 : 1);
                }
            }
            all = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Integer> e : counts.entrySet()) all.add(obj("tag", e.getKey(), "count", e.getValue()));
            Collections.sort(all, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return (Integer) b.get("count") - (Integer) a.get("count");
                }
            });
        } else {
            return json(404, obj("state", false, "desc", "接口不存在"));
        }
        int page = Math.max(1, number(r.q("page")));
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return ok(obj("items", all.subList(from, Math.min(all.size(), from + PAGE)), "page", page, "total", all.size(), "size", PAGE));
    }

    private static int score(Map<String, Object> p) {
        return (Integer) p.get("upvote_counts") + (Integer) p.get("fav_counts") + (Integer) p.get("repost_counts")
                + (Integer) p.get("comment_counts");
    }

    private Reply relations(Req r, String id, boolean followers) {
        User u = user(id);
        if (u == null) return fail("用户不存在");
        List<Object> all = new ArrayList<Object>();
        for (Rec f : newest(select("follow", followers ? null : u, null, followers ? u : null))) {
            if (followers) all.add(obj("follower", person(f.by), "mutual", follows(r.me, f.by)));
            else all.add(obj("followed", person(f.user)));
        }
        int page = Math.max(1, number(r.q("page")));
        int from = Math.min(all.size(), (page - 1) * PAGE), to = Math.min(all.size(), from + PAGE);
        String next = to < all.size() ? base + "api/relation/" + id + (followers ? "/followerlist/" : "/followlist/") + "?page=" + (page + 1) : null;
        return ok(obj("list", all.subList(from, to), "next", next));
    }

    private Reply follow(Req r, User me, String id, boolean follow) {
        if (!id.equals(me.id)) return fail("无权操作");
        User t = user(r.b("followed"));
        if (t == null) return fail("用户不存在");
        if (t == me) return fail("不能关注自己");
        List<Rec> f = select("follow", me, null, t);
        if (follow) {
            if (!f.isEmpty()) return fail("已经关注过了");
            add("follow", me, t, null, null);
            note("follow", me, t, null);
            return json(200, obj("state", true, "desc", "关注成功"));
        }
        if (f.isEmpty()) return fail("尚未关注");
        recs.remove(f.get(0));
        return json(200, obj("state", true, "desc", "已取消关注"));
    }

    private boolean follows(User a, User b) {
        return a != null && !select("follow", a, null, b).isEmpty();
    }

    // ---- records ----

    private Rec add(String type, User by, User user, Rec post, String text) {
        Rec x = new Rec();
        x.id = newId();
        x.type = type;
        x.by = by;
        x.user = user;
        x.post = post;
        x.text = text;
        recs.add(x);
        return x;
    }

    /** Records of a type matching the non-null arguments, oldest first. */
    private List<Rec> select(String type, User by, Rec post, User user) {
        List<Rec> out = new ArrayList<Rec>();
        for (Rec x : recs) {
            if (x.type.equals(type) && (by == null || x.by == by) && (post == null || x.post == post) && (user == null || x.user == user)) out.add(x);
        }
        return out;
    }

    private static List<Rec> newest(List<Rec> l) {
        Collections.reverse(l);
        return l;
    }

    /** A page of a newest-first list: the items after the one whose id is the cursor. */
    private static List<Map<String, Object>> before(List<Map<String, Object>> all, String cursor) {
        int from = 0;
        if (cursor.length() > 0) {
            from = all.size();
            for (int k = 0; k < all.size(); k++) {
                if (cursor.equals(all.get(k).get("id"))) {
                    from = k + 1;
                    break;
                }
            }
        }
        return all.subList(from, Math.min(all.size(), from + PAGE));
    }

    private Map<String, Object> cat(String id) {
        for (Map<String, Object> c : cats) if (c.get("id").equals(id)) return c;
        return null;
    }

    private Map<String, Object> act(String id) {
        for (Map<String, Object> a : acts) if (a.get("id").equals(id)) return a;
        return null;
    }

    private Map<String, Object> author(User u) {
        return obj("id", u.id, "portrait", portrait(u), "nickname", u.nick);
    }

    private Map<String, Object> person(User u) {
        return obj("id", u.id, "icon_img", portrait(u), "nick_name", u.nick);
    }

    private String portrait(User u) {
        return media(u.icon.length() > 0 ? u.icon : AVATAR);
    }

    private String media(String key) {
        return base + "media/" + key;
    }

    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++seq);
    }

    private static String ts(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // ---- media, uploads and the share page ----

    private Reply media(String key, String query) {
        byte[] data = files.get(key);
        if (data == null) return json(404, obj("error", "no such file"));
        // Frame extraction needs a video renderer, which this server has not: a ?vframe/... request
        // (Qiniu's video-frame operation) is answered with a plain placeholder JPEG.
        if (query != null && query.startsWith("vframe")) return new Reply(200, "image/jpeg", frame);
        return new Reply(200, types.get(key), data);
    }

    private Reply upload(String contentType, byte[] body) {
        Map<String, byte[]> form = multipart(contentType, body);
        String token = form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : "";
        if (!tokenOk(token)) return json(401, obj("error", "bad token"));
        byte[] data = form.get("file");
        if (data == null || data.length == 0) return json(400, obj("error", "file is empty"));
        String hash = etag(data);
        String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : hash;
        // Any file already under the key is replaced here, while Qiniu, under a bucket-only scope
        // like this token's, refuses to overwrite a file with different content.
        store(key, data);
        return json(200, obj("hash", hash, "key", key));
    }

    /** An upload token shaped as Qiniu's: access key, signature and the encoded policy (scope, deadline). */
    private String uploadToken() {
        String policy = "{\"scope\":\"bellafen\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String encoded = Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        return AK + ":" + sign(encoded) + ":" + encoded;
    }

    @SuppressWarnings("unchecked")
    private boolean tokenOk(String token) {
        String[] p = token.split(":");
        // Only the access key, the signature and the deadline are checked; the policy's scope is
        // never compared with a bucket, as Qiniu does.
        if (p.length != 3 || !p[0].equals(AK) || !p[1].equals(sign(p[2]))) return false;
        try {
            Map<String, Object> policy = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8));
            return ((Number) policy.get("deadline")).longValue() * 1000 > System.currentTimeMillis();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's name from its content: the SHA-1 of the data, url-safe Base64. */
    private static String etag(byte[] data) {
        // The bare SHA-1 is encoded here; Qiniu's etag puts a prefix byte before it and, for files
        // over 4 MB, hashes the blocks' SHA-1s instead.
        return Base64.getUrlEncoder().encodeToString(sha1(data, 0, data.length));
    }

    private static byte[] sha1(byte[] data, int off, int len) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            d.update(data, off, len);
            return d.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String password) {
        return hex(sha1(password.getBytes(StandardCharsets.UTF_8), 0, password.getBytes(StandardCharsets.UTF_8).length));
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> out = new HashMap<String, byte[]>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return out;
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd < 0) break;
            int end = indexOf(body, delim, headEnd + 4);
            if (end < 0) break;
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
            if (n.find()) out.put(n.group(1), Arrays.copyOfRange(body, headEnd + 4, end));
            pos = end + 2;
        }
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = from; k <= hay.length - needle.length; k++) {
            for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
            return k;
        }
        return -1;
    }

    private static String sniff(byte[] d) {
        if (d.length > 8 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p') return "video/mp4";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        return "application/octet-stream";
    }


    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
