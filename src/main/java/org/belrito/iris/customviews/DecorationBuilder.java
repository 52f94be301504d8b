package org.belrito.iris.customviews;

import androidx.recyclerview.widget.RecyclerView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;

/**
 * Builds the SectionDecoration that draws a list's section headers.
 */
public class DecorationBuilder {

    private RecyclerView recyclerView;
    private StickyHeadersAdapter headerAdapter;

    /**
     * The rows' adapter, whose positions the header adapter follows. The builder keeps nothing of
     * it: the list lays its headers out again on each change of the rows by itself.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setHeaderAdapter(StickyHeadersAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
    }

    public SectionDecoration build() {
        return new SectionDecoration(recyclerView, headerAdapter);
    }
}
