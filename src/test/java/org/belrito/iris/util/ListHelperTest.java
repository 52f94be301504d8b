package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapter.ItemSelectionCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListHelperTest {

    /** Rows whose adapter marks them not selectable (the header) take no clicks. */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelectionCallback {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public boolean isSelectable(View view, int position) {
            return position != 0;
        }
    }

    /** A tap on a row reaches the screen with the row's position. */
    @Test
    public void deliversRowClicksWithTheirPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Rows());
        activity.setContentView(list);
        final List<Integer> clicked = new ArrayList<>();
        ListHelper.attach(list).setOnItemClickListener((recyclerView, position, v) -> clicked.add(position));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();

        assertEquals(1, clicked.size());
        assertEquals(2, (int) clicked.get(0));
    }
}
