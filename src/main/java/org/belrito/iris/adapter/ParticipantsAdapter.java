/*
 * Adapts a list of chat room participants into RecyclerView rows, each showing a display name, an
 * avatar and, for non-guests, a role, location, mood or presence status. onCreateViewHolder
 * inflates the single row layout, and onBindViewHolder hands each row to bindParticipant.
 * bindParticipant looks up the participant's presence entry by matching the nickname,
 * case-insensitively, against each PresenceBean's JID. The participant and presence lists are kept
 * as the references passed to the constructor, so later changes to those lists show up on the next
 * bind. The currentNickname field is overwritten on every bind and read by the later steps of that
 * same bind.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.util.Utils;

public class ParticipantsAdapter extends RecyclerView.Adapter {
    /**
     * getItemViewType returns this value for every position, and it is the only case
     * createParticipantViewHolder inflates.
     */
    private final int viewType = 1;
    private Context context;
    private List<MUCParticipant> participants;
    private List<PresenceBean> presenceBeans;
    private LayoutInflater inflater;
    private AvatarImageLoader avatarView;
    private String roomOwner;
    /**
     * Holds the nickname of the most recently bound participant, not of any particular row.
     */
    private String currentNickname;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createParticipantViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindParticipant((ParticipantViewHolder) holder, position);
    }

    /**
     * The lists are stored as given, so a null participant list gives zero items, and a null
     * presence list means no presence entry is ever found.
     */
    public ParticipantsAdapter(Context context, List<MUCParticipant> participants, List<PresenceBean> presenceBeans, String roomOwner) {
        this.context = context;
        this.participants = participants;
        this.presenceBeans = presenceBeans;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarView = new AvatarImageLoader(context);
        this.roomOwner = roomOwner;
    }

    public class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView fullName;
        private TextView location;
        private TextView mood;
        private TextView presence;
        private TextView role;

        public ParticipantViewHolder(final View view) {
            super(view);
            photo = view.findViewById(R.id.userPhoto);
            fullName = view.findViewById(R.id.full_name);
            location = view.findViewById(R.id.location);
            mood = view.findViewById(R.id.mood);
            presence = view.findViewById(R.id.presence);
            role = view.findViewById(R.id.role);
        }
    }

    public ParticipantViewHolder createParticipantViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than 1 yields a null holder.
        switch (viewType) {
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.participants_list_item, parent, false);
                return new ParticipantViewHolder(view);
            }
            default:
                return null;
        }
    }

    /**
     * Binds a participant's name, avatar, role and presence to the view holder.
     */
    public void bindParticipant(final ParticipantViewHolder viewHolder, int position) {
        // Position must lie within the participant list, or get throws.
        final MUCParticipant participant = participants.get(position);
        currentNickname = participant.getNickname();
        // Holders are recycled, so the role label is hidden first; only the room-owner branch
        // shows it again.
        viewHolder.role.setVisibility(View.GONE);

        // Guests get no location, mood or presence; only their name and avatar are set below.
        if (participant.isGuest()) {
            viewHolder.location.setVisibility(View.GONE);
            viewHolder.mood.setVisibility(View.GONE);
            viewHolder.presence.setVisibility(View.GONE);
        } else {
            // Presence details are shown only when presence is enabled, the nickname is non-empty
            // and a matching presence entry exists; the lookup runs again on the next line.
            if (Utils.isPresenceEnabled() && !TextUtils.isEmpty(currentNickname)
                    && findPresenceBean(currentNickname) != null) {

                final PresenceBean presenceBean = findPresenceBean(currentNickname);
                String location = PresenceManager.getInstance()
                        .getLocationText(presenceBean);
                boolean isRoomOwner = false;

                // The owner label is considered only for the first row, with a case-insensitive
                // match, so roomOwner "Bob@host" matches nickname "bob@host" at position 0.
                if (position == 0) {
                    String participantJid = currentNickname;
                    if (roomOwner.equalsIgnoreCase(participantJid)) {
                        isRoomOwner = true;
                    }
                }
                if (isRoomOwner) {
                    viewHolder.role.setText(context.getString(R.string.room_owner));
                    viewHolder.role.setVisibility(View.VISIBLE);
                    viewHolder.location.setVisibility(View.GONE);
                    viewHolder.mood.setVisibility(View.GONE);
                } else {
                    viewHolder.role.setVisibility(View.GONE);
                    // Location takes precedence over mood; mood is shown only when the location
                    // text is empty.
                    if (!TextUtils.isEmpty(location)) {
                        viewHolder.location.setVisibility(View.VISIBLE);
                        viewHolder.location.setText(location);
                        viewHolder.mood.setVisibility(View.GONE);
                    } else {
                        viewHolder.location.setVisibility(View.GONE);
                        String mood = presenceBean.getStatus();
                        if (!TextUtils.isEmpty(mood)) {
                            viewHolder.mood.setVisibility(View.VISIBLE);
                            // The status is decoded from HTML to plain text before formatting, so
                            // markup does not appear in the row.
                            mood = Html.fromHtml(mood)
                                    .toString();
                            viewHolder.mood.setText(StatusFormatter.format(mood));
                        } else {
                            viewHolder.mood.setVisibility(View.GONE);
                        }
                    }
                }

                // For a non-owner with a custom presence, the status is drawn into the location
                // view, replacing whatever location or mood was chosen above, and the presence
                // view is hidden.
                if (PresenceManager.getInstance().hasCustomPresence(presenceBean)) {
                    if (!isRoomOwner) {
                        viewHolder.presence.setVisibility(View.GONE);
                        viewHolder.mood.setVisibility(View.GONE);
                        viewHolder.location.setVisibility(View.VISIBLE);
                        PresenceManager.getInstance()
                                .showStatus(viewHolder.location, presenceBean, true);
                    }
                } else {
                    // Without a custom presence, the presence view gets both its visibility and
                    // its status text from the matched entry.
                    PresenceManager.getInstance()
                            .updateStatusVisibility(viewHolder.presence, presenceBean);
                    PresenceManager.getInstance()
                            .showStatus(viewHolder.presence, presenceBean, false);
                }
            } else {
                // With no matching presence entry, an offline entry is built from the offline
                // label so that the row still shows a status.
                if (Utils.isPresenceEnabled()) {
                    PresenceManager.getInstance();
                    final String status = PresenceManager
                            .getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                    final PresenceBean presenceBean = new PresenceBean(status);
                    PresenceManager.getInstance().showStatus(viewHolder.presence, presenceBean, false);
                    PresenceManager.getInstance().updateStatusVisibility(viewHolder.presence, presenceBean);

                } else {
                    viewHolder.presence.setVisibility(View.GONE);
                }
                viewHolder.location.setVisibility(View.GONE);
                viewHolder.mood.setVisibility(View.GONE);
            }
        }

        // Non-guests found in contacts show the contact's display name; everyone else gets a name
        // built from first and last names, with the nickname passed as well.
        final ContactRecord contactRecord = ContactsManager.getInstance()
                .findContactByImpId(participant.getNickname());
        if (contactRecord != null && participant.isGuest() == false) {
            viewHolder.fullName.setText(Utils.getContactDisplayName(contactRecord, false));
        } else {
            viewHolder.fullName
                    .setText(Utils.getDisplayName(null, participant.getFirstName(), participant.getLastName(), currentNickname, false));
        }

        final String fullName =
                Utils.getFullName(participant.getFirstName(), participant.getLastName());
        // If first and last names give an empty full name, the avatar is keyed on a name built
        // from the nickname.
        final String ownerName = TextUtils.isEmpty(fullName)
                ? Utils.getFullName(participant.getNickname(), null) : fullName;
        avatarView.loadForNames(currentNickname, viewHolder.photo, ownerName, null, 2);
    }

    @Override
    public int getItemCount() {
        // A null participant list reports zero rows instead of throwing.
        return participants != null ? participants.size() : 0;
    }

    public MUCParticipant getParticipant(int position) {
        // Unlike getItemCount, this still throws for an out-of-range position when the list is
        // non-null.
        return participants != null ? participants.get(position) : null;
    }

    /**
     * Returns the first entry whose JID equals the given value, ignoring case, or null when the
     * list is null, empty or has no match.
     */
    private PresenceBean findPresenceBean(final String jid) {
        if (presenceBeans != null && presenceBeans.size() > 0) {
            for (PresenceBean pb : presenceBeans) {
                if (jid.equalsIgnoreCase(pb.getJid())) {
                    return pb;
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal row positions, so an id follows the position, not the participant.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        return viewType;
    }
}
