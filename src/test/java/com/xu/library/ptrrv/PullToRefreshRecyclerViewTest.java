package com.xu.library.ptrrv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xu.ydjyapp.PullToRefreshRecycler.DemoLoadMoreView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshRecyclerViewTest {

    private final List<String> rows = new ArrayList<>();
    private int pagesAsked;

    @Test
    public void asksForNextPageWhenLastRowShowsUntilNoMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PullToRefreshRecyclerView list = new PullToRefreshRecyclerView(activity, null);
        activity.setContentView(list);
        DemoLoadMoreView footer = new DemoLoadMoreView(activity, list.getRecyclerView());
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setLoadMoreFooter(footer);
        list.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                pagesAsked++;
            }
        });
        RecyclerView.Adapter adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        // first page: three rows, all on screen, more expected
        addRows(3);
        list.setAdapter(adapter);
        list.onFinishLoading(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pagesAsked);
        assertEquals(1, list.getRecyclerView().getItemDecorationCount()); // footer shows while more are expected

        // second page arrives and is the last one
        addRows(3);
        adapter.notifyDataSetChanged();
        list.onFinishLoading(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list.getRecyclerView().getLayoutManager().getChildCount());
        assertEquals(1, pagesAsked);
        assertEquals(0, list.getRecyclerView().getItemDecorationCount());
    }

    private void addRows(int n) {
        for (int i = 0; i < n; i++) {
            rows.add("row " + rows.size());
        }
    }
}
