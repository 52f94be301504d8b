/*
 * Binds directory search results to a RecyclerView. The ChatContact list mixes real contacts with
 * placeholder rows whose ids mark an empty result or a pending load. getItemViewType reads that id
 * to choose a holder, onCreateViewHolder inflates either the contact row or the no-matches row,
 * and onBindViewHolder fills it. Contact rows get a highlighted name, group, avatar, selection
 * checkbox and, in list mode 4, a favorite toggle. Favorite state comes from the list read from
 * the app database at construction, used for the star icon, and from a map passed to
 * setSelectedIdAndFavorites, used for the checkbox.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

public class DirectoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private AvatarImageLoader photoLoader;
	private int listMode;
	private String selectedId;
	/**
	 * Keyed by user id, or by contact id when the user id is empty. It is set only together with
	 * selectedId, so it exists whenever the checkbox path reads it.
	 */
	private HashMap<String, ContactRecord> favoritesMap;
	private boolean selectable;
	private String searchQuery;
	private List<ChatContact> items;
	private View.OnClickListener favoriteClickListener;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Package-visible list used by isFavorite; replaced by an empty list if the database returns
	 * none.
	 */
	List<ContactRecord> favorites;
	private int resultListType;
	/**
	 * Row kinds returned by getItemViewType; the empty and error kinds share the no-matches
	 * layout.
	 */
	private final int viewTypeContact = 1;
	private final int viewTypeEmpty = 2;
	private final int viewTypeError = 3;
	
	public DirectoryRecyclerAdapter(Context context,  int listMode, List<ChatContact> items, View.OnClickListener favoriteClickListener) {
		this.context = context;
        this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.photoLoader = new AvatarImageLoader(context);
		this.favoriteClickListener = favoriteClickListener;
		this.listMode = listMode;
		IrisApp irisApp = (IrisApp) context.getApplicationContext();
		favorites = irisApp.getDatabase().getFavorites();
		if (favorites == null) {
			favorites = new ArrayList<ContactRecord>();
		}
	}

	public void setListMode(int listMode) {
		this.listMode = listMode;
	}

	public void setSearchQuery(String query) {
		this.searchQuery = query;
	}

	public void setResultListType(int type) {
		this.resultListType = type;
	}

	@Override
	public int getItemViewType(int position) {
		ChatContact chatContact = null;
		// There is no null or bounds check here, so each position has to hold a non-null contact.
		chatContact = items.get(position);
		// Placeholder rows are marked by negative ids
		if ("-100".equalsIgnoreCase(chatContact.getId()) || ("-200".equalsIgnoreCase(chatContact.getId()))) {
			return viewTypeEmpty;
		} else if ("-300".equalsIgnoreCase(chatContact.getId()) || ("-400".equalsIgnoreCase(chatContact.getId()))) {
			// Rows with ids -300 and -400 are bound as a progress spinner rather than message
			// text.
			return viewTypeError;
		} else {
			return viewTypeContact;
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = null;
		// Contact rows are inflated against the parent without attaching, so RecyclerView adds
		// them and the layout params come from the parent.
		if (viewType == viewTypeContact) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_list_item, parent, false); 
			Drawable drawable = null;
			// Context.getDrawable(int) exists from Lollipop on; older releases go through
			// Resources.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				drawable = context.getResources().getDrawable(R.drawable.list_selector);
			} else {
				drawable = context.getDrawable(R.drawable.list_selector);
			}
			// mutate() gives this drawable its own state, so the tint below does not change other
			// drawables loaded from the same resource.
			drawable = drawable.mutate();
			ColorUtils.tintStateDrawable(context, drawable, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
			return new ContactViewHolder(v);
		} else if (viewType == viewTypeEmpty || viewType == viewTypeError) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_results_nomatches, parent, false);
			return new NoMatchesViewHolder(v);
		}
		// Only reached for a view type outside the three defined above.
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
		// The type is recomputed from the contact id rather than read from the holder, so it has
		// to agree with the holder made for this position.
		int itemViewType = getItemViewType(position);
		ChatContact chatContact = null;

		if (items != null && items.size() > position) {
			chatContact = items.get(position);
		}
		
     	ContactViewHolder itemViewHolder = null;
		// Builds a contact holder when none is passed. Otherwise the holder is cast to
		// ContactViewHolder only for contact rows, leaving itemViewHolder null for placeholder
		// rows.
		if (holder == null) {
			// Inflate the view
			View v = inflater.inflate(R.layout.directory_list_item, null, false);
			
			itemViewHolder = new ContactViewHolder(v);
			v.setTag(itemViewHolder);
			holder = itemViewHolder;
		} else {
			if (itemViewType == viewTypeContact) {
				itemViewHolder = (ContactViewHolder)holder;
			}
		}

		// Update the view
		if (holder != null) {
			if (chatContact != null) {
				if (itemViewType == viewTypeContact) {
					
					// The tinted checkbox drawable is rebuilt on every bind of a contact row.
					Drawable checkboxDrawable = Utils.getWrappedTintedDrawable(R.drawable.checkbox_selector, R.color.PrimaryBackground);
					itemViewHolder.checkBox.setButtonDrawable(checkboxDrawable);
					
					itemViewHolder.container.setVisibility(View.VISIBLE);
					itemViewHolder.progressBar.setVisibility(View.GONE);
					if (chatContact.isLocalContact()) {

						String name = Utils.getFormattedContactName(chatContact);
						itemViewHolder.firstNameView.setText(name);
						itemViewHolder.lastNameView.setText("");
						// Bolds the first case-insensitive match: name "Ravi Patel" with query
						// "pat" gives ix 5 and a bold span over characters 5 to 8.
						if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(name)) {
							int ix = name.toLowerCase().indexOf(searchQuery.toLowerCase());
							if( ix!= -1 ) {
								Spannable wordtoSpan = new SpannableString(name);
								wordtoSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ix, ix + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								itemViewHolder.firstNameView.setText(wordtoSpan);
							}
						}
					} else {
						String name = null;
						// For remote contacts, a stored record with the same user id takes
						// priority, so the row shows the stored name instead of the contact's own.
						ContactsManager cm = ContactsManager.getInstance();
						ContactRecord cr = cm.lookupContact(chatContact.getUserId());
						if (cr != null) {
							name = Utils.getFormattedStoredName(cr);
						} else {
							name = Utils.getFormattedContactName(chatContact);
						}
						itemViewHolder.firstNameView.setText(name);
						itemViewHolder.lastNameView.setText("");
						if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(name)) {
							int ix = name.toLowerCase().indexOf(searchQuery.toLowerCase());
							if( ix!= -1 ) {
								Spannable wordtoSpan = new SpannableString(name);
								wordtoSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ix, ix + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								itemViewHolder.firstNameView.setText(wordtoSpan);
							}
						}
					}

					if (!TextUtils.isEmpty(chatContact.getGroupName())) {
						itemViewHolder.groupView.setText(chatContact.getGroupName());
						itemViewHolder.groupView.setVisibility(View.VISIBLE);
					} else {
						itemViewHolder.groupView.setVisibility(View.GONE);
					}
					String displayName = Utils.getContactDisplayName(chatContact); 

					// The avatar key is the lookup key for local contacts and the user id
					// otherwise. When that is null, remote contacts fall back to phone number,
					// then address; local non-Contact types fall back to user id, phone number,
					// then address.
					String phoneNumber = null;
					if (chatContact.isLocalContact()) {
						phoneNumber = chatContact.getLookupKey();
					} else {
						phoneNumber = chatContact.getUserId();
					}

					if (phoneNumber == null) {
						if (!chatContact.isLocalContact()) {
							if (TextUtils.isEmpty(chatContact.getPhoneNumber())) {
								phoneNumber = chatContact.getAddress();
							} else {
								phoneNumber = chatContact.getPhoneNumber();
							}
						} else if (!(chatContact instanceof Contact)){
							if (TextUtils.isEmpty(chatContact.getUserId())){
								if (TextUtils.isEmpty(chatContact.getPhoneNumber())) {
									phoneNumber = chatContact.getAddress();
								} else {
									phoneNumber = chatContact.getPhoneNumber();
								}
							} else {
								phoneNumber = chatContact.getUserId();
							}
						}
					}

					if (phoneNumber != null) {
						if (chatContact.isLocalContact()) {
							photoLoader.loadForNumber(phoneNumber, itemViewHolder.photoView, chatContact, 2);	
						} else {
							photoLoader.loadForNumber(phoneNumber, itemViewHolder.photoView, chatContact, 2);	
						}
					} else {
						photoLoader.loadForNumber(phoneNumber, itemViewHolder.photoView, chatContact, 2);	
					}

					// With a selected id set, a row is checked when its key is in favoritesMap or
					// its selection id equals the selected id, ignoring case. For example, a
					// favorite whose selection id differs is still checked.
					if (!TextUtils.isEmpty(selectedId)) {
						itemViewHolder.checkBox.setVisibility(View.VISIBLE);
						if (!isInFavoritesMap(chatContact) && ((TextUtils.isEmpty(chatContact.getSelectionId())) || !selectedId.equalsIgnoreCase(chatContact.getSelectionId()))) {
							itemViewHolder.checkBox.setChecked(false);
						} else {
							itemViewHolder.checkBox.setChecked(true);
						}
					} else {
						// Without a selection the checkbox is hidden, and the checkbox's enabled
						// state and the container's alpha are reset for reused holders.
						itemViewHolder.checkBox.setVisibility(View.GONE);
						itemViewHolder.checkBox.setEnabled(true);
						itemViewHolder.container.setAlpha(1.0f);
					}

					if (listMode == 2) {
						itemViewHolder.favoriteView.setVisibility(View.GONE);
					} else if (listMode == 3){
						itemViewHolder.favoriteView.setVisibility(View.GONE);
					} else if (listMode == 4) {
						// Favorites get the remove icon, half alpha and a matching content
						// description; other rows get the add icon at full alpha.
						if (isFavorite(chatContact)){
							itemViewHolder.favoriteView.setImageResource(R.drawable.remove_favorite_selector);
							Utils.tintImage(itemViewHolder.favoriteView, R.color.PrimaryBackground);
							itemViewHolder.container.setAlpha(0.5f);
							itemViewHolder.favoriteView.setContentDescription(context.getString(R.string.remove_favorite));
						} else {
							itemViewHolder.favoriteView.setImageResource(R.drawable.add_favorite_selector);
							Utils.tintImage(itemViewHolder.favoriteView, R.color.PrimaryBackground);
							itemViewHolder.container.setAlpha(1.0f);
							itemViewHolder.favoriteView.setContentDescription(context.getString(R.string.add_to_favorite));
						}
						// The click listener can read position and result type from resource-keyed
						// tags and the contact from the plain tag, which is replaced on each bind.
						itemViewHolder.favoriteView.setTag(R.id.contact_selected_position, position);
						itemViewHolder.favoriteView.setTag(R.id.directory_result_list_type, resultListType);

						itemViewHolder.favoriteView.setVisibility(View.VISIBLE);
						itemViewHolder.favoriteView.setOnClickListener(favoriteClickListener);
						itemViewHolder.favoriteView.setTag(chatContact);
					}

				} else  {
					// Placeholder rows: error ids show only the spinner, and empty ids show only
					// the message.
					NoMatchesViewHolder errHolder = (NoMatchesViewHolder)holder;
					if (itemViewType == viewTypeError) {
						errHolder.messageView.setVisibility(View.GONE);
						errHolder.progressView.setVisibility(View.VISIBLE);
					} else {
						errHolder.messageView.setVisibility(View.VISIBLE);
						errHolder.progressView.setVisibility(View.GONE);
						// -200 is the one empty id that can report a lost network; any other case
						// shows the generic no-matches text.
						if (("-200".equals(chatContact.getId())) && (!NetworkUtils.getInstance().isConnected(context))) {
							errHolder.messageView.setText(context.getString(R.string.unavailable_network));
						} else {
							errHolder.messageView.setText(context.getString(R.string.no_matches_found));
						}
					}
					
		    		// Clears click listeners so a placeholder row does nothing when tapped.
		    		errHolder.messageView.setOnClickListener(null);
		    		errHolder.progressView.setOnClickListener(null);
				}
			} else {
				// Only a null entry in the last slot reaches this branch as a loading row.
				if ((getItemCount() == (position + 1))) {
					itemViewHolder.container.setVisibility(View.GONE);
					itemViewHolder.progressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return (items != null) ? items.size() : 0;
	}

	/**
	 * Probes the favorites list with a ContactRecord keyed by user id, or by contact id if that is
	 * empty; contains relies on ContactRecord's equals.
	 */
	public boolean isFavorite(ChatContact contact) {
		ContactRecord contactRecord = new ContactRecord();
		String phoneNumber = contact.getUserId();
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = contact.getId();
			contactRecord.setUserId(phoneNumber);
		} else {
			contactRecord.setUserId(contact.getUserId());
		}
		return favorites.contains(contactRecord);
	}

	public Object getItemAt(int position) {
        // Bounds-checked lookup that returns null for a negative or too-large position and for a
        // null list.
        return (items != null && items.size() > position && position > -1) ? items.get(position) : null;
    }

	public void setSelectedIdAndFavorites(String selectedId, HashMap<String, ContactRecord> favorites) {
		this.selectedId = selectedId;
		// Copies the map, so later changes by the caller do not reach the checkbox logic; passing
		// null throws.
		this.favoritesMap = new HashMap<String, ContactRecord>(favorites);
	}

	/**
	 * Uses the same key rule as isFavorite, but checks it against the map's keys.
	 */
	public boolean isInFavoritesMap(ChatContact contact) {
		String phoneNumber = contact.getUserId();
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = contact.getId();
		}
		return (favoritesMap.containsKey(phoneNumber));
	}
	
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids change when rows move.
		return position;
	}
	
    /**
     * Looks up the contact row's child views once, when the holder is made.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
    	View container;
		TextView firstNameView;
		TextView lastNameView;
		ImageView photoView;
		TextView groupView;
		ProgressBar progressBar;
		CheckBox checkBox;
		ImageView favoriteView;
		
        public ContactViewHolder(View itemView) {
        	
            super(itemView);
            container = itemView.findViewById(R.id.contact_detail_list_item);
            
			firstNameView = (TextView) itemView.findViewById(R.id.first_name);
			lastNameView = (TextView) itemView.findViewById(R.id.last_name);
			photoView = (ImageView) itemView.findViewById(R.id.userPhoto);
			groupView = (TextView) itemView.findViewById(R.id.group);
			progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);
			checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
			favoriteView = (ImageView)itemView.findViewById(R.id.contact_favorite); 
        }
    }
    
    /**
     * Holder for both placeholder kinds: a message view and a spinner, toggled in
     * onBindViewHolder.
     */
    class NoMatchesViewHolder extends RecyclerView.ViewHolder {

    	TextView 	messageView;
    	ProgressBar progressView;
    	
    	public NoMatchesViewHolder(View itemView) {
    		
            super(itemView);
            messageView = (TextView)itemView.findViewById(R.id.directory_header);
            progressView = (ProgressBar)itemView.findViewById(R.id.progressBar);
        }
    }
}
