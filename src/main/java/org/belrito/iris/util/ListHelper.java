package org.belrito.iris.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapter.ItemSelectionCallback;

/**
 * Delivers clicks and long clicks on the rows of a RecyclerView to a listener, with the row's
 * adapter position. Rows that an ItemSelectionCallback adapter marks not selectable are skipped.
 */
public class ListHelper {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = selectablePosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = selectablePosition(v);
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(recyclerView, position, v);
        }
    };

    private ListHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (onItemClickListener != null) {
                    view.setOnClickListener(clickListener);
                }
                if (onItemLongClickListener != null) {
                    view.setOnLongClickListener(longClickListener);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ListHelper attach(RecyclerView recyclerView) {
        return new ListHelper(recyclerView);
    }

    public static ListHelper addTo(RecyclerView recyclerView) {
        return attach(recyclerView);
    }

    public static ListHelper attachTo(RecyclerView recyclerView) {
        return attach(recyclerView);
    }

    public ListHelper setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(clickListener);
        }
        return this;
    }

    public ListHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnLongClickListener(longClickListener);
        }
        return this;
    }

    private int selectablePosition(View v) {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
        int position = holder != null ? holder.getAdapterPosition() : RecyclerView.NO_POSITION;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (position != RecyclerView.NO_POSITION && adapter instanceof ItemSelectionCallback
                && !((ItemSelectionCallback) adapter).isSelectable(v, position)) {
            return RecyclerView.NO_POSITION;
        }
        return position;
    }
}
