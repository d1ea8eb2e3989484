// Part of the stand-in for the app's HTTP server (the real one can't be had): the public market statistics,
// first/page/month, first/page/day, first/page/market, first/page/area,
// first/page/sell, first/page/sell/get and first/page/sell/credit.
// Data: data/market.json. "trading" holds the rules the figures are generated from, relative to today and
// deterministically (seeded from the date): monthly types (双边/撮合/挂牌, some only in listed months) exist up to
// next month, 日前 has a row per day up to today and its monthly figure is the sum of those days; "plants"
// (type 121 水电, 122 火电, 123 风电, 124 光伏, capacity in 万kW), "users" (registered users with their area),
// "sellers" (sales companies: deposit, quarterly credit history oldest first, details; web without a scheme
// except where noted) and "creditSort" (rank of each rating, best first).
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class MarketRoutes {

    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String TOTAL = "合计";

    private static JSONObject trading;
    private static JSONObject market;

    private MarketRoutes() { }

    public static void register() {
        market = Data.object("market.json");
        trading = market.getJSONObject("trading");
        StubServer.route("first/page/month", MarketRoutes::month);
        StubServer.route("first/page/day", req -> StubServer.datagrid(days(req.param("sdate"), req.param("edate")), req));
        StubServer.route("first/page/market", req -> plants());
        StubServer.route("first/page/area", req -> areas());
        StubServer.route("first/page/sell", MarketRoutes::sellers);
        StubServer.route("first/page/sell/get", req -> seller(req.param("id")));
        StubServer.route("first/page/sell/credit", MarketRoutes::credit);
    }

    // rows {mouth, types, quantity (万kWh), price (元/kWh)} per month ascending; types 合计 sums the types
    // of each month (price weighted by quantity), "" gives every type, a type name only that type
    private static Object month(StubServer.Request req) {
        String types = req.param("types") == null ? "" : req.param("types");
        YearMonth from = req.param("sdate") == null ? first() : YearMonth.parse(req.param("sdate"), MONTH);
        YearMonth to = req.param("edate") == null ? YearMonth.now().plusMonths(1) : YearMonth.parse(req.param("edate"), MONTH);
        List<JSONObject> rows = new ArrayList<>();
        for (YearMonth m = from.isBefore(first()) ? first() : from; !m.isAfter(to); m = m.plusMonths(1)) {
            List<JSONObject> mix = monthMix(m);
            if (types.equals(TOTAL) && !mix.isEmpty()) {
                double q = 0;
                double amount = 0;
                for (JSONObject r : mix) {
                    q += r.getDoubleValue("quantity");
                    amount += r.getDoubleValue("quantity") * r.getDoubleValue("price");
                }
                rows.add(monthRow(m, TOTAL, q, amount / q));
            }
            for (JSONObject r : mix) {
                if (types.isEmpty() || types.equals(r.getString("types"))) {
                    rows.add(r);
                }
            }
        }
        return StubServer.datagrid(rows, req);
    }

    // one month's rows in the order 双边, 撮合, 挂牌, 日前; monthly types up to next month, 日前 up to today
    private static List<JSONObject> monthMix(YearMonth m) {
        List<JSONObject> mix = new ArrayList<>();
        if (m.isAfter(YearMonth.now().plusMonths(1))) {
            return mix;
        }
        JSONArray monthly = trading.getJSONArray("monthly");
        for (int i = 0; i < monthly.size(); i++) {
            JSONObject t = monthly.getJSONObject(i);
            JSONArray months = t.getJSONArray("months");
            if (months == null || months.contains(m.getMonthValue())) {
                Random r = new Random(Integer.parseInt(m.format(MONTH)) * 31L + i);
                mix.add(monthRow(m, t.getString("types"), t.getDoubleValue("quantity") * vary(r),
                        t.getDoubleValue("price") * wet(m.atDay(1)) * vary(r)));
            }
        }
        double q = 0;
        double amount = 0;
        for (JSONObject d : days(m.atDay(1).format(DAY), m.atEndOfMonth().format(DAY))) {
            q += d.getDoubleValue("quantity");
            amount += d.getDoubleValue("quantity") * d.getDoubleValue("price");
        }
        if (q > 0) {
            mix.add(monthRow(m, trading.getJSONObject("daily").getString("types"), q, amount / q));
        }
        return mix;
    }

    private static JSONObject monthRow(YearMonth m, String types, double quantity, double price) {
        JSONObject row = new JSONObject(true);
        row.put("mouth", m.format(MONTH));
        row.put("types", types);
        row.put("quantity", String.format(Locale.ROOT, "%.2f", quantity));
        row.put("price", String.format(Locale.ROOT, "%.4f", price));
        return row;
    }

    // day-ahead rows {date, quantity, price, yprice (the day before's price), hprice, lprice} ascending,
    // for the days from sdate to edate (yyyyMMdd) that are not after today
    private static List<JSONObject> days(String sdate, String edate) {
        LocalDate since = LocalDate.parse(trading.getString("since"), DAY);
        LocalDate from = sdate == null ? since : LocalDate.parse(sdate, DAY);
        LocalDate to = edate == null || LocalDate.parse(edate, DAY).isAfter(LocalDate.now())
                ? LocalDate.now() : LocalDate.parse(edate, DAY);
        List<JSONObject> rows = new ArrayList<>();
        for (LocalDate d = from.isBefore(since) ? since : from; !d.isAfter(to); d = d.plusDays(1)) {
            double price = dayPrice(d);
            double yprice = dayPrice(d.minusDays(1));
            Random r = new Random(d.toEpochDay() * 7919L + 1);
            JSONObject row = new JSONObject(true);
            row.put("date", d.format(DAY));
            row.put("quantity", String.format(Locale.ROOT, "%.2f", trading.getJSONObject("daily").getDoubleValue("quantity") * vary(r)));
            row.put("price", String.format(Locale.ROOT, "%.4f", price));
            row.put("yprice", String.format(Locale.ROOT, "%.4f", yprice));
            row.put("hprice", String.format(Locale.ROOT, "%.4f", Math.max(price, yprice) * (1.03 + 0.1 * r.nextDouble())));
            row.put("lprice", String.format(Locale.ROOT, "%.4f", Math.min(price, yprice) * (0.97 - 0.1 * r.nextDouble())));
            rows.add(row);
        }
        return rows;
    }

    // the day's average price, rounded as the rows show it
    private static double dayPrice(LocalDate d) {
        Random r = new Random(d.toEpochDay() * 7919L);
        double p = trading.getJSONObject("daily").getDoubleValue("price") * wet(d) * vary(r);
        return Double.parseDouble(String.format(Locale.ROOT, "%.4f", p));
    }

    // a factor around 1 within the data's spread
    private static double vary(Random r) {
        double spread = trading.getDoubleValue("spread");
        return 1 - spread / 2 + spread * r.nextDouble();
    }

    // prices fall in the wet season, when hydro power is plentiful
    private static double wet(LocalDate d) {
        return trading.getJSONArray("wetMonths").contains(d.getMonthValue()) ? trading.getDoubleValue("wetPriceFactor") : 1;
    }

    private static YearMonth first() {
        return YearMonth.from(LocalDate.parse(trading.getString("since"), DAY));
    }

    // per plant type (121..124) the plant count and the installed capacity
    private static Object plants() {
        JSONArray plants = market.getJSONArray("plants");
        List<JSONObject> rows = new ArrayList<>();
        for (String type : new String[]{"121", "122", "123", "124"}) {
            int num = 0;
            double capacity = 0;
            for (int i = 0; i < plants.size(); i++) {
                if (plants.getJSONObject(i).getString("type").equals(type)) {
                    num++;
                    capacity += plants.getJSONObject(i).getDoubleValue("capacity");
                }
            }
            if (num > 0) {
                JSONObject row = new JSONObject(true);
                row.put("id", type);
                row.put("num", String.valueOf(num));
                row.put("capacity", String.format(Locale.ROOT, "%.2f", capacity));
                rows.add(row);
            }
        }
        return rows(rows);
    }

    // registered users per area, in the data's order of areas
    private static Object areas() {
        JSONArray users = market.getJSONArray("users");
        List<JSONObject> rows = new ArrayList<>();
        for (Object area : market.getJSONArray("areas")) {
            int num = 0;
            for (int i = 0; i < users.size(); i++) {
                if (users.getJSONObject(i).getString("area").equals(area)) {
                    num++;
                }
            }
            if (num > 0) {
                JSONObject row = new JSONObject(true);
                row.put("areaname", area);
                row.put("num", String.valueOf(num));
                rows.add(row);
            }
        }
        return rows(rows);
    }

    private static JSONObject rows(List<JSONObject> rows) {
        JSONObject r = new JSONObject(true);
        r.put("total", rows.size());
        r.put("rows", rows);
        return r;
    }

    // sales companies (deposit=1: only those with a deposit), by id or by creditRatingSort (best first
    // for asc, companies without a rating counting as the worst), in the order asked, one page
    private static Object sellers(StubServer.Request req) {
        boolean depositOnly = "1".equals(req.param("deposit"));
        Comparator<JSONObject> by = Comparator.comparing(s -> s.getString("id"));
        if ("creditRatingSort".equals(req.param("sort"))) {
            by = Comparator.<JSONObject>comparingInt(MarketRoutes::creditSort).thenComparing(by);
        }
        if ("desc".equals(req.param("order"))) {
            by = by.reversed();
        }
        List<JSONObject> found = new ArrayList<>();
        JSONArray sellers = market.getJSONArray("sellers");
        for (int i = 0; i < sellers.size(); i++) {
            if (!depositOnly || sellers.getJSONObject(i).getBooleanValue("deposit")) {
                found.add(sellers.getJSONObject(i));
            }
        }
        found.sort(by);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : found) {
            JSONObject row = new JSONObject(true);
            row.put("id", s.getString("id"));
            row.put("name", s.getString("name"));
            row.put("depositValue", s.getBooleanValue("deposit") ? "是" : "否");
            if (rating(s) != null) {
                row.put("creditRating", rating(s));
            }
            row.put("participation", s.getString("participation"));
            rows.add(row);
        }
        return StubServer.datagrid(rows, req);
    }

    // the latest rating of the company's history, or null without one
    private static String rating(JSONObject seller) {
        JSONArray credit = seller.getJSONArray("credit");
        return credit.isEmpty() ? null : credit.getString(credit.size() - 1);
    }

    private static int creditSort(JSONObject seller) {
        String rating = rating(seller);
        return rating == null ? Integer.MAX_VALUE : market.getJSONObject("creditSort").getIntValue(rating);
    }

    private static JSONObject findSeller(String id) {
        JSONArray sellers = market.getJSONArray("sellers");
        for (int i = 0; i < sellers.size(); i++) {
            if (sellers.getJSONObject(i).getString("id").equals(id)) {
                return sellers.getJSONObject(i);
            }
        }
        return null;
    }

    // the company's details (keys it lacks are left out); an unknown id gives no name
    private static Object seller(String id) {
        JSONObject s = findSeller(id);
        JSONObject detail = new JSONObject(true);
        for (String key : new String[]{"id", "name", "addr", "linkman", "phone", "web", "other"}) {
            if (s != null && s.containsKey(key)) {
                detail.put(key, s.getString(key));
            }
        }
        return detail;
    }

    // the quarterly ratings {dates "yyyy年第q", creditRating}, newest first; the newest is for the last
    // finished quarter and equals the company list's creditRating
    private static Object credit(StubServer.Request req) {
        JSONObject s = findSeller(req.param("ssid"));
        JSONArray credit = s == null ? new JSONArray() : s.getJSONArray("credit");
        YearMonth quarter = YearMonth.now().minusMonths(3);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = credit.size() - 1; i >= 0; i--, quarter = quarter.minusMonths(3)) {
            JSONObject row = new JSONObject(true);
            row.put("dates", quarter.getYear() + "年第" + ((quarter.getMonthValue() + 2) / 3));
            row.put("creditRating", credit.getString(i));
            rows.add(row);
        }
        return StubServer.datagrid(rows, req);
    }
}
