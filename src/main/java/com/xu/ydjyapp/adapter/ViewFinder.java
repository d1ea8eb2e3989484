package com.xu.ydjyapp.adapter;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {

    /**
     * Caches child lookups in the parent's tag, so the parent's tag must not be used for anything
     * else or the cast fails.
     */
    public static <T extends View> T findCachedView(View parent, int viewId) {
        // Retrieve the cached views from the parent's tag, creating it if necessary
        SparseArray<View> cachedViews = (SparseArray<View>) parent.getTag();
        if (cachedViews == null) {
            cachedViews = new SparseArray<View>();
            parent.setTag(cachedViews);
        }

        // Retrieve the target view from cache, searching and caching it if necessary
        View view = cachedViews.get(viewId);
        if (view == null) {
            view = parent.findViewById(viewId);
            // A missing ID caches null, so it is searched again on each call.
            cachedViews.put(viewId, view);
        }

        return (T) view;
    }
}
