// Part of the stand-in for the app's HTTP server (the real one can't be had): the continuous-listing history
// (连续挂牌): trading periods of a month (deal/trade/time/findtime), matches newest first (deal/match/last),
// a variety's statistics (deal/time/sharingplan/statistics) and its n-minute bars (deal/time/sharingplan/find/{n}).
// Data: data/realtime.json, products, each traded in the month monthsAgo before the current one (its variety id
// is "LX" + yyyyMM of that month), with the buy and sell quantities ordered (万kwh), its sessions (day of month,
// start and end time; in the current month a day after today is taken as today) and its matches (session index,
// time of day, qty 万kwh, price 元/kwh). Dates are computed from today when the routes register.
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class RealtimeRoutes {

    private static final class Product {
        String id;
        BigDecimal buyOrdered;
        BigDecimal sellOrdered;
        final List<long[]> sessions = new ArrayList<>(); // {start ms, end ms}, in file order
        final List<Match> matches = new ArrayList<>();   // oldest first
    }

    private static final class Match {
        long time;
        int session;
        BigDecimal qty;
        BigDecimal price;
    }

    private static final List<Product> products = new ArrayList<>();

    private RealtimeRoutes() { }

    public static void register() {
        load(Data.object("realtime.json").getJSONArray("products"), Calendar.getInstance());
        StubServer.route("deal/trade/time/findtime", RealtimeRoutes::periods);
        StubServer.route("deal/match/last", req -> {
            Product p = product(req.param("subvariety_id"));
            List<JSONObject> rows = new ArrayList<>();
            for (int i = p == null ? -1 : p.matches.size() - 1; i >= 0; i--) {
                Match m = p.matches.get(i);
                JSONObject row = new JSONObject(true);
                row.put("match_time", format(m.time, "yyyy-MM-dd HH:mm:ss"));
                row.put("qty", scale(m.qty, 4));
                row.put("price", scale(m.price, 5));
                rows.add(row);
            }
            return StubServer.datagrid(rows, req);
        });
        StubServer.route("deal/time/sharingplan/statistics", RealtimeRoutes::statistics);
        StubServer.route("deal/time/sharingplan/find/", RealtimeRoutes::bars);
    }

    private static synchronized void load(JSONArray data, Calendar today) {
        products.clear();
        for (int i = 0; i < data.size(); i++) {
            JSONObject o = data.getJSONObject(i);
            Calendar month = (Calendar) today.clone();
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, -o.getIntValue("monthsAgo"));
            Product p = new Product();
            p.id = "LX" + format(month.getTimeInMillis(), "yyyyMM");
            p.buyOrdered = o.getBigDecimal("buyOrdered");
            p.sellOrdered = o.getBigDecimal("sellOrdered");
            JSONArray sessions = o.getJSONArray("sessions");
            for (int j = 0; j < sessions.size(); j++) {
                JSONObject s = sessions.getJSONObject(j);
                int day = s.getIntValue("day");
                if (o.getIntValue("monthsAgo") == 0) {
                    day = Math.min(day, today.get(Calendar.DAY_OF_MONTH));
                }
                Calendar d = (Calendar) month.clone();
                d.set(Calendar.DAY_OF_MONTH, day);
                p.sessions.add(new long[] {at(d, s.getString("start")), at(d, s.getString("end"))});
            }
            JSONArray matches = o.getJSONArray("matches");
            for (int j = 0; j < matches.size(); j++) {
                JSONObject mo = matches.getJSONObject(j);
                Match m = new Match();
                m.session = mo.getIntValue("session");
                Calendar d = Calendar.getInstance();
                d.setTimeInMillis(p.sessions.get(m.session)[0]);
                m.time = at(d, mo.getString("time"));
                m.qty = mo.getBigDecimal("qty");
                m.price = mo.getBigDecimal("price");
                p.matches.add(m);
            }
            Collections.sort(p.matches, (a, b) -> Long.compare(a.time, b.time));
            products.add(p);
        }
    }

    // the sessions whose day lies between scon_time and econ_time ("yyyy-MM-dd", compared as text), each as
    // an opening row (con_status "1") and a closing row ("0"), in time order
    private static synchronized Object periods(StubServer.Request req) {
        String from = req.param("scon_time");
        String to = req.param("econ_time");
        List<Object[]> sessions = new ArrayList<>();
        for (Product p : products) {
            for (long[] s : p.sessions) {
                String day = format(s[0], "yyyy-MM-dd");
                if ((from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0)) {
                    sessions.add(new Object[] {p.id, s});
                }
            }
        }
        Collections.sort(sessions, (a, b) -> Long.compare(((long[]) a[1])[0], ((long[]) b[1])[0]));
        List<JSONObject> rows = new ArrayList<>();
        for (Object[] s : sessions) {
            for (int k = 0; k < 2; k++) {
                JSONObject row = new JSONObject(true);
                row.put("subvariety_id", s[0]);
                row.put("con_status", k == 0 ? "1" : "0");
                row.put("con_time", String.valueOf(((long[]) s[1])[k]));
                rows.add(row);
            }
        }
        return StubServer.datagrid(rows, req);
    }

    // matched quantity, its weighted average price, the highest and lowest price, and the unmatched
    // remainders of the buy and sell orders with their share of the ordered quantity (fractions)
    private static synchronized Object statistics(StubServer.Request req) {
        Product p = product(req.param("subvariety_id"));
        List<JSONObject> rows = new ArrayList<>();
        if (p != null) {
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal max = null;
            BigDecimal min = null;
            for (Match m : p.matches) {
                qty = qty.add(m.qty);
                amount = amount.add(m.qty.multiply(m.price));
                max = max == null || m.price.compareTo(max) > 0 ? m.price : max;
                min = min == null || m.price.compareTo(min) < 0 ? m.price : min;
            }
            BigDecimal undealtBuy = p.buyOrdered.subtract(qty);
            BigDecimal undealtSell = p.sellOrdered.subtract(qty);
            JSONObject row = new JSONObject(true);
            row.put("quantity", scale(qty, 4));
            row.put("price", qty.signum() == 0 ? "0" : amount.divide(qty, 5, RoundingMode.HALF_UP).toPlainString());
            row.put("maxprice", max == null ? "0" : scale(max, 5));
            row.put("minprice", min == null ? "0" : scale(min, 5));
            row.put("undealbuyquan", scale(undealtBuy, 4));
            row.put("undealsellquan", scale(undealtSell, 4));
            row.put("undealbuyratio", undealtBuy.divide(p.buyOrdered, 4, RoundingMode.HALF_UP).toPlainString());
            row.put("undealsellratio", undealtSell.divide(p.sellOrdered, 4, RoundingMode.HALF_UP).toPlainString());
            rows.add(row);
        }
        return StubServer.datagrid(rows, req);
    }

    // one bar per non-empty n-minute slot of a session (slots start at session start + k*n minutes):
    // close as price, summed qty as volume, open/close/high/low
    private static synchronized Object bars(StubServer.Request req) {
        long step;
        try {
            step = Long.parseLong(req.path.substring(req.path.lastIndexOf('/') + 1)) * 60000L;
        } catch (NumberFormatException e) {
            return null;
        }
        if (step <= 0) {
            return null;
        }
        Product p = product(req.param("subvariety_id"));
        List<JSONObject> rows = new ArrayList<>();
        JSONObject bar = null;
        BigDecimal volume = BigDecimal.ZERO;
        for (Match m : p == null ? Collections.<Match>emptyList() : p.matches) {
            long start = p.sessions.get(m.session)[0];
            String date = String.valueOf(start + (m.time - start) / step * step);
            if (bar == null || !bar.getString("date").equals(date)) {
                bar = new JSONObject(true);
                bar.put("date", date);
                bar.put("startPrice", scale(m.price, 5));
                bar.put("maxPrice", scale(m.price, 5));
                bar.put("minPrice", scale(m.price, 5));
                volume = BigDecimal.ZERO;
                rows.add(bar);
            }
            volume = volume.add(m.qty);
            bar.put("price", scale(m.price, 5));
            bar.put("volume", scale(volume, 4));
            bar.put("endPrice", scale(m.price, 5));
            if (m.price.compareTo(bar.getBigDecimal("maxPrice")) > 0) {
                bar.put("maxPrice", scale(m.price, 5));
            }
            if (m.price.compareTo(bar.getBigDecimal("minPrice")) < 0) {
                bar.put("minPrice", scale(m.price, 5));
            }
        }
        return StubServer.datagrid(rows, req);
    }

    private static Product product(String id) {
        for (Product p : products) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    // the day's time "HH:mm" or "HH:mm:ss" in ms
    private static long at(Calendar day, String time) {
        String[] f = time.split(":");
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(f[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(f[1]));
        c.set(Calendar.SECOND, f.length > 2 ? Integer.parseInt(f[2]) : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String format(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    private static String scale(BigDecimal v, int digits) {
        return v.setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }
}
