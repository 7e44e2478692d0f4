/*
 * Answers the app's backend calls from state held in memory: call picks a handler by endpoint
 * name, the handler reads parameters from Req, reads or changes Data and the session, code and
 * order maps kept here, and returns a Gson tree, a raw body or null, while any Fail it throws
 * becomes a status/msg envelope. A login, registration or QQ sign-in creates a session key with
 * newKey, and userOrNull drops a key left unused for more than seven days. An order is made by a
 * prepay method, can take coupons through updatePrepay, and is settled by pay, whose balance route
 * payWk spends account money before points. An unpaid order holds its seats or stock for HOLD
 * seconds. The constructor replays the seeded orders through these same prepay and payWk paths.
 */
package backend;

import backend.Data.Address;
import backend.Data.Cinema;
import backend.Data.Comment;
import backend.Data.Content;
import backend.Data.Coupon;
import backend.Data.Entry;
import backend.Data.Find;
import backend.Data.Order;
import backend.Data.Price;
import backend.Data.User;
import backend.Server.Raw;
import backend.Server.Req;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The endpoints of the backend replacement (a stand-in for the app's backend, not the real one).
 * Each answer is computed from the state in Data and the request, in the form its caller in the
 * app reads: the {status,msg,data} envelope (status -2 = session over, other negatives = error
 * with msg), bare arrays for order_type, content_menu and the CMS banners, XML for
 * find_info_list. Paths and parameter names are matched lowercased; values arrive as typed.
 */
class Api {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    static final int HOLD = 900, PAGE = 10, DAYS = 4;
    static final DateTimeFormatter D8 = DateTimeFormatter.ofPattern("yyyyMMdd"), D12 = DateTimeFormatter.ofPattern("yyyyMMddHHmm"),
            DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"), DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            HM = DateTimeFormatter.ofPattern("HH:mm"), MD = DateTimeFormatter.ofPattern("MM-dd"), YM = DateTimeFormatter.ofPattern("yyyyMM"),
            CN = DateTimeFormatter.ofPattern("M月d日"), DOT = DateTimeFormatter.ofPattern("yyyy.MM.dd");

    private final Server server;
    private final Data d;
    private final Map<String, long[]> sessions = new HashMap<>();    // key -> {user id, last use ms}
    private final Map<String, String[]> vcodes = new HashMap<>();    // mobile -> {code, expiry ms}
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private int seq = 1000;

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** A movie showing: cinema, schedule line, film, hall and start. */
    static class Show {
        String id;
        Cinema c;
        Data.Sched s;
        Content m;
        Data.Hall h;
        LocalDateTime start;
    }

    /** A show's performance time; its id is the time as yyyyMMddHHmm. */
    static class Slot {
        String id;
        LocalDateTime at;
    }

    Api(Server server, Data d) {
        this.server = server;
        this.d = d;
        for (User u : d.users)
            seq = Math.max(seq, Integer.parseInt(u.id));
        for (Data.SeedOrder s : d.orders) {
            User u = userById(s.uid);
            Order o;
            if ("0".equals(s.kind))
                o = prepayMovie(u, show(s.cinema + "_" + s.movie + "_" + LocalDate.now().plusDays(s.day).format(D8) + "_" + s.time.replace(":", "")), s.seats);
            else if ("1".equals(s.kind)) {
                Content c = content(s.item);
                o = prepayPlay(u, c, slots(c).get(s.slot).id, s.price, s.count);
            } else
                o = prepayCraft(u, content(s.item), s.type, s.count);
            if (s.pay) {
                o.tel = s.tel;
                o.sendmode = s.sendmode;
                payWk(u, o);
            }
        }
    }

    // ---------------------------------------------------------------- replies

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null)
                o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject env(int status, String msg, Object data) {
        return obj("status", status, "msg", msg, "data", data);
    }

    static JsonObject ok(Object data) {
        return env(0, "", data);
    }

    static Fail fail(String msg) {
        return new Fail(-1, msg);
    }

    static JsonObject page(List<?> all, int page, boolean served) {
        return page(all, page, served, PAGE);
    }

    /**
     * A page of a list: status is the next page (0 = no more), or the page served when served. The
     * content, cinema and feed lists take smaller pages, so that the seed fills more than one.
     */
    static JsonObject page(List<?> all, int page, boolean served, int size) {
        int from = Math.max(page, 0) * size;
        List<?> l = from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + size));
        return env(served ? page : from + size < all.size() ? page + 1 : 0, "", l);
    }

    /** Newest first; among equal times the one added last comes first. */
    static <T> List<T> newest(List<T> src, Function<T, LocalDateTime> at) {
        List<T> l = new ArrayList<>(src);
        Collections.reverse(l);
        l.sort(Comparator.comparing(at).reversed());
        return l;
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static List<String> split(String s) {
        List<String> l = new ArrayList<>();
        for (String x : s.split(","))
            if (!x.trim().isEmpty())
                l.add(x.trim());
        return l;
    }

    static String yuan(int cents) {
        return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + "." + String.format("%02d", Math.abs(cents) % 100);
    }

    static String yuanShort(int cents) {
        return cents % 100 == 0 ? String.valueOf(cents / 100) : yuan(cents);
    }

    static String week(LocalDate day) {
        return "周" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1);
    }

    static LocalDate date(String yyyyMMdd) {
        try {
            return LocalDate.parse(yyyyMMdd, D8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String abs(Req r, String path) {
        return path.startsWith("http") ? path : "http://" + r.host + "/" + path;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The position util.Location sends as pt, "lon,lat", as {lat, lon}; null when there is none. */
    static double[] pt(String s) {
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(s);
        List<Double> v = new ArrayList<>();
        while (m.find())
            v.add(Double.parseDouble(m.group()));
        if (v.size() < 2 || (v.get(0) == 0 && v.get(1) == 0))
            return null;
        return new double[] {v.get(1), v.get(0)};
    }

    static double km(double[] p, double lat, double lon) {
        double r = Math.PI / 180, a = Math.sin((lat - p[0]) * r / 2), b = Math.sin((lon - p[1]) * r / 2);
        return 12742 * Math.asin(Math.sqrt(a * a + Math.cos(p[0] * r) * Math.cos(lat * r) * b * b));
    }

    static String dist(double km) {
        return km < 1 ? Math.round(km * 1000) + "m" : String.format("%.1fkm", km);
    }

    // ---------------------------------------------------------------- lookups

    User userById(String id) {
        for (User u : d.users)
            if (u.id.equals(id))
                return u;
        return null;
    }

    User byMobile(String m) {
        for (User u : d.users)
            if (m.equals(u.mobile))
                return u;
        return null;
    }

    Content content(String id) {
        for (Content c : d.contents)
            if (c.id.equals(id))
                return c;
        return null;
    }

    Content content(String id, String type) {
        Content c = content(id);
        if (c == null || !c.type.equals(type))
            throw fail("内容不存在");
        return c;
    }

    Cinema cinema(String id) {
        for (Cinema c : d.cinemas)
            if (c.id.equals(id))
                return c;
        return null;
    }

    Find find(String id) {
        for (Find f : d.finds)
            if (f.id.equals(id))
                return f;
        throw fail("内容不存在");
    }

    User userOrNull(Req r) {
        long[] s = sessions.get(r.get("key"));
        long now = System.currentTimeMillis();
        if (s == null)
            return null;
        if (now - s[1] > Duration.ofDays(7).toMillis()) {
            sessions.remove(r.get("key"));
            return null;
        }
        s[1] = now;
        return userById(String.valueOf(s[0]));
    }

    User user(Req r) {
        User u = userOrNull(r);
        if (u == null)
            throw new Fail(-2, "请先登录");
        return u;
    }

    String newKey(User u) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder k = new StringBuilder();
        for (byte x : b)
            k.append(String.format("%02x", x));
        sessions.put(k.toString(), new long[] {Long.parseLong(u.id), System.currentTimeMillis()});
        return k.toString();
    }

    User newUser(String name) {
        User u = new User();
        u.id = String.valueOf(++seq);
        u.name = name;
        Data.init(u, LocalDateTime.now());
        d.users.add(u);
        note(u, "欢迎加入文客！");
        return u;
    }

    static Entry entry(String reason, int v) {
        Entry e = new Entry();
        e.r = reason;
        e.v = v;
        e.at = LocalDateTime.now();
        return e;
    }

    static void note(User u, String msg) {
        Entry e = entry(null, 0);
        e.msg = msg;
        u.notices.add(e);
    }

    void checkCode(String mobile, String code) {
        String[] v = vcodes.get(mobile);
        if (v == null || !v[0].equals(code) || Long.parseLong(v[1]) < System.currentTimeMillis())
            throw fail("验证码错误或已过期");
    }

    static List<Coupon> usable(User u) {
        List<Coupon> l = new ArrayList<>();
        for (Coupon c : u.coupons)
            if (!c.used && !c.expire.isBefore(LocalDate.now()))
                l.add(c);
        return l;
    }

    static int level(User u) {
        return Math.min(10, 1 + Math.max(u.score, 0) / 500);
    }

    // ---------------------------------------------------------------- dispatch

    Object call(String name, Req r) {
        try {
            switch (name) {
                // account
                case "login": return login(r);
                case "send_vcode": return sendCode(r);
                case "verify_vcode": checkCode(r.get("mobile"), r.get("vcode")); return ok(null);
                case "register": return register(r);
                case "reset_password": return resetPassword(r);
                case "update_password": return updatePassword(r);
                case "update_mobile": return updateMobile(r);
                case "qq_app_login": return qqLogin(r);
                case "qq_app_bind": return qqBind(r);
                case "me": return ok(me(user(r)));
                case "update_sexual": return updateSexual(r);
                case "update_nickname": return updateNickname(r);
                case "update_icon": return updateIcon(r);
                // my page
                case "score_info": return history(user(r).scoreLog, false, r);
                case "stub": return history(user(r).stubLog, false, r);
                case "account": return history(user(r).accountLog, true, r);
                case "sign_info": return ok(signInfo(user(r)));
                case "sign": return sign(r);
                case "ticket0": return tickets(r, 0);
                case "ticket1": return tickets(r, 1);
                case "add_ticket": return addTicket(r);
                case "code_list": return codeList(r);
                case "code_detail": return codeDetail(r);
                case "msg_list": return msgList(r);
                case "order_type": return G.toJsonTree(Arrays.asList("全部:0", "待付款:1", "已付款:2", "已过期:3"));
                case "order_list": return orderList(r);
                case "order_info": return ok(prepay(own(user(r), r.get("id"), null)));
                case "myfav": return myFav(r);
                case "comment_feedback": return feedback(r);
                case "addr_list": return ok(user(r).addrs);
                case "addr_add": return addAddr(r);
                // content
                case "content_menu": return G.toJsonTree(d.menu);
                case "content": return contentList(r);
                case "content_info": return ok(contentInfo(r));
                case "content_comment": return comments("c" + r.get("id"), r, false);
                case "iffav": return ifFav(r);
                case "fav_content": return favContent(r);
                case "comment_content": return addComment(r, "c");
                // movies
                case "place_date": return placeDate(r);
                case "place_list": return placeList(r);
                case "place_area_list": return placeAreas(r);
                case "place_movies": return placeMovies(r);
                case "place_movie_date": return placeMovieDate(r);
                case "play_list": return playList(r);
                case "get_seat": return seatMap(r);
                case "prepay_movie": return ok(prepay(prepayMovie(user(r), show(r.get("id")), split(r.get("seat")))));
                case "cancel_prepay_movie": return cancel(r);
                // shows and handicrafts
                case "play_ticket": return playTicket(r);
                case "play_price": return playPrice(r);
                case "prepay_play": return ok(prepay(prepayPlay(user(r), content(r.get("id"), "1"), r.get("time"), r.get("price"), num(r.get("count"), 0))));
                case "handicraft_info": return craftInfo(r);
                case "prepay_handicraft": return ok(prepay(prepayCraft(user(r), content(r.get("id"), "2"), r.get("type"), num(r.get("count"), 0))));
                case "update_prepay_movie": return updatePrepay(r, "0");
                case "update_prepay_play": return updatePrepay(r, "1");
                case "update_prepay_handicraft": return updatePrepay(r, "2");
                case "paywk": case "paywx": case "payzfb":
                case "paywk_play": case "paywx_play": case "payzfb_play":
                case "paywk_handicraft": case "paywx_handicraft": case "payzfb_handicraft":
                    return pay(name, r);
                // discovery
                case "find": return findList(r);
                case "find_ok": return like(r);
                case "commnet_find": return addComment(r, "f");
                case "find_info": return findInfo(r);
                case "find_info_comment": return comments("f" + r.get("id"), r, true);
                case "find_info_list": return findXml(r);
                case "v1/banners/a01": return banners(r);
                default:
                    if (name.startsWith("avatar/"))
                        return avatar(name);
                    if (name.startsWith("isv/"))
                        return isvPage(name);
                    return null;
            }
        } catch (Fail f) {
            return env(f.status, f.getMessage(), null);
        }
    }

    // ---------------------------------------------------------------- account

    Object login(Req r) {
        User u = byMobile(r.get("uid"));
        if (u == null || u.pwd == null || !u.pwd.equals(r.get("pwd")))
            throw fail("用户名或密码错误");
        return ok(newKey(u));
    }

    Object sendCode(Req r) {
        String m = r.get("mobile");
        if (!m.matches("1\\d{10}"))
            throw fail("手机号码格式不正确");
        if ("1".equals(r.get("reg")) && byMobile(m) != null)
            throw fail("该手机号已注册");
        String code = String.format("%06d", rnd.nextInt(1000000));
        vcodes.put(m, new String[] {code, String.valueOf(System.currentTimeMillis() + Duration.ofMinutes(10).toMillis())});
        server.log("SMS " + m + " " + code);
        return ok(null);
    }

    Object register(Req r) {
        String m = r.get("mobile");
        checkCode(m, r.get("vcode"));
        if (byMobile(m) != null)
            throw fail("该手机号已注册");
        if (r.get("pwd").isEmpty())
            throw fail("密码不能为空");
        User u = newUser("文客" + m.substring(7));
        u.mobile = m;
        u.pwd = r.get("pwd");
        u.model = r.get("model");
        vcodes.remove(m);
        return ok(newKey(u));
    }

    Object resetPassword(Req r) {
        String m = r.get("mobile");
        checkCode(m, r.get("vcode"));
        User u = byMobile(m);
        if (u == null)
            throw fail("该手机号未注册");
        if (r.get("pwd").isEmpty())
            throw fail("密码不能为空");
        u.pwd = r.get("pwd");
        vcodes.remove(m);
        return ok(null);
    }

    Object updatePassword(Req r) {
        User u = user(r);
        String old = r.get("opwd");
        if (!old.isEmpty() && !old.equals(u.pwd))
            throw fail("原密码错误");
        if (r.get("pwd").isEmpty())
            throw fail("密码不能为空");
        u.pwd = r.get("pwd");
        return ok(null);
    }

    Object updateMobile(Req r) {
        User u = user(r);
        String m = r.get("mobile"), om = r.get("omobile");
        if (u.mobile != null) {
            if (!u.mobile.equals(om))
                throw fail("原手机号不正确");
            checkCode(om, r.get("ovcode"));
        }
        checkCode(m, r.get("vcode"));
        User other = byMobile(m);
        if (other != null && other != u)
            throw fail("该手机号已被其他账号使用");
        vcodes.remove(m);
        vcodes.remove(om);
        u.mobile = m;
        return ok(null);
    }

    Object qqLogin(Req r) {
        String t = r.get("access_token");
        if (t.isEmpty() || t.equals("null"))
            throw fail("QQ登录失败");
        for (User u : d.users)
            if (t.equals(u.qq))
                return ok(newKey(u));
        User u = newUser("QQ用户" + t.substring(Math.max(0, t.length() - 4)));
        u.qq = t;
        return ok(newKey(u));
    }

    Object qqBind(Req r) {
        User u = user(r);
        String t = r.get("access_token");
        if (t.isEmpty() || t.equals("null"))
            throw fail("QQ授权失败");
        for (User o : d.users)
            if (t.equals(o.qq) && o != u)
                throw fail("该QQ已绑定其他账号");
        u.qq = t;
        return ok(null);
    }

    JsonObject me(User u) {
        return obj("mobile", u.mobile, "name", u.name, "img", u.img, "sexual", u.sexual, "wx", u.wx, "qq", u.qq == null ? 0 : 1,
                "score", u.score, "stub", u.stub, "account", u.account, "ticket", usable(u).size(), "level", String.valueOf(level(u)));
    }

    Object updateSexual(Req r) {
        User u = user(r);
        int s = num(r.get("sexual"), -1);
        if (s < 0 || s > 2)
            throw fail("性别不正确");
        u.sexual = s;
        return ok(null);
    }

    Object updateNickname(Req r) {
        User u = user(r);
        String n = r.get("nickname").trim();
        if (n.isEmpty() || n.length() > 20)
            throw fail("昵称应为1到20个字");
        u.name = n;
        return ok(null);
    }

    Object updateIcon(Req r) {
        User u = user(r);
        if (r.body.length == 0)
            throw fail("没有收到图片");
        u.avatar = r.body;
        u.img = "avatar/" + u.id + ".jpg";
        return ok(u.img);
    }

    Object avatar(String name) {
        User u = userById(name.substring("avatar/".length()).replace(".jpg", ""));
        return u == null ? null : u.avatar == null ? Server.file(server.dir.resolve("img/avatar.png")) : new Raw("image/jpeg", u.avatar);
    }

    // ---------------------------------------------------------------- my page

    Object history(List<Entry> log, boolean money, Req r) {
        List<JsonObject> items = new ArrayList<>();
        for (Entry e : newest(log, e -> e.at))
            items.add(obj("year", String.valueOf(e.at.getYear()), "date", e.at.format(MD), "reason", e.r,
                    "score", (e.v >= 0 ? "+" : "") + (money ? yuan(e.v) : String.valueOf(e.v))));
        return page(items, num(r.get("page"), 0), false);
    }

    static int reward(int streak) {
        return 5 + Math.min(streak - 1, 5);
    }

    static int streak(User u, LocalDate from) {
        int n = 0;
        while (u.signDays.contains(from.minusDays(n)))
            n++;
        return n;
    }

    JsonObject signInfo(User u) {
        LocalDate t = LocalDate.now();
        boolean signed = u.signDays.contains(t);
        int cont = signed ? streak(u, t) : streak(u, t.minusDays(1)), map = 0;
        for (LocalDate s : u.signDays)
            if (s.getYear() == t.getYear() && s.getMonth() == t.getMonth())
                map |= 1 << (s.getDayOfMonth() - 1);
        return obj("signed", signed, "sign_map", String.valueOf(map), "ym", t.format(YM), "score", u.score, "cont", cont, "frag", u.stub,
                "t_recv", reward(signed ? cont : cont + 1), "tmr_recv", reward(signed ? cont + 1 : cont + 2));
    }

    Object sign(Req r) {
        User u = user(r);
        LocalDate t = LocalDate.now();
        if (!u.signDays.add(t))
            throw fail("今天已经签到过了");
        int pts = reward(streak(u, t));
        u.score += pts;
        u.scoreLog.add(entry("每日签到", pts));
        return ok(String.valueOf(pts));
    }

    Object tickets(Req r, int type) {
        List<JsonObject> l = new ArrayList<>();
        for (Coupon c : usable(user(r)))
            if (c.type == type)
                l.add(obj("title", c.name, "price", type == 0 ? yuanShort(c.value) : "", "term", "有效期至 " + c.expire.format(DAY), "desc", c.desc));
        return ok(l);
    }

    static JsonObject ticket(Coupon c) {
        return obj("id", c.id, "type", c.type, "name", c.name, "expire", c.expire.format(DAY));
    }

    Object addTicket(Req r) {
        User u = user(r);
        String code = r.get("id").trim().toLowerCase(Locale.ROOT);
        for (Data.Redeem x : d.redeem)
            if (x.code.equals(code)) {
                for (Coupon c : u.coupons)
                    if (code.equals(c.code))
                        throw fail("该兑换码已经兑换过了");
                Coupon c = new Coupon();
                c.id = "c" + (++seq);
                c.code = code;
                c.type = x.type;
                c.name = x.name;
                c.value = x.value;
                c.desc = x.desc;
                c.expire = LocalDate.now().plusDays(x.days);
                u.coupons.add(c);
                note(u, "兑换成功：" + c.name + "已放入您的票券");
                return ok(ticket(c));
            }
        throw fail("兑换码无效");
    }

    List<Order> ordersOf(User u) {
        List<Order> l = new ArrayList<>();
        for (Order o : orders.values())
            if (o.uid.equals(u.id))
                l.add(0, o);
        return l;
    }

    Object codeList(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (Order o : ordersOf(user(r)))
            if (o.done && !"2".equals(o.kind))
                l.add(obj("id", o.id, "img", o.img, "title", o.title, "date", o.when.format(DT), "tel", o.vtel, "addr", o.vaddr, "count", o.count));
        return page(l, num(r.get("page"), 0), true);
    }

    Object codeDetail(Req r) {
        Order o = own(user(r), r.get("id"), null);
        if (!o.done || "2".equals(o.kind))
            throw fail("取票码不存在");
        List<JsonObject> seats = new ArrayList<>();
        for (int i = 0; i < o.count; i++)
            seats.add("0".equals(o.kind) ? obj("area", o.hall, "price", yuan(o.unit), "seat", seatName(o.seats.get(i)))
                    : obj("area", o.ptext, "price", yuan(o.unit), "seat", "第" + (i + 1) + "张"));
        return ok(obj("title", o.title, "img", o.img, "date", o.when.format(DT), "place", o.place, "addr", o.vaddr, "tel", o.vtel,
                "type", "0".equals(o.kind) ? 0 : 1, "isvcode", o.isvcode, "seat", seats));
    }

    Object msgList(Req r) {
        User u = user(r);
        List<JsonObject> l = new ArrayList<>();
        if ("1".equals(r.get("type"))) {
            for (Entry e : newest(u.notices, e -> e.at))
                l.add(obj("msg", e.msg, "info", "", "img", "img/logo.png", "date", e.at.format(DT), "name", "文客"));
        } else {
            for (Comment c : newest(d.comments, c -> c.at)) {
                if (!u.id.equals(c.uid))
                    continue;
                String id = c.on.substring(1);
                String on = c.on.startsWith("f") ? "「" + find(id).title + "」" : content(id).name.contains("《") ? content(id).name : "《" + content(id).name + "》";
                l.add(obj("msg", c.msg, "info", "评论了" + on, "img", u.img, "date", c.at.format(DT), "name", u.name));
            }
        }
        return page(l, num(r.get("page"), 0), true);
    }

    static String status(Order o) {
        return o.done ? "已付款" : left(o) > 0 ? "待付款" : "已过期";
    }

    Object orderList(Req r) {
        String t = r.get("id");
        List<JsonObject> l = new ArrayList<>();
        for (Order o : ordersOf(user(r))) {
            String s = status(o);
            if (t.equals("1") && !s.equals("待付款") || t.equals("2") && !o.done || t.equals("3") && !s.equals("已过期"))
                continue;
            l.add(obj("id", o.id, "title", o.title, "img", o.img, "code", o.no, "type", o.kind, "status", s, "count", o.count,
                    "unit_price", o.unit, "total_price", o.done ? o.paid : payable(o)));
        }
        return page(l, num(r.get("page"), 0), false);
    }

    Object myFav(Req r) {
        User u = user(r);
        List<JsonObject> l = new ArrayList<>();
        for (int i = u.favs.size() - 1; i >= 0; i--) {
            Content c = content(u.favs.get(i));
            l.add(obj("id", c.id, "name", c.name, "desc", c.desc, "img", c.img, "type", c.type, "isvUrl", c.isv ? abs(r, "isv/" + c.id + ".html") : "",
                    "price", c.price / 100, "price2", price2(c), "showinfo", showInfo(c), "tag", c.tag));
        }
        return env(l.isEmpty() ? 0 : 2, "", l);
    }

    /** The feedback text stands in the request line of the log, which is where a run reads it. */
    Object feedback(Req r) {
        user(r);
        if (r.get("msg").isEmpty())
            throw fail("请输入文字");
        return ok(null);
    }

    Object addAddr(Req r) {
        User u = user(r);
        if (r.get("name").trim().isEmpty() || r.get("tel").trim().isEmpty() || r.get("addr").trim().isEmpty())
            throw fail("请填写收货人、电话和地址");
        Address a = new Address();
        a.id = String.valueOf(++seq);
        a.name = r.get("name").trim();
        a.tel = r.get("tel").trim();
        a.area = r.get("area").trim();
        a.addr = r.get("addr").trim();
        u.addrs.add(a);
        return ok(a.id);
    }

    // ---------------------------------------------------------------- content

    List<Slot> slots(Content c) {
        List<Slot> l = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        for (Data.Slot t : c.times) {
            Slot s = new Slot();
            s.at = LocalDate.now().plusDays(t.day).atTime(LocalTime.parse(t.time));
            s.id = s.at.format(D12);
            if (s.at.isAfter(now))
                l.add(s);
        }
        l.sort(Comparator.comparing(s -> s.at));
        return l;
    }

    /** The days a content can be seen: a film's run, a show's performances; null = none left. */
    LocalDate[] range(Content c) {
        LocalDate t = LocalDate.now();
        if ("0".equals(c.type))
            return new LocalDate[] {t.plusDays(c.days[0]), t.plusDays(c.days[1])};
        if ("1".equals(c.type)) {
            List<Slot> s = slots(c);
            return s.isEmpty() ? null : new LocalDate[] {s.get(0).at.toLocalDate(), s.get(s.size() - 1).at.toLocalDate()};
        }
        return new LocalDate[] {LocalDate.MIN, LocalDate.MAX};
    }

    String showInfo(Content c) {
        LocalDate[] rg = range(c);
        if ("0".equals(c.type))
            return rg[0].isAfter(LocalDate.now()) ? rg[0].format(CN) + "上映 | " + c.info : c.info;
        if ("1".equals(c.type))
            return (rg == null ? "已结束" : rg[0].format(MD) + (rg[0].equals(rg[1]) ? "" : " ~ " + rg[1].format(MD))) + " | " + c.addressName;
        return c.info;
    }

    static int price2(Content c) {
        return c.prices != null && c.prices.size() > 1 ? -1 : 0;
    }

    double distance(Content c, double[] p) {
        double best = Double.MAX_VALUE;
        if ("0".equals(c.type)) {
            for (Cinema x : d.cinemas)
                for (Data.Sched s : x.schedule)
                    if (s.movie.equals(c.id))
                        best = Math.min(best, km(p, x.lat, x.lon));
        } else if (c.lat != 0)
            best = km(p, c.lat, c.lon);
        return best;
    }

    Object contentList(Req r) {
        String id = r.get("id"), q = r.get("q").trim().toLowerCase();
        int t = num(r.get("t"), 0), s = num(r.get("s"), 0);
        double[] p = pt(r.get("pt"));
        LocalDate today = LocalDate.now(), end = today.plusDays(t == 1 ? 0 : t == 2 ? 6 : 29);
        List<Content> l = new ArrayList<>();
        for (Content c : d.contents) {
            if (!id.isEmpty() && !c.menu.contains(id))
                continue;
            if (!q.isEmpty() && !(c.name + c.desc + c.info + c.tags + c.addressName).toLowerCase().contains(q))
                continue;
            LocalDate[] rg = range(c);
            if (t != 0 && (rg == null || rg[0].isAfter(end) || rg[1].isBefore(today)))
                continue;
            l.add(c);
        }
        if (s == 1)
            l.sort(Comparator.comparingInt(c -> c.price));
        else if (s == 2 && p != null)
            l.sort(Comparator.comparingDouble(c -> distance(c, p)));
        List<JsonObject> items = new ArrayList<>();
        for (Content c : l)
            items.add(obj("id", c.id, "name", c.name, "desc", c.desc, "img", c.img, "type", c.type, "isv_url", c.isv ? abs(r, "isv/" + c.id + ".html") : "",
                    "price", c.price, "price2", price2(c), "showinfo", showInfo(c), "tag", c.tag));
        return page(items, num(r.get("page"), 0), false, 5);
    }

    JsonObject contentInfo(Req r) {
        Content c = content(r.get("id"));
        if (c == null)
            throw fail("内容不存在");
        String time, price;
        boolean sale;
        LocalDate[] rg = range(c);
        if ("0".equals(c.type)) {
            time = "上映日期：" + rg[0].format(DAY);
            int min = Integer.MAX_VALUE;
            sale = false;
            for (int i = 0; i < DAYS; i++)
                for (Show x : showsOf(c.id, LocalDate.now().plusDays(i))) {
                    min = Math.min(min, x.s.price);
                    sale |= onSale(x);
                }
            price = yuanShort(min == Integer.MAX_VALUE ? c.price : min) + "起";
        } else if ("1".equals(c.type)) {
            time = rg == null ? "演出已结束" : rg[0].format(DOT) + (rg[0].equals(rg[1]) ? "" : " - " + rg[1].format(DOT));
            int lo = Integer.MAX_VALUE, hi = 0;
            for (Price p : c.prices) {
                lo = Math.min(lo, p.price);
                hi = Math.max(hi, p.price);
            }
            price = yuanShort(lo) + (hi > lo ? "-" + yuanShort(hi) : "");
            sale = false;
            for (Slot s : slots(c))
                for (Price p : c.prices)
                    sale |= remaining(c, s.id, p) > 0;
        } else {
            time = "";
            price = yuanShort(c.price);
            sale = true;
        }
        return obj("id", c.id, "img", c.img, "title", c.name, "detail", c.detail, "time", time, "addr", c.addr, "addressName", c.addressName,
                "lon", c.lon, "lat", c.lat, "tel", c.tel, "linktxt", "", "info", c.info, "saleFlag", sale ? "1" : "0", "price", price, "tags", c.tags);
    }

    JsonObject comment(Comment c) {
        User u = c.uid == null ? null : userById(c.uid);
        return obj("msg", c.msg, "info", "", "img", u == null ? "img/avatar.png" : u.img, "date", c.at.format(DT), "name", u == null ? c.name : u.name);
    }

    /** A page of comments; upTo: every comment up to the asked page, for a screen that replaces its list. */
    Object comments(String on, Req r, boolean upTo) {
        List<JsonObject> l = new ArrayList<>();
        for (Comment c : newest(d.comments, c -> c.at))
            if (c.on.equals(on))
                l.add(comment(c));
        int page = num(r.get("page"), 0), n = Math.min(l.size(), (Math.max(page, 0) + 1) * PAGE);
        return upTo ? env(n < l.size() ? page + 1 : 0, "", l.subList(0, n)) : page(l, page, false);
    }

    Object addComment(Req r, String kind) {
        User u = user(r);
        String id = r.get("id"), msg = r.get("msg");
        if (kind.equals("c") ? content(id) == null : find(id) == null)
            throw fail("内容不存在");
        if (msg.isEmpty())
            throw fail("请输入文字");
        Comment c = new Comment();
        c.on = kind + id;
        c.uid = u.id;
        c.msg = msg;
        c.at = LocalDateTime.now();
        d.comments.add(c);
        return ok(null);
    }

    Object ifFav(Req r) {
        User u = userOrNull(r);
        return ok(obj("isLike", u != null && u.favs.contains(r.get("id")) ? "1" : "0"));
    }

    Object favContent(Req r) {
        User u = user(r);
        String id = r.get("id");
        if (content(id) == null)
            throw fail("内容不存在");
        if (u.favs.contains(id))
            throw fail("已经收藏过了");
        u.favs.add(id);
        return ok(id);
    }

    Object isvPage(String name) {
        Content c = content(name.substring("isv/".length()).replace(".html", ""));
        if (c == null)
            return null;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(c.name) + "</title></head><body><h2>" + esc(c.name)
                + "</h2><p>" + esc(showInfo(c)) + "</p><img src=\"/" + c.img + "\" width=\"120\">" + c.detail + "</body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- movies

    List<Show> shows(Cinema c, LocalDate day) {
        List<Show> l = new ArrayList<>();
        LocalDate t = LocalDate.now();
        if (day == null || day.isBefore(t) || day.isAfter(t.plusDays(DAYS - 1)))
            return l;
        for (Data.Sched s : c.schedule) {
            Content m = content(s.movie);
            if (m == null || day.isBefore(t.plusDays(m.days[0])) || day.isAfter(t.plusDays(m.days[1])))
                continue;
            for (String tm : s.times) {
                Show x = new Show();
                x.c = c;
                x.s = s;
                x.m = m;
                x.h = c.halls.get(s.hall);
                x.start = day.atTime(LocalTime.parse(tm));
                x.id = c.id + "_" + m.id + "_" + day.format(D8) + "_" + tm.replace(":", "");
                l.add(x);
            }
        }
        l.sort(Comparator.comparing(x -> x.start));
        return l;
    }

    List<Show> showsOf(String movie, LocalDate day) {
        List<Show> l = new ArrayList<>();
        for (Cinema c : d.cinemas)
            for (Show x : shows(c, day))
                if (x.m.id.equals(movie))
                    l.add(x);
        return l;
    }

    Show show(String id) {
        String[] p = id.split("_");
        Cinema c = p.length == 4 ? cinema(p[0]) : null;
        if (c != null)
            for (Show x : shows(c, date(p[2])))
                if (x.id.equals(id))
                    return x;
        return null;
    }

    static boolean onSale(Show x) {
        return x.start.isAfter(LocalDateTime.now().plusMinutes(15));
    }

    /** On-sale showings of a film on a day at one cinema (or all when c is null). */
    List<Show> selling(Cinema c, String movie, LocalDate day) {
        List<Show> l = new ArrayList<>();
        for (Show x : c == null ? showsOf(movie, day) : shows(c, day))
            if (x.m.id.equals(movie) && onSale(x))
                l.add(x);
        return l;
    }

    List<String> days(Cinema c, String movie) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < DAYS; i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            if (!selling(c, movie, day).isEmpty())
                l.add(day.format(D8));
        }
        return l;
    }

    Object placeDate(Req r) {
        return ok(days(null, r.get("id")));
    }

    Object placeList(Req r) {
        String movie = r.get("id");
        LocalDate day = date(r.get("date"));
        List<String> areas = split(r.get("area"));
        double[] p = pt(r.get("pt"));
        List<Cinema> cs = new ArrayList<>();
        for (Cinema c : d.cinemas)
            if ((areas.isEmpty() || areas.contains(c.area)) && !selling(c, movie, day).isEmpty())
                cs.add(c);
        if (p != null)
            cs.sort(Comparator.comparingDouble(c -> km(p, c.lat, c.lon)));
        List<JsonObject> l = new ArrayList<>();
        for (Cinema c : cs) {
            List<String> times = new ArrayList<>();
            int min = Integer.MAX_VALUE;
            for (Show x : selling(c, movie, day)) {
                times.add(x.start.format(HM));
                min = Math.min(min, x.s.price);
            }
            l.add(obj("id", c.id, "name", c.name, "addr", c.addr, "list", times, "price", yuanShort(min), "distance", p == null ? "" : dist(km(p, c.lat, c.lon))));
        }
        return page(l, num(r.get("page"), 0), false, 2);
    }

    Object placeAreas(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (Data.Area a : d.areas) {
            int n = 0;
            for (Cinema c : d.cinemas)
                if (c.area.equals(a.id) && !selling(c, r.get("id"), date(r.get("date"))).isEmpty())
                    n++;
            if (n > 0)
                l.add(obj("id", a.id, "name", a.name, "count", n));
        }
        return ok(l);
    }

    Object placeMovies(Req r) {
        Cinema c = cinema(r.get("id"));
        Set<String> seen = new LinkedHashSet<>();
        List<JsonObject> l = new ArrayList<>();
        if (c != null)
            for (Show x : shows(c, date(r.get("date"))))
                if (seen.add(x.m.id))
                    l.add(obj("id", x.m.id, "title", x.m.name, "img", x.m.img));
        return ok(l);
    }

    Object placeMovieDate(Req r) {
        Cinema c = cinema(r.get("placeid"));
        return ok(c == null ? Collections.emptyList() : days(c, r.get("movieid")));
    }

    Object playList(Req r) {
        Cinema c = cinema(r.get("placeid"));
        List<JsonObject> l = new ArrayList<>();
        if (c != null)
            for (Show x : shows(c, date(r.get("date"))))
                if (x.m.id.equals(r.get("movieid")))
                    l.add(obj("id", x.id, "site", x.h.name, "price", onSale(x) ? yuanShort(x.s.price) : "", "oprice", yuanShort(x.s.oprice),
                            "type", x.s.type, "starttime", x.start.format(HM), "endtime", x.start.plusMinutes(x.m.minutes).format(HM)));
        return ok(l);
    }

    static int left(Order o) {
        return o.done ? 0 : (int) Math.max(0, HOLD - Duration.between(o.created, LocalDateTime.now()).getSeconds());
    }

    static boolean live(Order o) {
        return o.done || left(o) > 0;
    }

    Set<String> taken(String show) {
        Set<String> s = new HashSet<>();
        for (Order o : orders.values())
            if (show.equals(o.show) && live(o))
                s.addAll(o.seats);
        return s;
    }

    /** Seat ids "row_col" of a hall; a '_' in the layout is an aisle and takes no number. */
    List<List<String>> seats(Data.Hall h) {
        List<List<String>> rows = new ArrayList<>();
        List<String> layout = d.layouts.get(h.layout);
        for (int y = 0; y < layout.size(); y++) {
            List<String> row = new ArrayList<>();
            int col = 0;
            for (char ch : layout.get(y).toCharArray())
                row.add(ch == '_' ? "_" : (y + 1) + "_" + (++col));
            rows.add(row);
        }
        return rows;
    }

    static String seatName(String id) {
        String[] p = id.split("_");
        return p[0] + "排" + p[1] + "座";
    }

    Object seatMap(Req r) {
        Show x = show(r.get("id"));
        if (x == null)
            throw fail("场次不存在");
        Set<String> t = taken(x.id);
        StringBuilder map = new StringBuilder();
        for (List<String> row : seats(x.h)) {
            if (map.length() > 0)
                map.append(';');
            StringBuilder line = new StringBuilder();
            for (String s : row) {
                if (line.length() > 0)
                    line.append(',');
                line.append(s.equals("_") ? "_" : s + ":" + s.replace('_', ':') + ":" + (t.contains(s) ? 1 : 0));
            }
            map.append(line);
        }
        return ok(obj("map", map.toString(), "unitprice", x.s.price));
    }

    Order newOrder(User u, String kind, Content c) {
        Order o = new Order();
        o.id = String.valueOf(++seq);
        o.no = LocalDate.now().format(D8) + o.id;
        o.kind = kind;
        o.uid = u.id;
        o.item = c.id;
        o.title = c.name;
        o.img = c.img;
        o.created = LocalDateTime.now();
        orders.put(o.id, o);
        return o;
    }

    Order prepayMovie(User u, Show x, List<String> seats) {
        if (x == null || !onSale(x))
            throw fail("该场次已停售");
        if (seats.isEmpty() || seats.size() > 4 || new HashSet<>(seats).size() < seats.size())
            throw fail("请选择1到4个座位");
        Set<String> valid = new HashSet<>(), t = taken(x.id);
        for (List<String> row : seats(x.h))
            valid.addAll(row);
        for (String s : seats) {
            if (s.equals("_") || !valid.contains(s))
                throw fail("座位不存在");
            if (t.contains(s))
                throw fail("座位已被占用，请重新选择");
        }
        Order o = newOrder(u, "0", x.m);
        o.show = x.id;
        o.seats = new ArrayList<>(seats);
        o.count = seats.size();
        o.unit = x.s.price;
        o.price = o.unit * o.count;
        o.place = x.c.name;
        o.hall = x.h.name;
        o.vaddr = x.c.addr;
        o.vtel = x.c.tel;
        o.when = x.start;
        o.info = x.start.format(CN) + " " + week(x.start.toLocalDate()) + " " + x.start.format(HM) + "  " + x.h.name + " " + x.s.type;
        return o;
    }

    Object cancel(Req r) {
        Order o = own(user(r), r.get("id"), "0");
        if (!o.done)
            orders.remove(o.id);
        return ok(null);
    }

    // ---------------------------------------------------------------- shows and handicrafts

    int remaining(Content c, String slot, Price p) {
        int n = p.stores;
        for (Order o : orders.values())
            if ("1".equals(o.kind) && c.id.equals(o.item) && slot.equals(o.slot) && p.id.equals(o.priceId) && live(o))
                n -= o.count;
        return Math.max(0, n);
    }

    Slot slot(Content c, String id) {
        for (Slot s : slots(c))
            if (s.id.equals(id))
                return s;
        throw fail("该场次已结束");
    }

    Object playTicket(Req r) {
        Content c = content(r.get("id"), "1");
        List<JsonObject> times = new ArrayList<>(), prices = new ArrayList<>();
        List<Slot> slots = slots(c);
        for (Slot s : slots)
            times.add(obj("id", s.id, "time", s.id));
        for (Price p : c.prices) {
            int n = 0;
            for (Slot s : slots)
                n = Math.max(n, remaining(c, s.id, p));
            prices.add(obj("id", p.id, "price", p.price, "text", p.text, "stores", n));
        }
        return ok(obj("times", times, "prices", prices));
    }

    Object playPrice(Req r) {
        Content c = content(r.get("id"), "1");
        Slot s = slot(c, r.get("time"));
        List<JsonObject> l = new ArrayList<>();
        for (Price p : c.prices)
            l.add(obj("id", p.id, "price", p.price, "text", p.text, "stores", remaining(c, s.id, p)));
        return ok(l);
    }

    Order prepayPlay(User u, Content c, String time, String priceId, int count) {
        Slot s = slot(c, time);
        Price p = null;
        for (Price x : c.prices)
            if (x.id.equals(priceId))
                p = x;
        if (p == null)
            throw fail("请选择票价");
        if (count < 1 || count > 4)
            throw fail("购买数量应为1到4张");
        if (count > remaining(c, s.id, p))
            throw fail("该票价当前余票不足");
        Order o = newOrder(u, "1", c);
        o.slot = s.id;
        o.priceId = p.id;
        o.ptext = p.text;
        o.count = count;
        o.unit = p.price;
        o.price = o.unit * count;
        o.ship = c.ship;
        o.place = c.addressName;
        o.vaddr = c.addr;
        o.vtel = c.tel;
        o.when = s.at;
        o.info = s.at.format(CN) + " " + week(s.at.toLocalDate()) + " " + s.at.format(HM) + "  " + p.text + " × " + count;
        return o;
    }

    Object craftInfo(Req r) {
        Content c = content(r.get("id"), "2");
        return ok(obj("price", c.price, "type", c.types));
    }

    Order prepayCraft(User u, Content c, String type, int count) {
        Data.HType t = null;
        for (Data.HType x : c.types)
            if (x.id.equals(type))
                t = x;
        if (t == null)
            throw fail("请选择类型");
        if (count < 1 || count > 4)
            throw fail("购买数量应为1到4件");
        Order o = newOrder(u, "2", c);
        o.typeText = t.text;
        o.count = count;
        o.unit = c.price;
        o.price = o.unit * count;
        o.ship = c.ship;
        o.place = c.addressName;
        o.info = t.text + " × " + count;
        return o;
    }

    // ---------------------------------------------------------------- prepays, coupons, payment

    Order own(User u, String id, String kind) {
        Order o = orders.get(id);
        if (o == null || !o.uid.equals(u.id) || kind != null && !kind.equals(o.kind))
            throw fail("订单不存在");
        return o;
    }

    static int payable(Order o) {
        return Math.max(0, o.price - o.discount);
    }

    List<Coupon> coupons(User u, Order o) {
        List<Coupon> l = new ArrayList<>();
        int t0 = 0, t1 = 0;
        for (String k : o.tickets) {
            Coupon c = null;
            for (Coupon x : usable(u))
                if (k.equals(x.type + "_" + x.id))
                    c = x;
            if (c == null)
                throw fail("优惠券不可用");
            if (c.type == 0 ? ++t0 > 1 : ++t1 > o.count)
                throw fail(c.type == 0 ? "每单限用一张优惠券" : "最多使用" + o.count + "张兑换券");
            l.add(c);
        }
        return l;
    }

    JsonObject prepay(Order o) {
        User u = userById(o.uid);
        List<JsonObject> tickets = new ArrayList<>();
        for (Coupon c : usable(u))
            tickets.add(ticket(c));
        List<String> names = new ArrayList<>();
        for (String s : o.seats)
            names.add(seatName(s));
        return obj("id", o.id, "paytime", o.paytime, "img", o.img, "paytype", o.paytype, "title", o.title, "place", o.place, "cinemaname", o.place,
                "price", yuan(o.price), "payprice", yuan(payable(o)), "info", o.info, "tel", o.tel != null ? o.tel : u.mobile, "seat", names,
                "count", o.count, "timeout", left(o), "usepoint", u.account + u.score >= payable(o) ? 1 : 0, "ticket", tickets,
                "saveMoney", yuan(o.discount), "shipprice", yuan(o.ship), "type", o.typeText);
    }

    Object updatePrepay(Req r, String kind) {
        User u = user(r);
        Order o = own(u, r.get("id"), kind);
        if (o.done)
            throw fail("订单已支付");
        if (left(o) == 0)
            throw fail("订单已超时，请重新下单");
        List<String> old = o.tickets;
        o.tickets = split(r.get("ticket"));
        int disc = 0;
        try {
            for (Coupon c : coupons(u, o))
                disc += c.type == 0 ? c.value : o.unit;
        } catch (Fail f) {
            o.tickets = old;
            throw f;
        }
        o.discount = Math.min(disc, o.price);
        return ok(prepay(o));
    }

    Object pay(String name, Req r) {
        User u = user(r);
        String method = name.substring(3).replaceAll("_.*", "");
        Order o = own(u, r.get("id"), name.endsWith("_play") ? "1" : name.endsWith("_handicraft") ? "2" : "0");
        if (o.done)
            throw fail("订单已支付");
        if (left(o) == 0)
            throw fail("订单已超时，请重新下单");
        if ("0".equals(o.kind)) {
            if (r.get("tel").trim().isEmpty())
                throw fail("请填写电话号码");
            o.tel = r.get("tel").trim();
        } else if ("1".equals(o.kind)) {
            int mode = num(r.get("sendmode"), -1);
            if (mode == 0)
                o.addr = address(u, r.get("addr"));
            else if (mode == 1 || mode == 2) {
                if (r.get("tel").trim().isEmpty() || mode == 1 && r.get("name").trim().isEmpty())
                    throw fail("请填写姓名和电话");
                o.tel = r.get("tel").trim();
                o.name = r.get("name").trim();
            } else
                throw fail("请选择取票方式");
            o.sendmode = mode;
        } else
            o.addr = address(u, r.get("addr"));
        coupons(u, o);
        if (method.equals("wx"))
            return ok("wx" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + o.id);
        if (method.equals("zfb"))
            return ok("out_trade_no=\"" + o.no + "\"&subject=\"" + o.title + "\"&total_fee=\"" + yuan(payable(o)) + "\"&seller_id=\"wenkor\"");
        return ok(payWk(u, o));
    }

    String address(User u, String id) {
        for (Address a : u.addrs)
            if (a.id.equals(id))
                return a.name + " " + a.tel + " " + a.area + a.addr;
        throw fail("请选择收货地址");
    }

    /** Pays from the balance first, then points (1 point = 1 cent); makes the ticket code. */
    String payWk(User u, Order o) {
        List<Coupon> used = coupons(u, o);
        int total = payable(o);
        if (u.account + u.score < total)
            throw fail("余额不足，请选择其他支付方式");
        int a = Math.min(u.account, total), s = total - a;
        u.account -= a;
        u.score -= s;
        if (a > 0)
            u.accountLog.add(entry("购票支付", -a));
        if (s > 0)
            u.scoreLog.add(entry("积分抵扣", -s));
        for (Coupon c : used)
            c.used = true;
        o.done = true;
        o.paid = total;
        o.paytype = "余额支付";
        o.paytime = LocalDateTime.now().format(DT);
        if ("0".equals(o.kind) || "1".equals(o.kind) && o.sendmode != 0)
            o.isvcode = String.format("%08d", rnd.nextInt(100000000));
        if ("0".equals(o.kind)) {
            u.stub += o.count;
            u.stubLog.add(entry("购票获得", o.count));
        }
        note(u, "支付成功：" + o.title + "，订单号 " + o.no + (o.isvcode.isEmpty() ? "" : "，取票码 " + o.isvcode));
        return o.no;
    }

    // ---------------------------------------------------------------- discovery

    String uname(Find f) {
        return f.uid == null ? f.uname : userById(f.uid).name;
    }

    String uicon(Find f) {
        return f.uid == null ? f.uicon : userById(f.uid).img;
    }

    int commentCount(String on) {
        int n = 0;
        for (Comment c : d.comments)
            if (c.on.equals(on))
                n++;
        return n;
    }

    Object findList(Req r) {
        User u = userOrNull(r);
        String tag = r.get("tag");
        List<Find> l = new ArrayList<>();
        for (Find f : d.finds)
            if (!tag.equals("1") || f.commend)
                l.add(f);
        l.sort(Comparator.comparing((Find f) -> f.at).reversed());
        List<JsonObject> items = new ArrayList<>();
        for (Find f : l)
            items.add(obj("id", f.id, "title", f.title, "desc", f.desc, "img", abs(r, f.img), "uname", uname(f), "uicon", abs(r, uicon(f)),
                    "like", f.like, "msg", commentCount("f" + f.id), "isLike", u != null && f.likedBy.contains(u.id) ? 1 : 0));
        int p = num(r.get("page"), 0);
        if (!tag.equals("1"))
            return page(items, p, false, 4);
        // the 精选 feed (CommendFragment) counts its pages from 1
        JsonObject j = page(items, Math.max(p, 1) - 1, false, 2);
        if (j.get("status").getAsInt() != 0)
            j.addProperty("status", Math.max(p, 1) + 1);
        return j;
    }

    Object like(Req r) {
        User u = user(r);
        Find f = find(r.get("id"));
        if (!f.likedBy.add(u.id))
            throw fail("您已经赞过了");
        f.like++;
        return env(0, "点赞成功", null);
    }

    Object findInfo(Req r) {
        User u = userOrNull(r);
        Find f = find(r.get("id"));
        return ok(obj("title", f.title, "date", f.at.format(DAY), "desc", f.desc, "uname", uname(f), "uicon", abs(r, uicon(f)),
                "img", abs(r, f.img), "isLike", u != null && f.likedBy.contains(u.id) ? 1 : 0));
    }

    Object findXml(Req r) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><items>");
        for (Data.Section s : find(r.get("id")).sections) {
            x.append("<item id=\"").append(esc(s.id)).append("\"><title>").append(esc(s.title)).append("</title><view>");
            for (List<String> v : s.view)
                x.append("<item type=\"").append(esc(v.get(0))).append("\">").append(esc(v.get(1))).append("</item>");
            x.append("</view><goods>");
            for (String g : s.goods) {
                Content c = content(g);
                x.append("<item id=\"").append(c.id).append("\" type=\"").append(c.type).append("\" img=\"").append(esc(c.img))
                        .append("\" price=\"").append(c.price).append("\"><title>").append(esc(c.name)).append("</title><desc>")
                        .append(esc(c.desc)).append("</desc></item>");
            }
            x.append("</goods></item>");
        }
        return new Raw("text/xml; charset=utf-8", x.append("</items>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The CMS banner list [{id,type,imageUrl}] of the discovery tab. */
    Object banners(Req r) {
        JsonArray a = new JsonArray();
        for (Data.Banner b : d.banners)
            a.add(obj("id", b.type.equals("link") ? abs(r, b.id) : b.id, "type", b.type, "imageUrl", abs(r, b.img)));
        return a;
    }
}
