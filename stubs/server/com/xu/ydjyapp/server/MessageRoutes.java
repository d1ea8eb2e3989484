// Part of the stand-in for the app's HTTP server (the real one can't be had): messages (notices), their
// categories and attachments, and the unread badge counts.
// Data: data/messages.json (categories: dictionary children {key, pid, val}; messages: {id, type, title,
// author, source, hoursAgo, ispublic "1"/"0", company or role it is aimed at when not public, content HTML};
// files: attachments {id, mid (message id), filename "附件：name", content (the file's text)}).
// releaseTime is set at load time to now minus hoursAgo; read marks are kept in memory per login name.
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MessageRoutes {

    private static final long HOUR = 3600 * 1000L;

    private static JSONArray categories;
    private static List<JSONObject> messages;
    private static JSONArray files;
    private static final Map<String, Long> released = new HashMap<>(); // message id -> release time (ms)
    private static final Map<String, Set<String>> readMarks = new HashMap<>(); // login name -> message ids

    private MessageRoutes() { }

    public static void register() {
        JSONObject data = Data.object("messages.json");
        categories = data.getJSONArray("categories");
        files = data.getJSONArray("files");
        messages = new ArrayList<>();
        long now = System.currentTimeMillis() / 60000 * 60000;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray list = data.getJSONArray("messages");
        for (int i = 0; i < list.size(); i++) {
            JSONObject m = list.getJSONObject(i);
            long time = now - m.getIntValue("hoursAgo") * HOUR;
            released.put(m.getString("id"), time);
            m.put("releaseTime", fmt.format(time));
            messages.add(m);
        }
        // newest first
        Collections.sort(messages, Comparator.comparing((JSONObject m) -> released.get(m.getString("id"))).reversed());
        synchronized (readMarks) {
            readMarks.clear();
        }

        StubServer.route("login/msg", req -> list(req, null));
        StubServer.route("post/message/find", req -> {
            JSONObject user = AccountRoutes.sessionUser(req);
            return user == null ? StubServer.datagrid(new ArrayList<>(), req) : list(req, user);
        });
        StubServer.route("dictionary/combobox/msg", req -> publicCategories());
        StubServer.route("dictionary/combobox", MessageRoutes::dictionary);
        StubServer.route("post/message/get", MessageRoutes::get);
        StubServer.route("userFile/find", MessageRoutes::attachments);
        StubServer.route("userFile/download", MessageRoutes::download);
        StubServer.route("post/message/number", MessageRoutes::newPublicCount);
        StubServer.route("pm/user/number", MessageRoutes::unreadCount);
    }

    // public messages, plus those aimed at the user's company or role
    private static boolean visible(JSONObject m, JSONObject user) {
        if ("1".equals(m.getString("ispublic"))) {
            return true;
        }
        return user != null && (user.getString("id").equals(m.getString("company"))
                || user.getString("role").equals(m.getString("role")));
    }

    private static boolean isRead(JSONObject user, String mid) {
        synchronized (readMarks) {
            Set<String> read = readMarks.get(user.getString("loginName"));
            return read != null && read.contains(mid);
        }
    }

    private static JSONObject message(String id) {
        for (JSONObject m : messages) {
            if (m.getString("id").equals(id)) {
                return m;
            }
        }
        return null;
    }

    // login/msg (user null: public only) and post/message/find: filtered by type and keyword (in the title), newest first, paged
    private static Object list(StubServer.Request req, JSONObject user) {
        String type = req.param("type");
        String str = req.param("str");
        boolean publicOnly = user == null || "1".equals(req.param("ispublic"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : messages) {
            if ((publicOnly ? visible(m, null) : visible(m, user))
                    && (type == null || type.equals(m.getString("type")))
                    && (str == null || m.getString("title").contains(str.trim()))) {
                JSONObject row = new JSONObject(true);
                row.put("id", m.getString("id"));
                row.put("title", m.getString("title"));
                row.put("type", m.getString("type"));
                row.put("releaseTime", m.getString("releaseTime"));
                if (user != null) {
                    row.put("read", isRead(user, m.getString("id")) ? "1" : "0");
                }
                rows.add(row);
            }
        }
        return StubServer.datagrid(rows, req);
    }

    private static JSONObject combobox(List<JSONObject> entries) {
        JSONObject r = new JSONObject(true);
        r.put("list", entries);
        return r;
    }

    private static JSONObject entry(JSONObject category) {
        JSONObject e = new JSONObject(true);
        e.put("key", category.getString("key"));
        e.put("val", category.getString("val"));
        return e;
    }

    // the categories that hold public messages
    private static Object publicCategories() {
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            JSONObject c = categories.getJSONObject(i);
            for (JSONObject m : messages) {
                if (visible(m, null) && m.getString("type").equals(c.getString("val"))) {
                    entries.add(entry(c));
                    break;
                }
            }
        }
        return combobox(entries);
    }

    // the dictionary children of pid, for a logged-in user
    private static Object dictionary(StubServer.Request req) {
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < categories.size() && AccountRoutes.sessionUser(req) != null; i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.getString("pid").equals(req.param("pid"))) {
                entries.add(entry(c));
            }
        }
        return combobox(entries);
    }

    // one message the caller may see ({} otherwise); marks it read for the session's user
    private static Object get(StubServer.Request req) {
        JSONObject user = AccountRoutes.sessionUser(req);
        JSONObject m = message(req.param("id"));
        JSONObject r = new JSONObject(true);
        if (m == null || !visible(m, user)) {
            return r;
        }
        for (String k : new String[] {"id", "type", "title", "author", "source", "releaseTime", "content"}) {
            r.put(k, m.getString(k));
        }
        if (user != null) {
            synchronized (readMarks) {
                Set<String> read = readMarks.get(user.getString("loginName"));
                if (read == null) {
                    read = new HashSet<>();
                    readMarks.put(user.getString("loginName"), read);
                }
                read.add(m.getString("id"));
            }
        }
        return r;
    }

    // the attachment, if its message is one the caller may see
    private static JSONObject file(String id, JSONObject user) {
        for (int i = 0; i < files.size(); i++) {
            JSONObject f = files.getJSONObject(i);
            JSONObject m = message(f.getString("mid"));
            if (f.getString("id").equals(id) && m != null && visible(m, user)) {
                return f;
            }
        }
        return null;
    }

    // the attachments {id, filename} of a message
    private static Object attachments(StubServer.Request req) {
        JSONObject user = AccountRoutes.sessionUser(req);
        JSONObject m = message(req.param("id"));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; m != null && visible(m, user) && i < files.size(); i++) {
            JSONObject f = files.getJSONObject(i);
            if (f.getString("mid").equals(m.getString("id"))) {
                JSONObject row = new JSONObject(true);
                row.put("id", f.getString("id"));
                row.put("filename", f.getString("filename"));
                rows.add(row);
            }
        }
        return StubServer.datagrid(rows, req);
    }

    // the attachment's bytes (its text as UTF-8)
    private static Object download(StubServer.Request req) {
        JSONObject f = file(req.param("fileId"), AccountRoutes.sessionUser(req));
        if (f == null) {
            return null;
        }
        String name = f.getString("filename").substring(f.getString("filename").indexOf('：') + 1);
        String type = name.endsWith(".csv") ? "text/csv;charset=UTF-8" : "text/plain;charset=UTF-8";
        return new StubServer.Binary(f.getString("content").getBytes(StandardCharsets.UTF_8), type, name);
    }

    private static JSONObject number(int n) {
        JSONObject r = new JSONObject();
        r.put("number", n);
        return r;
    }

    // public messages released after date (epoch ms); without a date, those of the last three days
    private static Object newPublicCount(StubServer.Request req) {
        String date = req.param("date");
        long now = System.currentTimeMillis();
        long since = date == null || date.isEmpty() ? now - 72 * HOUR : Long.parseLong(date);
        int n = 0;
        for (JSONObject m : messages) {
            long t = released.get(m.getString("id"));
            if (visible(m, null) && t > since && t <= now) {
                n++;
            }
        }
        return number(n);
    }

    // the session user's unread messages (0 without a session)
    private static Object unreadCount(StubServer.Request req) {
        JSONObject user = AccountRoutes.sessionUser(req);
        int n = 0;
        for (JSONObject m : messages) {
            if (user != null && visible(m, user) && !isRead(user, m.getString("id"))) {
                n++;
            }
        }
        return number(n);
    }
}
