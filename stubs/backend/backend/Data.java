package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of the backend replacement (a stand-in for the app's real backend, not that backend):
 * the seed read from data.json by Gson, plus the records made while it runs. Seed dates are day
 * offsets from the day the server starts, so the seed never goes stale.
 */
class Data {
    List<Menu> menu;
    List<Area> areas;
    Map<String, List<String>> layouts;
    List<Content> contents;
    List<Cinema> cinemas;
    List<User> users;
    List<Redeem> redeem;
    List<Find> finds;
    List<Comment> comments;
    List<Banner> banners;
    List<SeedOrder> orders;

    static class Menu { String item; List<String> subitem; }
    static class Area { String id, name; }

    /** A movie (type 0), a show (type 1) or a handicraft (type 2); prices in cents. */
    static class Content {
        String id, type, name, desc, img, tag, info, detail, addressName, addr, tel;
        List<String> menu, tags;
        int price, minutes, ship;
        int[] days;
        boolean isv;
        double lat, lon;
        List<Price> prices;
        List<Slot> times;
        List<HType> types;
    }
    static class Price { String id, text; int price, stores; }
    static class Slot { int day; String time; }
    static class HType { String id, text; }

    static class Cinema {
        String id, name, addr, tel, area;
        double lat, lon;
        Map<String, Hall> halls;
        List<Sched> schedule;
    }
    static class Hall { String name, layout; }
    static class Sched { String movie, hall, type; int price, oprice; List<String> times; }

    static class User {
        String id, mobile, name, pwd, qq, img, model;
        int sexual, wx, account, score, stub;
        List<Integer> sign;
        List<Coupon> coupons;
        List<Address> addrs;
        List<Entry> scoreLog, accountLog, stubLog, notices;
        List<String> favs, likes;
        transient Set<LocalDate> signDays = new HashSet<>();
        transient byte[] avatar;
    }
    static class Coupon {
        String id, name, code;
        int type, value, days;
        List<String> desc;
        boolean used;
        transient LocalDate expire;
    }
    static class Address { String id, name, tel, area, addr; }
    /** A history row (r = reason, v = amount) or a notice (msg). */
    static class Entry {
        int d, v;
        String r, msg;
        transient LocalDateTime at;
    }
    static class Redeem { String code, name; int type, value, days; List<String> desc; }

    static class Find {
        String id, title, desc, img, uname, uicon, uid;
        int d, like;
        boolean commend;
        List<Section> sections;
        transient LocalDateTime at;
        transient Set<String> likedBy = new HashSet<>();
    }
    static class Section { String id, title; List<List<String>> view; List<String> goods; }
    /** on = "c" + content id or "f" + find id; uid for a user, name for a guest. */
    static class Comment {
        String on, uid, name, msg;
        int d;
        transient LocalDateTime at;
    }
    static class Banner { String id, type, img; }
    static class SeedOrder {
        String uid, kind, cinema, movie, time, item, price, type, tel;
        int day, slot, count, sendmode;
        List<String> seats;
        boolean pay;
    }

    /** A prepay; it becomes an order that shows in the user's list, paid or not. */
    static class Order {
        String id, no, kind, uid, item, title, img, info, place, hall, vaddr, vtel, ptext;
        String show, slot, priceId, typeText, tel, name, addr;
        String paytype = "", paytime = "", isvcode = "";
        List<String> seats = new ArrayList<>(), tickets = new ArrayList<>();
        int count, unit, price, discount, ship, paid, sendmode = -1;
        LocalDateTime created, when;
        boolean done;
    }

    static Data load(Path file) throws IOException {
        Data d;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            d = new Gson().fromJson(in, Data.class);
        }
        LocalDateTime now = LocalDateTime.now();
        for (User u : d.users)
            init(u, now);
        for (Find f : d.finds) {
            f.likedBy = new HashSet<>();
            f.at = now.plusDays(f.d);
        }
        for (User u : d.users)
            for (String f : u.likes)
                for (Find x : d.finds)
                    if (x.id.equals(f))
                        x.likedBy.add(u.id);
        for (Comment c : d.comments)
            c.at = now.plusDays(c.d);
        return d;
    }

    static void init(User u, LocalDateTime now) {
        if (u.img == null) u.img = "avatar/" + u.id + ".jpg";
        if (u.sign == null) u.sign = new ArrayList<>();
        if (u.coupons == null) u.coupons = new ArrayList<>();
        if (u.addrs == null) u.addrs = new ArrayList<>();
        if (u.scoreLog == null) u.scoreLog = new ArrayList<>();
        if (u.accountLog == null) u.accountLog = new ArrayList<>();
        if (u.stubLog == null) u.stubLog = new ArrayList<>();
        if (u.notices == null) u.notices = new ArrayList<>();
        if (u.favs == null) u.favs = new ArrayList<>();
        if (u.likes == null) u.likes = new ArrayList<>();
        u.signDays = new HashSet<>();
        for (int s : u.sign)
            u.signDays.add(now.toLocalDate().plusDays(s));
        for (Coupon c : u.coupons)
            c.expire = now.toLocalDate().plusDays(c.days);
        for (List<Entry> l : List.of(u.scoreLog, u.accountLog, u.stubLog, u.notices))
            for (Entry e : l)
                e.at = now.plusDays(e.d);
    }
}
