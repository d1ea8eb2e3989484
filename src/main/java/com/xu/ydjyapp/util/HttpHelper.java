package com.xu.ydjyapp.util;

import android.content.Context;

import com.xu.ydjyapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous requests to the server named by R.string.base_url. One client with an in-memory
 * cookie jar serves the whole process, so the session from login/in is sent with every later call.
 * Callbacks run on OkHttp's threads.
 */
public class HttpHelper {

    private static String baseUrl;

    /**
     * The client is built once, when the class loads. A second client would get its own empty
     * cookie jar and carry no session.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(new MemoryCookieJar())
            .build();

    /**
     * path is relative to the base URL and may start with or without "/" (see buildUrl).
     */
    public static void get(Context context, String path, Callback callback) {
        Request request = new Request.Builder().url(buildUrl(context, path)).get().build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * path ends with "?"; the parameters are appended as UTF-8 encoded k=v pairs.
     */
    public static void getWithParams(Context context, String path, Map<String, String> params, Callback callback) {
        // For example, "login/msg?" with pageNumber=1 and pageSize=0 gives
        // "login/msg?pageNumber=1&pageSize=0". Pairs follow the map's iteration order, which a
        // HashMap does not fix.
        StringBuilder sb = new StringBuilder(path);
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // "&" goes only between pairs. An empty map leaves the path unchanged, with its
            // trailing "?".
            if (!first) {
                sb.append("&");
            }
            first = false;
            sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
        }
        get(context, sb.toString(), callback);
    }

    public static void postForm(Context context, String path, Map<String, String> form, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            // A null value is sent as an empty field rather than being dropped.
            body.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(buildUrl(context, path)).post(body.build()).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Joins a relative path to the base URL with exactly one "/" between them. The base URL is read
     * once from the first non-null Context, so a detached fragment (null Context) still works.
     */
    private static String buildUrl(Context context, String path) {
        // The base URL is cached in a static field, so it is read only once per process. It is
        // read through the application context when one exists.
        if (baseUrl == null && context != null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            baseUrl = app.getString(R.string.base_url);
        }
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static String encode(String value) {
        try {
            // A null value is encoded as empty, which sends "k=". URLEncoder turns a space into
            // "+".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Keeps cookies for the life of the process; a cookie that arrives already expired (as on
     * logout) removes the one it replaces.
     */
    static class MemoryCookieJar implements CookieJar {
        /**
         * The list is guarded by the jar's own lock. Both methods are synchronized because OkHttp
         * may call them from several threads.
         */
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
            for (Cookie cookie : newCookies) {
                Iterator<Cookie> it = cookies.iterator();
                while (it.hasNext()) {
                    Cookie old = it.next();
                    // Replacement matches name, domain and path together. A cookie with the same
                    // name on another path stays alongside it.
                    if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                            && old.path().equals(cookie.path())) {
                        it.remove();
                    }
                }
                // Session cookies that have no Max-Age or Expires get a far-future expiresAt from
                // OkHttp, so they pass this check.
                if (cookie.expiresAt() > System.currentTimeMillis()) {
                    cookies.add(cookie);
                }
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            Iterator<Cookie> it = cookies.iterator();
            while (it.hasNext()) {
                Cookie cookie = it.next();
                // Expired cookies are pruned here, during lookup. matches() applies the domain,
                // path and secure rules for the URL.
                if (cookie.expiresAt() <= System.currentTimeMillis()) {
                    it.remove();
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }
    }
}
