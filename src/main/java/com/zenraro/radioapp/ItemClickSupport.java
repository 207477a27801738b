/*
 * Turns item taps and long presses in a RecyclerView into callbacks that carry the adapter
 * position. attachTo finds or creates the single helper stored in the RecyclerView's tag. That
 * helper's attach listener gives each child attached from then on the shared click and long-click
 * handlers. Those handlers map the tapped view back to its ViewHolder and call whichever item
 * listener is set at that moment.
 */
package com.zenraro.radioapp;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenraro.radioapp.Kenya.R;

public class ItemClickSupport {
    /**
     * A child gets listeners only if the matching item listener was already set when it attached,
     * so set the listeners right after attachTo, before items are laid out.
     */
    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }

        // Installs the click listeners on each child view
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (itemClickListener != null) {
                view.setOnClickListener(viewClickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(viewLongClickListener);
            }
        }
    };

    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // NO_POSITION means the holder is being removed or its position is waiting for a
                // layout pass, so the tap is dropped rather than reported with a stale index.
                if (holder.getAdapterPosition()!= RecyclerView.NO_POSITION){
                    itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
                }
            }
        }
    };

    private View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder.getAdapterPosition()!= RecyclerView.NO_POSITION){
                    return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
                }
                // Returning false leaves the long press unconsumed, so the view's normal handling
                // carries on.
                return false;
            }
            return false;
        }
    };

    private final RecyclerView recyclerView;
    private ItemClickSupport.OnItemClickListener itemClickListener;
    private ItemClickSupport.OnItemLongClickListener itemLongClickListener;

    private ItemClickSupport(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
        // The tag lets attachTo return this same instance later instead of registering a second
        // attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport attachTo(RecyclerView recyclerView){
        ItemClickSupport itemClickSupport = (ItemClickSupport)recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null){
            return new ItemClickSupport(recyclerView);
        }
        return itemClickSupport;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener){
        itemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener){
        itemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
