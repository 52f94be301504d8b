package org.belrito.iris.customviews;

import androidx.recyclerview.widget.RecyclerView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;

/**
 * Builds the SectionDecoration that draws a list's section headers. The row adapter is the one the
 * header adapter's positions refer to.
 */
public class DecorationBuilder {

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private StickyHeadersAdapter headerAdapter;

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setHeaderAdapter(StickyHeadersAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
    }

    public SectionDecoration build() {
        return new SectionDecoration(adapter, recyclerView, headerAdapter);
    }
}
