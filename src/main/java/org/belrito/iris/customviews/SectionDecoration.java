package org.belrito.iris.customviews;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration;

/**
 * The sticky section headers of a list, with the height a header takes and a reset that makes the
 * list lay its headers out again.
 */
public class SectionDecoration extends StickyHeadersItemDecoration {

    private final RecyclerView recyclerView;
    private final StickyHeadersAdapter headerAdapter;

    SectionDecoration(RecyclerView recyclerView, StickyHeadersAdapter headerAdapter) {
        super(headerAdapter);
        this.recyclerView = recyclerView;
        this.headerAdapter = headerAdapter;
    }

    /**
     * Height of a header view as created, before any row is bound to it.
     */
    public int getHeaderHeight() {
        View header = headerAdapter.onCreateViewHolder(recyclerView).itemView;
        int width = recyclerView.getWidth();
        header.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return header.getMeasuredHeight();
    }

    public void reset() {
        recyclerView.invalidateItemDecorations();
    }
}
