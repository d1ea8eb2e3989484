/*
 * Singleton over named SharedPreferences files that store values as JSON strings parsed with
 * PrefUtils.json. init must run before any read or write, because each of those methods uses the
 * stored context. Files are named by getPrefName, and reads return null when a key is missing or
 * empty. The instance also owns the ProxyFactory that builds interface-based accessors over these
 * methods.
 */
package com.xu.library.data.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class PrefManager {
    private Context context;
    private static volatile PrefManager instance;

    public static PrefManager getInstance() {
        // Double-checked locking on a volatile field, so only one instance is created.
        if (instance == null) {
            synchronized (PrefManager.class) {
                if (instance == null) {
                    instance = new PrefManager();
                }
            }
        }

        return instance;
    }

    private PrefManager() {

    }

    public void init(Context context) {
        // Only the first call takes effect, and it stores the application context; later contexts
        // are ignored.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
    }

    public void put(String prefName, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // value is stored as given; the proxy passes JSON text produced by PrefUtils.json.
        editor.putString(key, value);
        commit(editor);
    }

    public <T> T get(String prefName, String key, Class<T> type) {
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        T obj = null;
        // A missing key is logged through PrefUtils.log, which outputs nothing; a missing key or
        // an empty string gives null.
        if (preferences.contains(key)) {
            String json = preferences.getString(key, "");
            if (!TextUtils.isEmpty(json)) {
                obj = PrefUtils.json.fromJson(json, type);
            }
        } else {
            PrefUtils.log("The specified key:" + key + " is not found");
        }

        return obj;
    }

    public <T> List<T> getList(String prefName, String key, Class<T[]> type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        List<T> result = null;
        if (sharedPreferences.contains(key)) {
            String json = sharedPreferences.getString(key, "");
            if (!TextUtils.isEmpty(json)) {
                // The JSON is parsed as an array type and copied into a new ArrayList; null is
                // returned when the entry is absent or empty.
                T[] array = PrefUtils.json.fromJson(json, type);
                result = new ArrayList<>();
                for (T t : array) {
                    result.add(t);
                }
            }
        } else {
            PrefUtils.log("The specified key:" + key + " is not found");
        }

        return result;
    }

    public void remove(String prefName, String key) {
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Removing a key that is not there writes nothing.
        if (preferences.contains(key)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            commit(editor);
        } else {
            PrefUtils.log("The specified key:" + key + " is not found");
        }
    }

    public void clear(String prefName) {
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        commit(editor);
    }

    public void clear(Class<?> type) {
        clear(getPrefName(type));
    }

    public String getPrefName(Class<?> type) {
        String name = "";
        // The name comes from @PrefName; an interface without it, or with an empty value, uses its
        // simple name, so UserPrefs maps to "UserPrefs".
        if ((type.getAnnotation(PrefName.class)) != null) {
            name = type.getAnnotation(PrefName.class).value();
        }

        if (TextUtils.isEmpty(name)) {
            name = type.getSimpleName();
        }

        return name;
    }

    private ProxyFactory proxyFactory = new ProxyFactory();

    private void commit(SharedPreferences.Editor editor) {
        // Above FROYO the write uses apply, which is asynchronous; otherwise it uses commit, which
        // is synchronous.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public ProxyFactory getProxyFactory() {
        return proxyFactory;
    }

}
