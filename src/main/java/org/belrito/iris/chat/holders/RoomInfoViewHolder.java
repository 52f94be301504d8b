/*
 * Holder for room event rows. It renders the text that MUCManager builds for a MUCInfo event as
 * HTML in roomInfoView, and exposes the day-separator views.
 */
package org.belrito.iris.chat.holders;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.datamodel.db.MUCInfo;

public class RoomInfoViewHolder extends RecyclerView.ViewHolder {
    private TextView roomInfoView;
    private RelativeLayout timeGap;
    private TextView timestampGap;

    public RoomInfoViewHolder(View view) {
        super(view);
        this.roomInfoView = (TextView) view.findViewById(R.id.roomInfoView);
        this.timeGap = (RelativeLayout) view.findViewById(R.id.timeGap);
        this.timestampGap = (TextView) view.findViewById(R.id.timestampgap);
    }

    public TextView getRoomInfoView() {
        return roomInfoView;
    }

    public void bindRoomInfo(MUCInfo mucMessage) {
        // The flags overload of fromHtml exists from Android N on; compact mode puts a single line
        // break between block elements. Older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			roomInfoView.setText(Html.fromHtml(MUCManager.getInstance().getRoomEventText(mucMessage), Html.FROM_HTML_MODE_COMPACT));
		} else {
			roomInfoView.setText(Html.fromHtml(MUCManager.getInstance().getRoomEventText(mucMessage)));
		}
    }

    public TextView getTimestampGap() {
        return timestampGap;
    }

    public RelativeLayout getTimeGap() {
        return timeGap;
    }

    // The names ChatAdapter binds through.

    public void bind(MUCInfo mucMessage) {
        // Delegates unchanged to bindRoomInfo.
        bindRoomInfo(mucMessage);
    }

    public View getRoomInfoLayout() { // getRoomInfoView
        return roomInfoView;
    }

    public RelativeLayout getDayView() { // getTimeGap
        return timeGap;
    }

    public TextView getDayLabel() { // getTimestampGap
        return timestampGap;
    }
}
