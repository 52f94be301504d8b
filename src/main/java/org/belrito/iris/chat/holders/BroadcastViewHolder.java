/*
 * Holder for broadcast message rows. It finds the broadcast icon and the message text, makes both
 * visible once at construction, and exposes the inherited timestamp view as its delivery label.
 */
package org.belrito.iris.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.bell.btcmobile.R;

public class BroadcastViewHolder extends ChatViewHolder {

    private ImageView broadcastIcon;
    private TextView messageText;

    public BroadcastViewHolder(View itemView, int position) {
        super(itemView, position);
        // Both ids must exist in the row layout, since setVisibility is called on them right away.
        this.broadcastIcon = (ImageView) itemView.findViewById(R.id.chatBroadcast);
        this.broadcastIcon.setVisibility(View.VISIBLE);
        this.messageText = (TextView) itemView.findViewById(R.id.chatMessage);
        this.messageText.setVisibility(View.VISIBLE);
    }

    public TextView getMessageText() {
        return messageText;
    }

    public ImageView getBroadcastIcon() {
        return broadcastIcon;
    }

    public View getDeliveryLabel() { // the row's status line, getTimestamp
        return getTimestamp();
    }
}
