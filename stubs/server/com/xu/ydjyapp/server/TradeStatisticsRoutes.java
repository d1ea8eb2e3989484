// Part of the stand-in for the app's HTTP server (the real one can't be had): the market's results per
// subvariety (trade/statistics: type = period key, matched as a prefix; trade/statistics/date:
// sdate/edate period keys and type = category), over TradeRoutes' deals and bids (no data file of its own).
// A row {type: subvarietyID, typeName, quantity: dealt (sum of the deals), price: their weighted average,
// dealQuantity: declared (sum of the buy bids), dbprice: their weighted average, proportion: 100·dealt/declared};
// here quantity means dealt and dealQuantity declared, the other way round from trade/buy and trade/sell.
// Rows come in ascending id order (the 7-day chart plots them in row order).
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TradeStatisticsRoutes {

    private TradeStatisticsRoutes() { }

    public static void register() {
        StubServer.route("trade/statistics", req -> statistics(req, false));
        StubServer.route("trade/statistics/date", req -> statistics(req, true));
    }

    private static Object statistics(StubServer.Request req, boolean byRange) {
        String key = req.param("type"), sdate = req.param("sdate"), edate = req.param("edate");
        Map<String, JSONObject> rows = new TreeMap<>();
        for (JSONObject d : TradeRoutes.trades()) {
            String id = d.getString("subvarietyID");
            if (byRange ? inRange(id, sdate, edate) && (key == null || id.endsWith(key)) : key != null && id.startsWith(key)) {
                JSONObject row = rows.computeIfAbsent(id, x -> newRow(id, d.getString("subvarietyName")));
                add(row, "q", "p", d);
            }
        }
        for (JSONObject b : TradeRoutes.bids()) {
            JSONObject row = rows.get(b.getString("subvarietyID"));
            if (row != null && b.getString("side").equals("buy")) {
                add(row, "bq", "bp", b);
            }
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject sums : rows.values()) {
            double dealt = sums.getDoubleValue("q"), declared = sums.getDoubleValue("bq");
            JSONObject row = new JSONObject(true);
            row.put("type", sums.getString("type"));
            row.put("typeName", sums.getString("typeName"));
            row.put("quantity", String.format("%.2f", dealt));
            row.put("price", String.format("%.4f", dealt == 0 ? 0 : sums.getDoubleValue("p") / dealt));
            row.put("dealQuantity", String.format("%.2f", declared));
            row.put("dbprice", String.format("%.4f", declared == 0 ? 0 : sums.getDoubleValue("bp") / declared));
            row.put("proportion", String.format("%.1f", declared == 0 ? 0 : 100 * dealt / declared));
            list.add(row);
        }
        return StubServer.datagrid(list, req);
    }

    private static JSONObject newRow(String id, String name) {
        JSONObject row = new JSONObject();
        row.put("type", id);
        row.put("typeName", name);
        return row;
    }

    // sums a quantity and quantity x price
    private static void add(JSONObject row, String q, String p, JSONObject item) {
        row.put(q, row.getDoubleValue(q) + item.getDoubleValue("quantity"));
        row.put(p, row.getDoubleValue(p) + item.getDoubleValue("quantity") * item.getDoubleValue("price"));
    }

    // Y2024 / M202405 / D20240505 keys: same letter, digits compared on the key's length
    private static boolean inRange(String id, String sdate, String edate) {
        return (sdate == null || id.charAt(0) == sdate.charAt(0) && digits(id, sdate).compareTo(sdate.substring(1)) >= 0)
                && (edate == null || id.charAt(0) == edate.charAt(0) && digits(id, edate).compareTo(edate.substring(1)) <= 0);
    }

    private static String digits(String id, String key) {
        return id.substring(1, Math.min(id.length(), key.length()));
    }
}
