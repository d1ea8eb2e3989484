// Part of the stand-in for the app's HTTP server (the real one can't be had): the login screen's
// department tree, login/logout, the session user's info and password change.
// Data: data/departments.json (two-level tree {id, pid, text}; pid "0" = top level) and data/users.json
// (roles: code -> type name as CurrentUser.typeNameToCode maps it; users: login name, login type
// 1 user / 2 organisation (loginName = orgId_userName, phone "机构"), phone, upper-case MD5 password,
// role code, company code id, display name).
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class AccountRoutes {

    private static final String ORG_PHONE = "机构"; // what LoginActivity sends as phone for an organisation login

    private static JSONArray departments;
    private static JSONObject roles;
    private static JSONArray users;

    private AccountRoutes() { }

    public static void register() {
        departments = Data.array("departments.json");
        JSONObject u = Data.object("users.json");
        roles = u.getJSONObject("roles");
        users = u.getJSONArray("users");

        StubServer.route("department/find", AccountRoutes::departments);
        StubServer.route("login/in", AccountRoutes::login);
        StubServer.route("home/info", AccountRoutes::homeInfo);
        StubServer.route("login/out", req -> {
            req.logout();
            return result("success");
        });
        StubServer.route("home/password", AccountRoutes::changePassword);
    }

    /** The user with this login name, or null. */
    static JSONObject user(String loginName) {
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("loginName").equals(loginName)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The session's user, or null when not logged in. */
    static JSONObject sessionUser(StubServer.Request req) {
        String loginName = req.loginName();
        return loginName == null ? null : user(loginName);
    }

    private static JSONObject result(String text) {
        JSONObject r = new JSONObject();
        r.put("result", text);
        return r;
    }

    // the children of pid ("0" or absent: the top level), as a bare array
    private static Object departments(StubServer.Request req) {
        String pid = req.param("pid") == null ? "0" : req.param("pid");
        List<JSONObject> children = new ArrayList<>();
        for (int i = 0; i < departments.size(); i++) {
            JSONObject d = departments.getJSONObject(i);
            if (d.getString("pid").equals(pid)) {
                JSONObject row = new JSONObject(true);
                row.put("id", d.getString("id"));
                row.put("text", d.getString("text"));
                children.add(row);
            }
        }
        return children;
    }

    // username + phone + password (user login), or orgId_userName + "机构" + password (organisation login)
    private static Object login(StubServer.Request req) {
        String phone = req.param("phone");
        JSONObject u = user(req.param("username"));
        String loginType = ORG_PHONE.equals(phone) ? "2" : "1";
        if (u == null || !u.getString("loginType").equals(loginType)
                || !u.getString("password").equals(req.param("password"))) {
            return result("用户名或密码错误！");
        }
        if (!u.getString("phone").equals(phone)) {
            return result("电话号码错误！");
        }
        req.login(u.getString("loginName"));
        return result("success");
    }

    // {name, types (role name), id (company code)} of the session's user
    private static Object homeInfo(StubServer.Request req) {
        JSONObject u = sessionUser(req);
        if (u == null) {
            return result("请先登录！");
        }
        JSONObject info = new JSONObject(true);
        info.put("name", u.getString("name"));
        info.put("types", roles.getString(u.getString("role")));
        info.put("id", u.getString("id"));
        return info;
    }

    // oldpassword/newpassword as upper-case MD5; the new one replaces the stored one in memory
    private static Object changePassword(StubServer.Request req) {
        JSONObject u = sessionUser(req);
        if (u == null) {
            return result("请先登录！");
        }
        if (!u.getString("password").equals(req.param("oldpassword"))) {
            return result("原密码错误！");
        }
        if (req.param("newpassword") == null) {
            return result("请输入新登录密码！");
        }
        u.put("password", req.param("newpassword"));
        return result("ok");
    }
}
