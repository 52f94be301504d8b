/*
 * Base holder for chat rows: it looks up the row views shared by every message type once, by id,
 * and exposes them through getters. A second set of getters returns the same views under other
 * names. findViewById gives null for an id missing from a row's layout, so the matching getter
 * returns null for that row. The constructor's position argument is stored as the row's view type,
 * not its adapter position.
 */
package org.belrito.iris.chat.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import org.belrito.iris.util.Utils;

public class ChatViewHolder extends RecyclerView.ViewHolder {

    /**
     * Holds the view type given at creation; getViewType and getDirection both return it.
     */
    private int position;
    private RelativeLayout timeGap;
    private RelativeLayout incomingRoot;
    private ImageView chatProfile;
    private TextView timestamp;
    private TextView timestampGap;
    private View chatItemDivider;
    private TextView senderName;
    private View chatMessageRoot;
    private View balloonRoot;
    private ImageView sendErrorImage;
    private TextView timeView;
    /**
     * Null for rows whose layout has no attachment_layout.
     */
    private ViewGroup attachmentLayout;

    public ChatViewHolder(View view, int position) {
        super(view);
        this.position = position;
        this.incomingRoot = (RelativeLayout) view.findViewById(R.id.incoming_root);
        this.chatProfile = (ImageView) view.findViewById(R.id.chatProfile);
        this.timestamp = (TextView) view.findViewById(R.id.timestamp);
        this.timeGap = (RelativeLayout) view.findViewById(R.id.timeGap);
        this.timestampGap = (TextView) view.findViewById(R.id.timestampgap);
        this.chatItemDivider = view.findViewById(R.id.chatItemDivider);
        this.senderName = (TextView) view.findViewById(R.id.senderName);
        this.chatMessageRoot = view.findViewById(R.id.chatMessageRoot);
        this.balloonRoot = view.findViewById(R.id.baloonRootItem);
        this.sendErrorImage = (ImageView) view.findViewById(R.id.msgSendErrorImg);
        this.timeView = (TextView) view.findViewById(R.id.timeView);
        // Tinted red once here, so binds do not need to tint it again.
        Utils.tintImage(sendErrorImage, R.color.SymbolicRed);
        this.attachmentLayout = (ViewGroup) view.findViewById(R.id.attachment_layout);
    }

    public TextView getTimestampGap() {
        return timestampGap;
    }

    public TextView getTimestamp() {
        return timestamp;
    }

    public View getChatItemDivider() {
        return chatItemDivider;
    }

    public TextView getSenderName() {
        return senderName;
    }

    public View getChatMessageRoot() {
        return chatMessageRoot;
    }

    public ImageView getSendErrorImage() {
        return sendErrorImage;
    }

    public ImageView getChatProfile() {
        return chatProfile;
    }

    /**
     * Returns the constructor's position argument, which is the row's view type.
     */
    public int getViewType() {
        return position;
    }

    public View getBalloonRoot() {
        return balloonRoot;
    }

    public TextView getTimeView() {
        return timeView;
    }

    public RelativeLayout getTimeGap() {
        return timeGap;
    }

    public RelativeLayout getIncomingRoot() {
        return incomingRoot;
    }

    public ViewGroup getAttachmentLayout() {
        return attachmentLayout;
    }

    // The names ChatAdapter binds through; each is the view of the getter named beside it.

    public int getDirection() { // getViewType: 1 incoming, 2 outgoing
        return position;
    }

    public ImageView getAvatar() { // getChatProfile
        return chatProfile;
    }

    public View getDivider() { // getChatItemDivider
        return chatItemDivider;
    }

    public RelativeLayout getDayView() { // getTimeGap
        return timeGap;
    }

    public TextView getDayLabel() { // getTimestampGap
        return timestampGap;
    }

    public TextView getTimeText() { // getTimeView
        return timeView;
    }

    public View getStatusView() { // getTimestamp
        return timestamp;
    }

    public View getBalloon() { // getChatMessageRoot
        return chatMessageRoot;
    }

    public ImageView getRetryButton() { // getSendErrorImage
        return sendErrorImage;
    }

    public View getMessageLayout() { // getBalloonRoot
        return balloonRoot;
    }

    public RelativeLayout getItemLayout() { // getIncomingRoot
        return incomingRoot;
    }
}
