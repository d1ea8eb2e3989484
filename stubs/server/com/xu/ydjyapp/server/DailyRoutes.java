// Part of the stand-in for the app's HTTP server (the real one can't be had): the daily figures of the
// 发电数据 tabs (daily/power/find1..6) and the base path "?" asked by 经济数据 and
// 用电数据--开工率.
// Data: data/daily.json holds, per series, a level {base, season (amplitude over the year), peak (day of the
// year of the seasonal high), noise, scale (decimals)}; the figure of a day is base + season·cos(year angle)
// + noise drawn from a Random seeded with the day and the series name, so every day has one fixed figure.
// Figures exist for the `days` days that end yesterday (counted from the day the server starts); a request
// gets the days of its sdate..edate (at most the last 30) that have figures. 系统 is 水电+火电+风电+光伏,
// 合计 delivered is 系统 − 送南电; coal burnt is 火电 × coalPerPower and coal received is burnt + the day's
// change of the stock (存煤). "?" without dates answers monthly prices (`economic`, the last `months`
// months), with sdate/edate (yyyyMMdd) the daily 开工率 of the `usage` industries as {time, d1..d5}; the
// shape the original pages wanted here is unknown.
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class DailyRoutes {

    private static final String[] KINDS = {"水电", "火电", "风电", "光伏"};
    private static final int MAX_DAYS = 30;

    private static JSONObject data;
    private static LocalDate first;
    private static LocalDate last;

    private DailyRoutes() { }

    public static void register() {
        data = Data.object("daily.json");
        last = LocalDate.now().minusDays(1);
        first = last.minusDays(data.getIntValue("days") - 1);
        StubServer.route("daily/power/find1", req -> grid(req, "daySum", day -> {
            String name = req.param("name");
            return "系统".equals(name) ? system(day) : isOneOf(name, "水电", "火电", "风电", "光伏", "送南电") ? figure(name, day) : null;
        }));
        StubServer.route("daily/power/find2", req -> grid(req, "deliverySum",
                day -> "合计".equals(req.param("name")) ? system(day) - figure("送南电", day) : null));
        StubServer.route("daily/power/find3", req -> grid(req, "waterLevel",
                day -> isOneOf(req.param("name"), "小湾", "糯扎渡") ? figure(req.param("name"), day) : null));
        StubServer.route("daily/power/find4", req -> grid(req, "dayinComeFlow",
                day -> isOneOf(req.param("name"), "梨园", "苗尾") ? figure(req.param("name"), day) : null));
        StubServer.route("daily/power/find5", DailyRoutes::coalStock);
        StubServer.route("daily/power/find6", DailyRoutes::coalBurnt);
        StubServer.route("", DailyRoutes::root);
    }

    private interface Figure {
        Double of(LocalDate day);
    }

    // {ddate, name, <field>} for each day asked that has a figure
    private static Object grid(StubServer.Request req, String field, Figure figure) {
        List<JSONObject> rows = new ArrayList<>();
        for (LocalDate day : days(req)) {
            Double v = figure.of(day);
            if (v != null) {
                JSONObject row = new JSONObject(true);
                row.put("ddate", day.toString());
                row.put("name", req.param("name"));
                row.put(field, text(v, 2));
                rows.add(row);
            }
        }
        return StubServer.datagrid(rows, req);
    }

    // received coal and stock, name 合计
    private static Object coalStock(StubServer.Request req) {
        List<JSONObject> rows = new ArrayList<>();
        for (LocalDate day : "合计".equals(req.param("name")) ? days(req) : new ArrayList<LocalDate>()) {
            JSONObject row = new JSONObject(true);
            row.put("ddate", day.toString());
            row.put("name", "合计");
            row.put("curlnComeCoal", text(burnt(day) + stock(day) - stock(day.minusDays(1)), 0));
            row.put("storageCoal", text(stock(day), 0));
            rows.add(row);
        }
        return StubServer.datagrid(rows, req);
    }

    // burnt coal keyed by id (the date), no name
    private static Object coalBurnt(StubServer.Request req) {
        List<JSONObject> rows = new ArrayList<>();
        for (LocalDate day : days(req)) {
            JSONObject row = new JSONObject(true);
            row.put("id", day.toString());
            row.put("dayCoalSum", text(burnt(day), 0));
            rows.add(row);
        }
        return StubServer.datagrid(rows, req);
    }

    // monthly prices, or with dates the daily 开工率 as d1..d5
    private static Object root(StubServer.Request req) {
        List<JSONObject> rows = new ArrayList<>();
        if (req.param("sdate") == null && req.param("edate") == null) {
            JSONObject economic = data.getJSONObject("economic");
            LocalDate month = LocalDate.now().withDayOfMonth(1).minusMonths(data.getIntValue("months"));
            for (int i = 0; i < data.getIntValue("months"); i++, month = month.plusMonths(1)) {
                JSONObject row = new JSONObject(true);
                row.put("month", month.toString().substring(0, 7));
                for (String name : economic.keySet()) {
                    row.put(name, text(level(economic.getJSONObject(name), name, month), scale(economic, name)));
                }
                rows.add(row);
            }
        } else {
            JSONObject usage = data.getJSONObject("usage");
            for (LocalDate day : days(req)) {
                JSONObject row = new JSONObject(true);
                row.put("time", day.toString());
                int d = 1;
                for (String name : usage.keySet()) {
                    row.put("d" + d++, text(level(usage.getJSONObject(name), name, day), scale(usage, name)));
                }
                rows.add(row);
            }
        }
        return StubServer.datagrid(rows, req);
    }

    // the days of sdate..edate (default: the 30 days to yesterday) that have figures, at most the last 30
    private static List<LocalDate> days(StubServer.Request req) {
        LocalDate end = date(req.param("edate"), last);
        LocalDate start = date(req.param("sdate"), end.minusDays(MAX_DAYS - 1));
        if (start.isBefore(end.minusDays(MAX_DAYS - 1))) {
            start = end.minusDays(MAX_DAYS - 1);
        }
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            if (!day.isBefore(first) && !day.isAfter(last)) {
                days.add(day);
            }
        }
        return days;
    }

    // yyyy-MM-dd (daily/power) or yyyyMMdd ("?"); anything else counts as absent
    private static LocalDate date(String text, LocalDate absent) {
        String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
        if (digits.length() < 8) {
            return absent;
        }
        try {
            return LocalDate.of(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)),
                    Integer.parseInt(digits.substring(6, 8)));
        } catch (RuntimeException e) {
            return absent;
        }
    }

    private static JSONObject series() {
        return data.getJSONObject("series");
    }

    private static boolean isOneOf(String name, String... names) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static double figure(String name, LocalDate day) {
        return round(level(series().getJSONObject(name), name, day), scale(series(), name));
    }

    private static double system(LocalDate day) {
        double sum = 0;
        for (String kind : KINDS) {
            sum += figure(kind, day);
        }
        return sum;
    }

    private static double stock(LocalDate day) {
        return figure("存煤", day);
    }

    private static double burnt(LocalDate day) {
        return round(figure("火电", day) * data.getDoubleValue("coalPerPower"), 0);
    }

    private static double level(JSONObject s, String name, LocalDate day) {
        double angle = 2 * Math.PI * (day.getDayOfYear() - s.getDoubleValue("peak")) / 365.25;
        double noise = new Random(day.toEpochDay() * 31 + name.hashCode()).nextDouble() * 2 - 1;
        return s.getDoubleValue("base") + s.getDoubleValue("season") * Math.cos(angle) + s.getDoubleValue("noise") * noise;
    }

    private static int scale(JSONObject group, String name) {
        return group.getJSONObject(name).getIntValue("scale");
    }

    private static double round(double v, int scale) {
        return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    private static String text(double v, int scale) {
        return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
