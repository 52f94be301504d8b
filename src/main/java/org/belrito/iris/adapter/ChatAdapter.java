/*
 * Feeds a RecyclerView chat list of TimedDayView items: each message is shown as a text or
 * attachment balloon, incoming or outgoing, and each other item as a room-info row.
 * getItemViewType packs item kind, direction and content into bit flags; onCreateViewHolder picks
 * the layout and holder class from those flags; onBindViewHolder casts the holder back and runs
 * helpers for the header, balloon background, text and timestamp. The adapter keeps the list
 * reference it was given, so addItems, clearItems and outside changes to that list all act on what
 * is displayed. One click listener is attached to most views, with the bound item set as a tag on
 * several of them. A ProgressReceiver rebinds the visible row whose first attachment matches a
 * broadcast attachment id.
 */
package org.belrito.iris.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.List;

import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calendar.TimedDayView;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.Utils;
import org.belrito.iris.chat.holders.AttachmentViewHolder;
import org.belrito.iris.chat.holders.BroadcastViewHolder;
import org.belrito.iris.chat.holders.ChatViewHolder;
import org.belrito.iris.chat.holders.RoomInfoViewHolder;

/**
 * The holder classes must match the flags: text messages get a BroadcastViewHolder and attachment
 * messages an AttachmentViewHolder. Both are used as ChatViewHolder by the shared helpers.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Filled by casting the constructor's context, so that context must be an Activity or
	 * construction throws ClassCastException.
	 */
	private Activity activity;

	private Context context;

	/**
	 * Used as the log tag in ProgressReceiver.
	 */
	private static final String TAG = AttachmentViewHolder.class.getName();

	/**
	 * The caller's list itself, not a copy; null is tolerated and counts as an empty list.
	 */
	private List<TimedDayView> items;

	private AvatarImageLoader avatarLoader;

	private ContactsManager contactManager;

	private LayoutInflater layoutInflater;

	private View.OnClickListener clickListener;

	private String searchText;

	private Animation pendingAnimation;

	private Animation doneAnimation;

	private BroadcastReceiver progressReceiver;

	private RecyclerView recyclerView;

	/**
	 * Takes only 0 or -1, flipped by toggleDayView; bindBalloonHeader shows the time on first
	 * balloons only while it is 0.
	 */
	private int headerState = 0;

	private Handler handler = new Handler();

	/**
	 * searchText is fixed here for the adapter's lifetime and decides what bindMessageText
	 * highlights. recyclerView is needed later for its width when attachment holders are created,
	 * and for its layout manager in ProgressReceiver.
	 */
	public ChatAdapter(Context context, int resourceId, List<TimedDayView> list, String searchText,
			View.OnClickListener clickListener, RecyclerView recyclerView) {

		this.activity = (Activity) context;
		this.context = context;
		this.items = list;
		this.searchText = searchText;
		avatarLoader = new AvatarImageLoader(context);
		contactManager = ContactsManager.getInstance();

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.clickListener = clickListener;

		pendingAnimation = AnimationUtils.loadAnimation(context, R.anim.balloon_pending_fade_in);

		doneAnimation = AnimationUtils.loadAnimation(context, R.anim.balloon_done_fade_in);

		// Stable ids are on, and getItemId below supplies them.
		setHasStableIds(true);

		this.recyclerView = recyclerView;

	}

	/**
	 * The id is the adapter position itself, so an item's id changes whenever items are inserted
	 * or removed before it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	// View type flags: 0x2000 message, 0x1000 room info, 0x10 text, 0x20 attachment, 1 incoming, 2 outgoing
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// The direction bit picks the layout, and the holder keeps it as 1 or 2. For example, type
		// 0x2022 (own message with an attachment) inflates chat_outgoing and builds an
		// AttachmentViewHolder with position 2.
		if ((viewType & 0x2000) == 0x2000) {
			int position;
			View root = null;
			if ((viewType & 1) == 1) {
				root = layoutInflater.inflate(R.layout.chat_incoming, null, false);
				position = 1;
			} else {
				root = layoutInflater.inflate(R.layout.chat_outgoing, null, false);
				position = 2;
			}
			if ((viewType & 0x10) == 0x10) {
				return new BroadcastViewHolder(root, position);
			} else if ((viewType & 0x20) == 0x20) {
				// Sizes come from the list width at the moment the holder is created, in integer
				// percent. A width of 1080 gives 648 by 648 for the attachment and 280 for the
				// contact height (280.8 truncated). A list that has not been laid out yet gives 0
				// for all three.
				int attachmentWidth = recyclerView.getWidth() * 60 / 100;
				int attachmentHeight = recyclerView.getWidth() * 60 / 100;
				int contactHeight = recyclerView.getWidth() * 26 / 100;
				return new AttachmentViewHolder(root, position, attachmentWidth, attachmentHeight, contactHeight);
			}
		} else if ((viewType & 0x1000) == 0x1000) {
			View root = layoutInflater.inflate(R.layout.room_info, null, false);
			root.setOnClickListener(clickListener);
			return new RoomInfoViewHolder(root);
		}

		// Reached only for flag combinations that getItemViewType never returns, because every
		// message type gets 0x10 or 0x20 and every other item gets 0x1000.
		return null;
	}

	/**
	 * Dispatches on the holder's view type rather than the item, then casts both the holder and
	 * the item. The holder class must therefore agree with the item that now sits at this
	 * position.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		int viewType = holder.getItemViewType();
		TimedDayView item = getItem(position);
		if (isMessage(item)) {

			if ((viewType & 0x10) == 0x10) {

				BroadcastViewHolder vh = (BroadcastViewHolder) holder;

				// Direction comes from the holder, which was fixed by the inflated layout, not
				// from the message.
				boolean isOutgoing = vh.getDirection() == 2 ? true : false;

				// Holders are recycled, so the retry button is hidden and the right-alignment rule
				// restored on every bind. Otherwise a row that once showed retry would keep it
				// after being reused.
				if (isOutgoing && vh.getRetryButton() != null) {

					vh.getRetryButton().setVisibility(View.GONE);

					// 8: message still pending
					if (((MessageBean) item).getMsgStatus() == 8) {

						vh.getRetryButton().setVisibility(View.VISIBLE);
						vh.getRetryButton().setOnClickListener(clickListener);
						vh.getRetryButton().setTag(item);

						// Adding ALIGN_PARENT_RIGHT with anchor 0 removes that rule, which lets
						// the balloon move off the right edge while the retry button is visible.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.getBalloon().getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					} else {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.getBalloon().getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}

				}

				bindBalloonHeader((MessageBean) item, vh, isOutgoing);

				bindBalloonBackground((MessageBean) item, vh, isOutgoing);

				bindMessageText((MessageBean) item, vh, position, isOutgoing);

				hideDeliveryLabel((MessageBean) item, vh, isOutgoing);

				vh.getMessageLayout().setOnClickListener(clickListener);

				bindTimestamp((MessageBean) item, vh);

			} else if ((viewType & 0x20) == 0x20) {

				AttachmentViewHolder vh = (AttachmentViewHolder) holder;

				boolean isOutgoing = vh.getDirection() == 2 ? true : false;

				if (isOutgoing && vh.getRetryButton() != null) {

					vh.getRetryButton().setVisibility(View.GONE);

					if (((MessageBean) item).getMsgStatus() == 8) {

						vh.getRetryButton().setVisibility(View.VISIBLE);
						vh.getRetryButton().setOnClickListener(clickListener);
						vh.getRetryButton().setTag(item);

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.getBalloon().getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					} else {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.getBalloon().getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}

				}

				// The attachment view gets the item under R.id.data, and the action button gets it
				// as its plain tag. The click listener can read either one.
				if (vh.getAttachmentView() != null) {

					vh.getAttachmentView().setTag(R.id.data, item);
				}

				if (vh.getActionButton() != null) {
					vh.getActionButton().setOnClickListener(clickListener);
					vh.getActionButton().setTag(item);
				}

				bindBalloonHeader((MessageBean) item, vh, isOutgoing);

				bindBalloonBackgroundNoPadding((MessageBean) item, vh, isOutgoing);

				List<AttachmentBean> attachments = ((MessageBean) item).getAttachments();

				// With no attachments, the method returns before the attachment, the layout click
				// listeners and the timestamp are bound.
				if (attachments == null || attachments.size() == 0) {
					return;
				}

				vh.bindAttachment(attachments.get(0), clickListener, isOutgoing);

				vh.getMessageLayout().setOnClickListener(clickListener);
				vh.getAttachmentLayout().setOnClickListener(clickListener);

				bindTimestamp((MessageBean) item, vh);

			}

		} else {
			// Every item that is not a MessageBean is treated as a room-info row and cast to
			// MUCInfo.
			RoomInfoViewHolder vh = (RoomInfoViewHolder) holder;
			vh.getRoomInfoLayout().setOnClickListener(clickListener);

			MUCInfo item1 = (MUCInfo) item;
			vh.bind(item1);

			// The day header shows only when the item asks for it, using the item's own timestamp
			// for the label.
			vh.getDayView().setVisibility(item1.isShowDayView() ? View.VISIBLE : View.GONE);

			vh.getDayLabel().setText(DateFormatter.formatDate(this.context, item.getTimeStamp(), false));
			vh.getDayLabel().setBackgroundColor(ColorUtils.getColor(context, R.color.ChatBackground));
			vh.getDayLabel().setTextColor(ColorUtils.getColor(context, R.color.SecondaryContentText));
		}
	}

	@Override
	public int getItemCount() {
		// A null list reports zero rows, so the adapter can be attached before data exists.
		return items != null ? items.size() : 0;
	}

	private boolean isMessage(TimedDayView item) {

		if (item instanceof MessageBean) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Builds the flags that onCreateViewHolder and onBindViewHolder decode. An incoming text
	 * message gives 0x2000|1|0x10 = 0x2011, and an own message with attachments gives
	 * 0x2000|2|0x20 = 0x2022.
	 */
	@Override
	public int getItemViewType(int position) {
		TimedDayView item = null;

		// An out-of-range position leaves item null; isMessage(null) is false, so the result is
		// 0x1000 (room info).
		if (items != null && items.size() > position) {
			item = getItem(position);
		}

		int type = 0;
		if (isMessage(item)) {
			type = 0x2000;
			boolean isOwnMessage = Utils.isOwnMessage((MessageBean) item);
			if (isOwnMessage) {
				type |= 2;
			} else {
				type |= 1;
			}
			// Only the presence of at least one attachment matters here; binding later uses only
			// the first one.
			if (((MessageBean) item).getAttachments() != null && ((MessageBean) item).getAttachments().size() > 0) {
				type |= 0x20;
			} else {
				type |= 0x10;
			}
		} else {
			type = 0x1000;
		}

		return type;
	}

	/**
	 * Hides the delivery label on every bind; the message type is read but does not change the
	 * outcome.
	 */
	private void hideDeliveryLabel(MessageBean item, BroadcastViewHolder vh, boolean isOutgoing) {

		String type = item.getType();

		vh.getDeliveryLabel().setVisibility(View.GONE);

	}

	/**
	 * The body is HTML-unescaped first, and only the first case-insensitive match of searchText is
	 * highlighted. An empty or null search shows the plain body.
	 */
	private void bindMessageText(MessageBean item, BroadcastViewHolder vh, int position, boolean isOutgoing) {

		String body = Utils.unescapeHtml(item.getBody());
		if (TextUtils.isEmpty(searchText) == false) {

			// The index is found in the lower-cased copies but applied to the original body, which
			// assumes lower-casing keeps the length. For example, "Hello World" with search
			// "world" gives idx 6, so the spans cover 6 to 11.
			String lowBody = body.toLowerCase();
			String lowSearch = searchText.toLowerCase();
			int idx = lowBody.indexOf(lowSearch);
			// Three spans cover the same range: a blue background, PrimaryText foreground colour
			// and bold.
			if (idx >= 0) {

				Spannable str = new SpannableString(body);
				BackgroundColorSpan span = new BackgroundColorSpan(
						ColorUtils.getColor(context, android.R.color.holo_blue_dark));
				str.setSpan(span, idx, idx + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(
						ColorUtils.getColor(context, R.color.PrimaryText));
				str.setSpan(colorSpan, idx, idx + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				StyleSpan span1 = new StyleSpan(Typeface.BOLD);
				str.setSpan(span1, idx, idx + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				vh.getMessageText().setText(str);
			} else {
				vh.getMessageText().setText(body);
			}

		} else {
			vh.getMessageText().setText(body);

		}

		// Runs after setText because Linkify scans the text already on the view. It adds link
		// spans alongside any highlight spans.
		Linkify.addLinks(vh.getMessageText(), Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);

	}

	/**
	 * Shared by text and attachment rows. It also hides the status view and attaches the click
	 * listener to the whole row and to the day header.
	 */
	private void bindTimestamp(MessageBean item, ChatViewHolder vh) {

		Long timeStamp = item.getCreatedTs();

		// The time text is set only for a non-null created timestamp.
		if (timeStamp != null) {

			vh.getTimeText().setText(DateFormatter.formatTime(context, timeStamp));
			vh.getTimeText().setTextColor(ColorUtils.getColor(context, R.color.SecondaryContentText));
		}

		vh.getStatusView().setVisibility(View.GONE);

		// The day header follows the item's own flag. Its label is formatted from the same created
		// timestamp.
		vh.getDayView().setVisibility(item.isShowDayView() ? View.VISIBLE : View.GONE);

		vh.getDayLabel().setText(DateFormatter.formatDate(context, timeStamp, false));
		vh.getDayLabel().setBackgroundColor(ColorUtils.getColor(context, R.color.ChatBackground));
		vh.getDayLabel().setTextColor(ColorUtils.getColor(context, R.color.SecondaryContentText));

		vh.getItemLayout().setOnClickListener(clickListener);
		vh.getDayView().setOnClickListener(clickListener);

	}

	// Balloon position 1 is the first balloon of a group, 2 a middle one
	private void bindBalloonHeader(MessageBean item, ChatViewHolder vh, boolean isOutgoing) {

		// The time shows only on the first balloon of a group and only while headerState is 0.
		// toggleDayView flips this for every row at once.
		vh.getTimeText().setVisibility(headerState == 0 && item.getBalloonPosition() == 1
				? View.VISIBLE : View.GONE);

		// The sender name, and for incoming messages the avatar, are shown only on a group's first
		// balloon.
		vh.getSenderName().setVisibility(item.getBalloonPosition() == 1 ? View.VISIBLE : View.GONE);
		vh.getSenderName().setTextIsSelectable(false);
		if (item.getBalloonPosition() == 1) {

			if (isOutgoing) {
				vh.getAvatar().setVisibility(View.GONE);
				vh.getSenderName().setTextColor(ColorUtils.getColor(context, R.color.PrimaryButton));
				vh.getSenderName().setText(R.string.you);
			} else {
				vh.getAvatar().setVisibility(View.VISIBLE);
				vh.getSenderName().setTextColor(ColorUtils.getColor(context, R.color.PrimaryContentText));

				bindAvatar(item, vh);
			}

		} else {
			// Later incoming balloons use INVISIBLE, not GONE, so the avatar keeps its space and
			// they stay aligned with the first balloon. Outgoing rows have no avatar column, so
			// theirs is removed.
			vh.getAvatar().setVisibility(isOutgoing ? View.GONE : View.INVISIBLE);

		}
	}

	/**
	 * Picks the identity to show, resolves it to a contact if possible, sets the sender name, and
	 * starts the avatar load. The message type must be non-null because it is compared with
	 * equalsIgnoreCase.
	 */
	private void bindAvatar(MessageBean item, ChatViewHolder holder) {

		String type = item.getType();
		String nickname = null;
		// In group chats the participant is preferred, with the sender address used when the
		// participant is empty; in other chats only the sender is used.
		if (type.equalsIgnoreCase("groupchat")
				|| type.equalsIgnoreCase("groupchatad")) {
			nickname = TextUtils.isEmpty(item.getParticipant()) ? item.getFrom() : item.getParticipant();
		} else {
			nickname = item.getFrom();
		}

		// Lookup is by nickname; a null nickname skips it and falls through to the non-contact
		// branches.
		ContactRecord rec = nickname != null ? contactManager.findContactByImpId(nickname) : null;
		String avatarName = null;
		String firstName = null;
		String lastName = null;

		if (rec != null) {

			// For a known contact the name is taken from the display name, then the full name,
			// then the user id, each used only when the previous one is empty.
			avatarName = TextUtils.isEmpty(rec.getDisplayName()) ? Utils.getFullName(rec) : rec.getDisplayName();
			if (TextUtils.isEmpty(avatarName)) {
				avatarName = rec.getUserId();
			}

		} else if (type.equalsIgnoreCase("groupchat")
				|| type.equalsIgnoreCase("groupchatad")) {

			// A throwaway participant is built just to ask isGuest for this nickname. Guests take
			// their name from the guest first and last fields stored on the message.
			MUCParticipant mucParticipant = new MUCParticipant();
			mucParticipant.setNickname(nickname);
			if (mucParticipant.isGuest()) {

				firstName = item.getGuestFirst();
				lastName = item.getGuestLast();
				avatarName = Utils.joinNameParts(firstName, lastName);

			} else {
				firstName = nickname;
			}
		} else {
			// Without a contact or group context, only firstName is set, so avatarName stays null
			// and the sender name text is set to null.
			firstName = nickname;
		}

		holder.getSenderName().setText(avatarName);

		int flags;
		// The flag value passed to the avatar loader is 2 for "chat" messages and 6 for every
		// other type.
		if ("chat".equalsIgnoreCase(type)) {
			flags = 2;
		} else {
			flags = 6;
		}

		if (rec != null) {
			avatarLoader.loadForRecord(nickname, holder.getAvatar(), rec, flags);
		} else {
			avatarLoader.loadForNames(nickname, holder.getAvatar(), firstName, lastName, flags);
		}

		holder.getAvatar().setTag(item);
		holder.getAvatar().setOnClickListener(clickListener);

		// For SMS the tinted default user drawable is set directly, after the loader call.
		if (type.equalsIgnoreCase("SMS")) {
			Drawable image = Utils.getTintedDrawable(R.drawable.avatar_user, R.color.PrimaryBackground);
			holder.getAvatar().setImageDrawable(image);
		}
	}

	/**
	 * Same layout choice as bindBalloonBackground but with the no-padding drawables, used for
	 * attachment rows. It also records the chosen drawable id on the balloon under
	 * R.id.balloon_background.
	 */
	private void bindBalloonBackgroundNoPadding(MessageBean item, ChatViewHolder vh, boolean isOutgoing) {

		if (isOutgoing) {

			if (item.getBalloonPosition() == 1) {

				// Only status 8 changes the drawable, to the pending variant; status 16 and every
				// other status use the same normal drawable.
				if (item.getMsgStatus() == 16) {

					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_start_balloon_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_nopadding);
				} else if (item.getMsgStatus() == 8) {

					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_start_balloon_pending_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_pending_nopadding);

				} else {
					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_start_balloon_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_nopadding);
				}

			} else if (item.getBalloonPosition() == 2) {

				if (item.getMsgStatus() == 16) {

					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_middle_balloon_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_nopadding);

				} else if (item.getMsgStatus() == 8) {

					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_middle_balloon_pending_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_pending_nopadding);

				} else {

					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_middle_balloon_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_nopadding);
				}

			} else {

				if (item.getMsgStatus() == 16) {

					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_end_balloon_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_nopadding);
				} else if (item.getMsgStatus() == 8) {

					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_end_balloon_pending_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_pending_nopadding);

				} else {

					vh.getBalloon().setTag(R.id.balloon_background, R.drawable.outgoing_chat_end_balloon_nopadding);
					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_nopadding);
				}

			}

			// The balloon shape set above is then tinted: SMS messages get PrimaryBackground,
			// other outgoing messages OutgoingChatBalloonBackground.
			if (item.getType().equalsIgnoreCase("SMS")) {
				ColorUtils.tintBackground(context, vh.getBalloon(), R.color.PrimaryBackground);
			} else {
				ColorUtils.tintBackground(context, vh.getBalloon(), R.color.OutgoingChatBalloonBackground);
			}

		} else {

			if (item.getBalloonPosition() == 1) {

				vh.getBalloon().setTag(R.id.balloon_background, R.drawable.incoming_chat_start_balloon_nopadding);
				vh.getBalloon().setBackgroundResource(R.drawable.incoming_chat_start_balloon_nopadding);

			} else if (item.getBalloonPosition() == 2) {

				vh.getBalloon().setTag(R.id.balloon_background, R.drawable.incoming_chat_middle_balloon_nopadding);
				vh.getBalloon().setBackgroundResource(R.drawable.incoming_chat_middle_balloon_nopadding);

			} else {
				vh.getBalloon().setTag(R.id.balloon_background, R.drawable.incoming_chat_end_balloon_nopadding);
				vh.getBalloon().setBackgroundResource(R.drawable.incoming_chat_end_balloon_nopadding);

			}

			ColorUtils.tintBackground(context, vh.getBalloon(), R.color.IncomingChatBalloonBackground);
		}

		// The divider above the balloon is taller for a group's first balloon (chat_divider_start)
		// than for the others (chat_divider_middle).
		vh.getDivider().setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams params = vh.getDivider().getLayoutParams();
		params.height = (int) context.getResources().getDimension(
				item.getBalloonPosition() == 1 ? R.dimen.chat_divider_start
						: R.dimen.chat_divider_middle);
		vh.getDivider().setLayoutParams(params);
	}

	/**
	 * Chooses the balloon drawable from direction, balloon position (1 start, 2 middle, anything
	 * else end) and, for outgoing rows, status. It then tints the balloon and sizes the divider.
	 */
	private void bindBalloonBackground(MessageBean item, ChatViewHolder vh, boolean isOutgoing) {

		if (isOutgoing) {

			if (item.getBalloonPosition() == 1) {

				if (item.getMsgStatus() == 16) {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
					// Status 16 also starts the fade-in animation loaded from
					// balloon_pending_fade_in. That one Animation instance is shared by every
					// balloon this adapter binds.
					vh.getBalloon().startAnimation(pendingAnimation);

				} else if (item.getMsgStatus() == 8) {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_pending);

				} else {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
				}

			} else if (item.getBalloonPosition() == 2) {

				if (item.getMsgStatus() == 16) {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
					vh.getBalloon().startAnimation(pendingAnimation);
				} else if (item.getMsgStatus() == 8) {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_pending);

				} else {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
				}

			} else {

				if (item.getMsgStatus() == 16) {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
					vh.getBalloon().startAnimation(pendingAnimation);
				} else if (item.getMsgStatus() == 8) {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_pending);

				} else {

					vh.getBalloon().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
				}

			}

			if (item.getType().equalsIgnoreCase("SMS")) {
				ColorUtils.tintBackground(context, vh.getBalloon(), R.color.PrimaryBackground);
			} else {
				ColorUtils.tintBackground(context, vh.getBalloon(), R.color.OutgoingChatBalloonBackground);
			}

		} else {

			if (item.getBalloonPosition() == 1) {

				vh.getBalloon().setBackgroundResource(R.drawable.incoming_chat_start_balloon);

			} else if (item.getBalloonPosition() == 2) {

				vh.getBalloon().setBackgroundResource(R.drawable.incoming_chat_middle_balloon);

			} else {
				vh.getBalloon().setBackgroundResource(R.drawable.incoming_chat_end_balloon);

			}

			ColorUtils.tintBackground(context, vh.getBalloon(), R.color.IncomingChatBalloonBackground);
		}

		vh.getDivider().setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams params = vh.getDivider().getLayoutParams();
		params.height = (int) context.getResources().getDimension(
				item.getBalloonPosition() == 1 ? R.dimen.chat_divider_start
						: R.dimen.chat_divider_middle);
		vh.getDivider().setLayoutParams(params);
	}

	/**
	 * Returns null only when there is no list; an index outside a non-null list throws from
	 * List.get.
	 */
	public TimedDayView getItem(int position) {

		if (items != null) {

			TimedDayView item = items.get(position);
			return item;
		}

		return null;
	}

	// Adds data to tail
	public void addItems(List<TimedDayView> list) {

		// Appends to the caller's list without any notify call, so the RecyclerView updates only
		// when the caller notifies it.
		if (items != null) {
			items.addAll(list);
		}

	}

	/**
	 * Empties the caller's list without notifying; the caller must notify afterwards.
	 */
	public void clearItems() {

		if (items != null) {
			items.clear();
		}
	}

	/**
	 * Must be registered by the caller for progress broadcasts. Each broadcast rebinds at most one
	 * visible row.
	 */
	public class ProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The attachment id comes from the intent's "attachmentId" extra.
			String attachmentId = intent.getStringExtra("attachmentId");

			// The list must use a LinearLayoutManager or this cast throws.
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			int first = layoutManager.findFirstVisibleItemPosition();
			int last = layoutManager.findLastVisibleItemPosition();

			// The scan covers first to last inclusive. With no visible rows first is -1, so the i
			// >= 0 test ends the loop at once; for visible rows 3 to 7, positions 3, 4, 5, 6 and 7
			// are checked.
			for (int i = first; i < last + 1 && i >= 0; i++) {

				TimedDayView item = getItem(i);

				if (isMessage(item)) {

					MessageBean mb = (MessageBean) item;
					if (mb.getAttachments() != null && mb.getAttachments().size() > 0) {

						AttachmentBean ab = mb.getAttachments().get(0);
						// Only each message's first attachment is compared, ignoring case; its id
						// must be non-null here.
						if (ab.getAttachmentId().equalsIgnoreCase(attachmentId)) {

							AppLog.logDebug(TAG, "Notifiying Progress " + attachmentId);
							// The attachment bean refreshes itself before the row is rebound, so
							// the rebind reads its current state.
							ab.refresh();

							notifyItemChanged(i);
							// Stops at the first match, so another visible row carrying the same
							// attachment id is not rebound.
							break;
						}
					}

				}
			}

		}
	}

	/**
	 * Created lazily and reused on every call, so the instance the caller registers is the same
	 * one it can later unregister.
	 */
	public BroadcastReceiver getProgressReceiver() {
		if (progressReceiver == null) {
			progressReceiver = new ProgressReceiver();
		}

		return progressReceiver;
	}

	/**
	 * Flips headerState between 0 and -1 and rebinds every row. This hides or shows the time on
	 * all first balloons together.
	 */
	public void toggleDayView() {
		headerState = (headerState == -1) ? 0 : -1;
		notifyDataSetChanged();
	}

}
