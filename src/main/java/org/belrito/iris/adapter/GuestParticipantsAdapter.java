/*
 * Shows room participants, each row with an avatar, a name and accept and reject icons. Rows are
 * built by createParticipantHolder and filled by bindParticipant. bindParticipant takes the name
 * from the participant's first and last names or, failing that, from a contacts lookup by nick.
 * Both icons share one click listener and carry the bound MUCInfo as their tag, so the listener
 * can tell the participant from the tag and the action from the view.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.List;

import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.Utils;

public class GuestParticipantsAdapter extends RecyclerView.Adapter<GuestParticipantsAdapter.ParticipantViewHolder> {

    private Context context;

    private List<MUCInfo> participants;

    private View.OnClickListener itemClickListener;

    private final AvatarImageLoader avatarLoader;

    public GuestParticipantsAdapter(Context context, List<MUCInfo> data) {

        this.context = context;
        this.participants = data;
        avatarLoader = new AvatarImageLoader(context);
    }

    /**
     * Each holder copies this listener into its icons when it is built, so this must be called
     * before rows are created; holders created earlier keep the previous listener.
     */
    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createParticipantHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder,
            int position) {

        bindParticipant(holder, position);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public class ParticipantViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoView;
        private TextView nameView;
        private ImageView acceptView;
        private ImageView rejectView;

        public ParticipantViewHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView.findViewById(R.id.userPhoto);
            nameView = (TextView) itemView.findViewById(R.id.full_name);
            acceptView = (ImageView) itemView.findViewById(R.id.accept);
            rejectView = (ImageView) itemView.findViewById(R.id.reject);

            acceptView.setImageDrawable(Utils.getTintedDrawable(R.drawable.room_accept,
                    R.color.SymbolicGreen));
            rejectView.setImageDrawable(Utils.getTintedDrawable(R.drawable.room_decline,
                    R.color.SymbolicRed));

            acceptView.setOnClickListener(itemClickListener);
            rejectView.setOnClickListener(itemClickListener);
        }
    }

    public ParticipantViewHolder createParticipantHolder(ViewGroup viewGroup, int viewType) {

        switch (viewType) {
            case 1:
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.guest_participants_list_item, viewGroup, false);

                return new ParticipantViewHolder(v);
        }

        // Should never come here
        return null;
    }

    public void bindParticipant(ParticipantViewHolder holder, int position) {

        MUCInfo muc = participants.get(position);

        // Null entries are skipped, so such a row keeps whatever the holder last showed.
        if (muc != null) {

            String name = Utils.joinNameParts(muc.getFirstName(), muc.getLastName());

            ContactRecord contactRec = null;

            String initialsAlternate = null;

            // Without a name, look the participant up in the contacts (except for type 2 entries)
            if (TextUtils.isEmpty(name) && muc.getMucInfoType().intValue() != 2) {

                // The participant nick is used as the IMP id for the lookup; a hit supplies both
                // the display name and the stored name used for initials.
                contactRec = ContactsManager.getInstance().findContactByImpId(muc.getParticipantNick());

                if (contactRec != null) {
                    name = contactRec.getDisplayName();
                    initialsAlternate = Utils.getStoredContactName(contactRec);
                }
            }

            // Initials fall back to the participant's own first and last names when no contact was
            // found or the contact's stored name is empty.
            if (TextUtils.isEmpty(initialsAlternate)) {

                initialsAlternate =
                        Utils.getInitialsForNames(muc.getFirstName(), muc.getLastName());
            }

            // The contact's IMP id is passed only when a contact was found; otherwise null is
            // passed along with the initials text.
            avatarLoader.loadForText(((contactRec != null) ? contactRec.getImpId() : null),
                    holder.photoView, initialsAlternate, 2);

            holder.nameView.setText(name);

            // Tags are set on every bind so a recycled row never reports the participant it showed
            // before.
            holder.acceptView.setTag(muc);
            holder.rejectView.setTag(muc);
        }
    }
}
