// Part of the stand-in for the app's HTTP server (the real one can't be had): the participants' trades
// (trade/*: results per period, counterparties) and entrusts and packages (commission/*).
// Data: data/trades.json (categories for the variety combobox; kinds: letter Y|M|D, category, name, quantity
// range and base price of each subvariety; yearsBack; sellers and buyers {id, name, always: deals in every
// subvariety, packages: a sales company that packages its users}; packageUsers: member names; entrusts
// {id, accountid, accountName, counterparty: company id, counterpartyRole 6|9, departName, begDT, endDT, relation,
// relationtype, quantity, price}).
// At load time the trades are generated relative to today, deterministically (seeded by ids, not by the
// date): subvarieties "L yyyy MM dd NN TT" (Y: the annual bilateral contract per month, M: categories
// 01-03 per month, D: 04 per day) from January yearsBack years ago through today (M: next month, Y: the
// year's end), their deals between sellers and buyers, and each party's bid (declared quantity and
// price); packages per month and per day of the packaging sales companies, and their members.
// trades() and bids() are read by other route classes (trade/statistics).
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class TradeRoutes {

    private static JSONObject data;
    private static List<JSONObject> deals;      // {subvarietyID, subvarietyName, sellId, sellName, buyId, buyName, quantity, price}
    private static List<JSONObject> bids;       // {subvarietyID, subvarietyName, companyId, side buy|sell, quantity, price}
    private static Map<String, List<JSONObject>> dealsOf; // subvarietyID -> its deals
    private static List<JSONObject> packages;
    private static Map<String, List<JSONObject>> members; // packageid -> members

    private TradeRoutes() { }

    public static void register() {
        load();
        StubServer.route("trade/tpye/combobox", req -> list(data.getJSONArray("categories")));
        StubServer.route("trade/buy/date", req -> results(req, "buy", true));
        StubServer.route("trade/sell/date", req -> results(req, "sell", true));
        StubServer.route("trade/buy", req -> results(req, "buy", false));
        StubServer.route("trade/sell", req -> results(req, "sell", false));
        StubServer.route("trade/detail", TradeRoutes::detail);
        StubServer.route("commission/find", req -> entrusts(req, "6", accountOf(req)));
        StubServer.route("commission/find2", req -> entrusts(req, "9", accountOf(req)));
        StubServer.route("commission/find3", req -> entrusts(req, "6", null));
        StubServer.route("commission/find4", req -> entrusts(req, "9", null));
        StubServer.route("commission/find/page", TradeRoutes::packages);
        StubServer.route("commission/find/deal", TradeRoutes::packageMembers);
    }

    /** Every deal: {subvarietyID, subvarietyName, sellId, sellName, buyId, buyName, quantity (万kWh), price}. */
    public static List<JSONObject> trades() {
        load();
        return deals;
    }

    /** Every bid (declaration): {subvarietyID, subvarietyName, companyId, side "buy"|"sell", quantity, price}. */
    public static List<JSONObject> bids() {
        load();
        return bids;
    }

    private static synchronized void load() {
        if (deals != null) {
            return;
        }
        data = Data.object("trades.json");
        deals = new ArrayList<>();
        bids = new ArrayList<>();
        dealsOf = new HashMap<>();
        packages = new ArrayList<>();
        members = new HashMap<>();
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int first = year - data.getIntValue("yearsBack");
        JSONArray kinds = data.getJSONArray("kinds");
        for (int k = 0; k < kinds.size(); k++) {
            JSONObject kind = kinds.getJSONObject(k);
            String letter = kind.getString("letter");
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(first, Calendar.JANUARY, 1);
            Calendar last = (Calendar) today.clone();
            if (letter.equals("Y")) {
                last.set(year, Calendar.DECEMBER, 31);
            } else if (letter.equals("M")) {
                last.add(Calendar.MONTH, 1);
            }
            while (!day.after(last)) {
                String ym = String.format("%04d%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
                String dd = letter.equals("D") ? String.format("%02d", day.get(Calendar.DAY_OF_MONTH)) : "00";
                String id = letter + ym + dd + "01" + kind.getString("category");
                String name = kind.getString("name");
                if (letter.equals("Y")) {
                    name = ym.substring(4) + "月" + name;
                } else if (letter.equals("D")) {
                    name = String.format("%s年%s月%s日%s", ym.substring(0, 4), ym.substring(4), dd, name);
                }
                addDeals(id, name, kind);
                day.add(letter.equals("D") ? Calendar.DAY_OF_MONTH : Calendar.MONTH, 1);
            }
        }
        JSONArray sellers = data.getJSONArray("sellers");
        for (int s = 0; s < sellers.size(); s++) {
            if (sellers.getJSONObject(s).getBooleanValue("packages")) {
                addPackages(sellers.getJSONObject(s), first, today);
            }
        }
    }

    private static Random random(String... keys) {
        return new Random(String.join("|", keys).hashCode());
    }

    // the deals of one subvariety: the "always" sellers and half the others each sell to some buyers; an
    // "always" buyer without a deal buys from the first seller; then every party's bid
    private static void addDeals(String id, String name, JSONObject kind) {
        JSONArray sellers = data.getJSONArray("sellers");
        JSONArray buyers = data.getJSONArray("buyers");
        List<JSONObject> made = new ArrayList<>();
        for (int s = 0; s < sellers.size(); s++) {
            JSONObject seller = sellers.getJSONObject(s);
            Random r = random(id, seller.getString("id"));
            if (!seller.getBooleanValue("always") && r.nextBoolean()) {
                continue;
            }
            int pick = r.nextInt(buyers.size());
            for (int b = 0; b < buyers.size(); b++) {
                if (b == pick || random(id, seller.getString("id"), buyers.getJSONObject(b).getString("id")).nextInt(3) == 0) {
                    made.add(deal(id, name, kind, seller, buyers.getJSONObject(b)));
                }
            }
        }
        for (int b = 0; b < buyers.size(); b++) {
            JSONObject buyer = buyers.getJSONObject(b);
            boolean has = false;
            for (JSONObject d : made) {
                has |= d.getString("buyId").equals(buyer.getString("id"));
            }
            if (buyer.getBooleanValue("always") && !has) {
                made.add(deal(id, name, kind, sellers.getJSONObject(0), buyer));
            }
        }
        deals.addAll(made);
        dealsOf.put(id, made);
        Map<String, long[]> sums = new LinkedHashMap<>(); // side|company -> {cents, price x cents}
        for (JSONObject d : made) {
            for (String side : new String[]{"sell", "buy"}) {
                long[] sum = sums.computeIfAbsent(side + "|" + d.getString(side + "Id"), x -> new long[2]);
                long cents = Math.round(d.getDoubleValue("quantity") * 100);
                sum[0] += cents;
                sum[1] += Math.round(d.getDoubleValue("price") * 10000) * cents;
            }
        }
        for (Map.Entry<String, long[]> e : sums.entrySet()) {
            String[] sc = e.getKey().split("\\|");
            Random r = random(id, e.getKey());
            double dealt = e.getValue()[0] / 100.0;
            double avg = e.getValue()[1] / (double) e.getValue()[0] / 10000;
            JSONObject bid = new JSONObject(true);
            bid.put("subvarietyID", id);
            bid.put("subvarietyName", name);
            bid.put("companyId", sc[1]);
            bid.put("side", sc[0]);
            bid.put("quantity", round(dealt / (0.7 + 0.3 * r.nextDouble()), 2));
            bid.put("price", round(avg + (sc[0].equals("sell") ? -0.01 : 0.01) * r.nextDouble(), 4));
            bids.add(bid);
        }
    }

    private static JSONObject deal(String id, String name, JSONObject kind, JSONObject seller, JSONObject buyer) {
        Random r = random(id, seller.getString("id"), buyer.getString("id"), "deal");
        JSONObject d = new JSONObject(true);
        d.put("subvarietyID", id);
        d.put("subvarietyName", name);
        d.put("sellId", seller.getString("id"));
        d.put("sellName", seller.getString("name"));
        d.put("buyId", buyer.getString("id"));
        d.put("buyName", buyer.getString("name"));
        double min = kind.getDoubleValue("min");
        d.put("quantity", round(min + (kind.getDoubleValue("max") - min) * r.nextDouble(), 2));
        d.put("price", round(kind.getDoubleValue("price") + 0.04 * (r.nextDouble() - 0.5), 4));
        return d;
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    // a sales company's packages: two or three "pk" packages and one fixed package (no detail) a month,
    // one or two "pk" packages a day; members share each package's quantity
    private static void addPackages(JSONObject company, int firstYear, Calendar today) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(firstYear, Calendar.JANUARY, 1);
        String[] numbers = {"一", "二", "三"};
        while (!day.after(today)) {
            int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH) + 1, d = day.get(Calendar.DAY_OF_MONTH);
            String month = String.format("%04d%02d", y, m);
            String date = month + String.format("%02d", d);
            if (d == 1) {
                Random r = random(company.getString("id"), month);
                int n = 2 + r.nextInt(2);
                for (int i = 1; i <= n; i++) {
                    addPackage(company, "pk" + month + "0" + i, String.format("%d年%d月打包%s", y, m, numbers[i - 1]),
                            month, 1000, 4000, String.format("%04d-%02d-20", y, m), String.format("%04d-%02d-22", y, m));
                }
                addPackage(company, "gd" + month + "09", String.format("%d年%d月固定套餐", y, m),
                        month, 500, 1500, String.format("%04d-%02d-20", y, m), String.format("%04d-%02d-22", y, m));
            }
            int n = 1 + random(company.getString("id"), date).nextInt(2);
            String dash = String.format("%04d-%02d-%02d", y, m, d);
            for (int i = 1; i <= n; i++) {
                addPackage(company, "pk" + date + "0" + i, String.format("%d年%d月%d日打包%s", y, m, d, numbers[i - 1]),
                        date, 20, 120, dash, dash);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static void addPackage(JSONObject company, String packageId, String name, String period,
                                   int min, int max, String endDT, String approveDT) {
        Random r = random(company.getString("id"), packageId);
        JSONArray users = data.getJSONArray("packageUsers");
        int count = 2 + r.nextInt(3);
        int start = r.nextInt(users.size());
        long[] weights = new long[count];
        long weightSum = 0;
        for (int i = 0; i < count; i++) {
            weights[i] = 1 + r.nextInt(9);
            weightSum += weights[i];
        }
        long total = Math.round((min + (max - min) * r.nextDouble()) * 100); // cents of 万kWh
        List<JSONObject> list = new ArrayList<>();
        long rest = total;
        for (int i = 0; i < count; i++) {
            long cents = i == count - 1 ? rest : total * weights[i] / weightSum;
            rest -= cents;
            JSONObject member = new JSONObject(true);
            member.put("usercompanyname", users.getString((start + i) % users.size()));
            member.put("prequantity", String.format("%.2f", cents * (0.9 + 0.2 * r.nextDouble()) / 100));
            member.put("finalquantity", String.format("%.2f", cents / 100.0));
            list.add(member);
        }
        members.put(packageId, list);
        JSONObject p = new JSONObject(true);
        p.put("packageid", packageId);
        p.put("packagename", name);
        p.put("companyid", company.getString("id"));
        p.put("powername", company.getString("name"));
        p.put("period", period);
        p.put("dealquantity", String.format("%.2f", total / 100.0));
        p.put("dealprice", String.format("%.4f", 0.22 + 0.03 * r.nextDouble()));
        p.put("endDT", endDT);
        p.put("approveDT", approveDT);
        packages.add(p);
    }

    private static JSONObject list(JSONArray items) {
        JSONObject o = new JSONObject(true);
        o.put("list", items);
        return o;
    }

    // a login name or a company id -> the company id
    private static String company(String loginOrId) {
        JSONObject user = loginOrId == null ? null : AccountRoutes.user(loginOrId);
        return user != null ? user.getString("id") : loginOrId;
    }

    // the party a trade query is about: buyAccountID (buy side) or sellCompanyID, else the session's user
    private static String party(StubServer.Request req, String side) {
        String p = req.param(side.equals("buy") ? "buyAccountID" : "sellCompanyID");
        JSONObject user = AccountRoutes.sessionUser(req);
        return p != null ? company(p) : user == null ? null : user.getString("id");
    }

    // a period key Y2024 / M202405 / D20240505 against an id: the digits compared on the key's length
    private static int compare(String id, String key) {
        String digits = id.substring(1, Math.min(id.length(), key.length()));
        return digits.compareTo(key.substring(1));
    }

    private static boolean inRange(String id, String sdate, String edate) {
        return (sdate == null || id.charAt(0) == sdate.charAt(0) && compare(id, sdate) >= 0)
                && (edate == null || id.charAt(0) == edate.charAt(0) && compare(id, edate) <= 0);
    }

    // the party's results, one row per subvariety it bid in, newest id first;
    // by date range (sdate/edate, type = category) or by period key prefix (subvarietyID)
    private static Object results(StubServer.Request req, String side, boolean byRange) {
        String party = party(req, side);
        String sdate = req.param("sdate"), edate = req.param("edate"), type = req.param("type");
        String key = req.param("subvarietyID");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject bid : bids) {
            String id = bid.getString("subvarietyID");
            if (!bid.getString("side").equals(side) || !bid.getString("companyId").equals(party)) {
                continue;
            }
            if (byRange ? !inRange(id, sdate, edate) || (type != null && !id.endsWith(type))
                    : key == null || !id.startsWith(key)) {
                continue;
            }
            long cents = 0, priced = 0;
            for (JSONObject d : dealsOf.get(id)) {
                if (d.getString(side + "Id").equals(party)) {
                    long c = Math.round(d.getDoubleValue("quantity") * 100);
                    cents += c;
                    priced += Math.round(d.getDoubleValue("price") * 10000) * c;
                }
            }
            String avg = String.format("%.4f", cents == 0 ? 0 : priced / (double) cents / 10000);
            JSONObject row = new JSONObject(true);
            row.put("subvarietyID", id);
            row.put("subvarietyName", bid.getString("subvarietyName"));
            row.put("quantity", String.format("%.2f", bid.getDoubleValue("quantity")));
            row.put("price", String.format("%.4f", bid.getDoubleValue("price")));
            row.put("dealQuantity", String.format("%.2f", cents / 100.0));
            row.put("sellPrice", avg);
            row.put("buyPrice", avg);
            row.put("proportion", String.format("%.1f", cents / bid.getDoubleValue("quantity")));
            rows.add(row);
        }
        rows.sort(Comparator.comparing((JSONObject r) -> r.getString("subvarietyID")).reversed());
        return StubServer.datagrid(rows, req);
    }

    // the party's deals in one subvariety (buyAccountID: as buyer, otherwise sellCompanyID: as seller)
    private static Object detail(StubServer.Request req) {
        String side = req.param("buyAccountID") != null ? "buy" : "sell";
        String party = party(req, side);
        String key = req.param("subvarietyID");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject d : deals) {
            if (key != null && d.getString("subvarietyID").startsWith(key) && d.getString(side + "Id").equals(party)) {
                JSONObject row = new JSONObject(true);
                row.put("subvarietyID", d.getString("subvarietyID"));
                row.put("sellName", d.getString("sellName"));
                row.put("sellPrice", String.format("%.4f", d.getDoubleValue("price")));
                row.put("buyName", d.getString("buyName"));
                row.put("buyPrice", String.format("%.4f", d.getDoubleValue("price")));
                row.put("quantity", String.format("%.2f", d.getDoubleValue("quantity")));
                rows.add(row);
            }
        }
        return StubServer.datagrid(rows, req);
    }

    // commission/find: accountid, else the session's login name
    private static String accountOf(StubServer.Request req) {
        return req.param("accountid") != null ? req.param("accountid") : req.loginName();
    }

    // with an account, its entrusts with a counterparty of that role (6 bureau, 9 sales company);
    // without, the entrusts made to the session user's company; newest first
    private static Object entrusts(StubServer.Request req, String role, String account) {
        JSONObject user = AccountRoutes.sessionUser(req);
        JSONArray all = data.getJSONArray("entrusts");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            JSONObject e = all.getJSONObject(i);
            boolean mine = account != null ? account.equals(e.getString("accountid"))
                    : user != null && user.getString("id").equals(e.getString("counterparty"));
            if (mine && role.equals(e.getString("counterpartyRole"))) {
                JSONObject row = new JSONObject(true);
                row.putAll(e);
                row.put("companyname", e.getString("departName"));
                row.put("data", e.getString("begDT"));
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing((JSONObject r) -> r.getString("begDT")).reversed());
        return StubServer.datagrid(rows, req);
    }

    // packages of a sales company (companyid: login name or id; absent: all), by period digits
    // (sdate/edate yyyy or yyyyMM: month packages, yyyyMMdd: day packages) and packageid
    private static Object packages(StubServer.Request req) {
        String companyId = company(req.param("companyid"));
        String sdate = req.param("sdate"), edate = req.param("edate"), packageId = req.param("packageid");
        int length = sdate != null ? sdate.length() : edate != null ? edate.length() : 0;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : packages) {
            String period = p.getString("period");
            boolean when = length == 0 || (period.length() == (length == 8 ? 8 : 6)
                    && (sdate == null || period.substring(0, sdate.length()).compareTo(sdate) >= 0)
                    && (edate == null || period.substring(0, edate.length()).compareTo(edate) <= 0));
            if (when && (companyId == null || companyId.equals(p.getString("companyid")))
                    && (packageId == null || packageId.equals(p.getString("packageid")))) {
                rows.add(p);
            }
        }
        rows.sort(Comparator.comparing((JSONObject r) -> r.getString("period")).reversed());
        return StubServer.datagrid(rows, req);
    }

    // the members of a package (packageid; companyid: the package's sales company when given)
    private static Object packageMembers(StubServer.Request req) {
        String companyId = company(req.param("companyid"));
        String packageId = req.param("packageid");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : packages) {
            if (p.getString("packageid").equals(packageId)
                    && (companyId == null || companyId.equals(p.getString("companyid")))) {
                rows.addAll(members.get(packageId));
            }
        }
        return StubServer.datagrid(rows, req);
    }
}
