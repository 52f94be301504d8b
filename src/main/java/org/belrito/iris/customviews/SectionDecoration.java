package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a section header above the first row of each run of rows with the same header id, and
 * keeps the header of the top row pinned to the top of the list until the next one pushes it up.
 * A header whose view is bound GONE takes no room.
 */
@SuppressWarnings("unchecked")
public class SectionDecoration extends RecyclerView.ItemDecoration {

    private final RecyclerView.Adapter adapter;
    private final RecyclerView recyclerView;
    private final StickyHeadersAdapter headerAdapter;
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

    SectionDecoration(RecyclerView.Adapter adapter, RecyclerView recyclerView, StickyHeadersAdapter headerAdapter) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.headerAdapter = headerAdapter;
    }

    /**
     * Height of a header view as created, before any row is bound to it.
     */
    public int getHeaderHeight() {
        return measure(headerAdapter.onCreateViewHolder(recyclerView).itemView);
    }

    /**
     * Drops the cached header views, so the next pass creates them again.
     */
    public void reset() {
        headers.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && isSectionStart(position)) {
            outRect.top = height(header(position));
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int pinnedBottom = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            View header = null;
            int top = 0;
            if (i == 0) {
                // The top row's header stays pinned, unless the next section's header reaches it.
                header = header(position);
                if (position + 1 < adapter.getItemCount() && isSectionStart(position + 1)) {
                    top = Math.min(0, child.getBottom() - height(header));
                }
                pinnedBottom = top + height(header);
            } else if (isSectionStart(position)) {
                header = header(position);
                top = child.getTop() - height(header);
                if (top < pinnedBottom) {
                    continue;
                }
            }
            if (header != null && height(header) > 0) {
                canvas.save();
                canvas.translate(parent.getPaddingLeft(), top);
                header.draw(canvas);
                canvas.restore();
            }
        }
    }

    private boolean isSectionStart(int position) {
        return position == 0 || headerAdapter.getHeaderId(position) != headerAdapter.getHeaderId(position - 1);
    }

    private View header(int position) {
        long id = headerAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(id);
        if (holder == null) {
            holder = headerAdapter.onCreateViewHolder(recyclerView);
            headers.put(id, holder);
        }
        headerAdapter.onBindViewHolder(holder, position);
        measure(holder.itemView);
        return holder.itemView;
    }

    private int height(View header) {
        return header.getVisibility() == View.GONE ? 0 : header.getMeasuredHeight();
    }

    private int measure(View view) {
        int width = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
        int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view.getMeasuredHeight();
    }
}
