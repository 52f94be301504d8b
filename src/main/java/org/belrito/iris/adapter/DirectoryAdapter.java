/*
 * Feeds a ListView of directory contacts. A row layout is inflated only when no view is recycled,
 * and its child views are cached in an ItemViewHolder stored as the view's tag. Each getView call
 * fills the row from the ChatContact at that position: the name with the search match in bold, the
 * group label, an avatar loaded through AvatarImageLoader, the selection checkbox and, in list
 * mode 4, a favorite toggle checked against the favorites list read from the app database at
 * construction. The setters for list mode, search query and result type only store values, which
 * rows use when they are next drawn.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AutoCompleteHelper;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.util.Utils;

public class DirectoryAdapter extends BaseAdapter {

	/**
	 * Shared by all rows; every bind asks it to load the avatar into that row's photo view.
	 */
	private AvatarImageLoader photoLoader;
	/**
	 * Chooses the favorite icon behaviour: 2 and 3 hide it, 3 can also trigger paging, and 4 shows
	 * the add/remove toggle for non-local contacts.
	 */
	private int listMode;
	private String selectedId;
	private boolean selectable;
	private String searchQuery;
	private List<ChatContact> items;
	private View.OnClickListener favoriteClickListener;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Favorites as read at construction; isFavorite matches against it, and it never holds null
	 * after the constructor.
	 */
	private List<ContactRecord> favorites;
	/**
	 * Receives loadMore() when the last row is bound in mode 3 with result type 2.
	 */
	private AutoCompleteHelper listener;
	private int resultListType;
	private View.OnTouchListener touchListener;

	public DirectoryAdapter(Context context,  int listMode, List<ChatContact> items, View.OnClickListener favoriteClickListener, View.OnTouchListener touchListener, AutoCompleteHelper listener) {
		this.context = context;
        this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.photoLoader = new AvatarImageLoader(context);
		this.favoriteClickListener = favoriteClickListener;
		this.listMode = listMode;
		IrisApp irisApp = (IrisApp) context.getApplicationContext();
		favorites = irisApp.getDatabase().getFavorites();
		// The database may return null; an empty list keeps isFavorite from having to check for
		// it.
		if (favorites == null) {
			favorites = new ArrayList<ContactRecord>();
		}
		this.listener = listener;
		this.touchListener = touchListener;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ItemViewHolder itemViewHolder = null;
		ChatContact chatContact = null;

		// Guards against a position past the end of the list; chatContact then stays null.
		if (items != null && items.size() > position) {
			chatContact = items.get(position);
		}
		
		// Only a fresh row is inflated; a recycled convertView reuses the holder stored in its
		// tag.
		if ((v == null) && (convertView == null)) {

			v = inflater.inflate(R.layout.directory_list_item, null, false);
			itemViewHolder = new ItemViewHolder();
			itemViewHolder.container = v.findViewById(R.id.contact_detail_list_item);
			
			// The container's margin params are changed in place, so the layout must give it
			// margin layout params or this cast fails.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemViewHolder.container.getLayoutParams();
			lp.leftMargin = (int)v.getResources().getDimension(R.dimen.common_left_right_margin);
			
			itemViewHolder.firstNameView = (TextView) v.findViewById(R.id.first_name);
			itemViewHolder.lastNameView = (TextView) v.findViewById(R.id.last_name);
			itemViewHolder.photoView = (ImageView) v.findViewById(R.id.userPhoto);
			itemViewHolder.groupView = (TextView) v.findViewById(R.id.group);
			itemViewHolder.progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
			itemViewHolder.checkBox = (CheckBox)v.findViewById(R.id.checkBox);
			
			// The tinted checkbox drawable is made once per inflated row, not on every bind.
			Drawable checkboxDrawable = Utils.getWrappedTintedDrawable(R.drawable.checkbox_selector, R.color.PrimaryBackground);
			itemViewHolder.checkBox.setButtonDrawable(checkboxDrawable);
			
			itemViewHolder.favoriteView = (ImageView)v.findViewById(R.id.contact_favorite); 
			
			v.setTag(itemViewHolder);
			// The touch listener is attached only at inflation and stays with the view through
			// recycling.
			v.setOnTouchListener(touchListener);

		} else {
			itemViewHolder = (ItemViewHolder) v.getTag();
		}

		// Update the view
		if (itemViewHolder != null) {
			if (chatContact != null) {
				itemViewHolder.container.setVisibility(View.VISIBLE);
				// Resets the alpha that a favorite row in mode 4 dims to 0.2, since a recycled
				// view may still carry it.
				itemViewHolder.container.setAlpha(1f);
				itemViewHolder.progressBar.setVisibility(View.GONE);

				if (chatContact.isLocalContact()) {

					String name = Utils.getFormattedContactName(chatContact);
					itemViewHolder.firstNameView.setText(name);
					if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(name)) {
						// This is a case-insensitive match of the query within the name. For name
						// "Anna Smith" and query "smi", ix is 5 and characters 5 to 8 are bolded.
						// Only the first match is marked.
						int ix = name.toLowerCase().indexOf(searchQuery.toLowerCase());
						if( ix!= -1 ) {
							Spannable wordtoSpan = new SpannableString(name);
							wordtoSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ix, ix + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							itemViewHolder.firstNameView.setText(wordtoSpan);
						}
					}

				} else {
					
					String name = Utils.getFormattedContactName(chatContact);
					itemViewHolder.firstNameView.setText(name);
					// The full formatted name goes into the first-name view, so the last-name view
					// is blanked for remote rows.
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

				// The group label collapses entirely when there is no group name.
				if (!TextUtils.isEmpty(chatContact.getGroupName())) {
					itemViewHolder.groupView.setText(chatContact.getGroupName());
					itemViewHolder.groupView.setVisibility(View.VISIBLE);
				} else {
					itemViewHolder.groupView.setVisibility(View.GONE);
				}

				String displayName = "";
				if (TextUtils.isEmpty(chatContact.getFirstName())) {
					displayName = Utils.getContactDisplayName(chatContact); 
				} else {
					displayName = "" + chatContact.getFirstName().charAt(0) ;
				}
				
				// The avatar key is a local contact's lookup key, otherwise the user id. For
				// example, a remote contact with no user id and an empty phone number falls back
				// to its address.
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
					if (!chatContact.isLocalContact()) {
						photoLoader.loadForNumber(phoneNumber, itemViewHolder.photoView, chatContact, 2);	
					} else {
						photoLoader.loadForNumber(phoneNumber, itemViewHolder.photoView, chatContact, 2);	
					}
				}
				
				// The checkbox appears only while a selected id is set; a row is checked when its
				// selection id equals that id, ignoring case.
				if (!TextUtils.isEmpty(selectedId)) {
					itemViewHolder.checkBox.setVisibility(View.VISIBLE);
					if ((!TextUtils.isEmpty(chatContact.getSelectionId())) && selectedId.equalsIgnoreCase(chatContact.getSelectionId())) {
						itemViewHolder.checkBox.setChecked(true);
					} else {
						itemViewHolder.checkBox.setChecked(false);
					}
				} else  {
					itemViewHolder.checkBox.setVisibility(View.GONE);
				}
				
				if (listMode == 2) {
					itemViewHolder.favoriteView.setVisibility(View.GONE);
				} else if (listMode == 3) {
					itemViewHolder.favoriteView.setVisibility(View.GONE);
					// Paging: in mode 3 with result type 2, binding the final row requests the
					// next page from the helper; a null helper disables it.
					if (resultListType == 2){
						// Last row reached: ask for more results
						if ((getCount() == (position + 1)) && (listener != null)) {
							listener.loadMore();
						}
					}
				} else if (listMode == 4 && !chatContact.isLocalContact()) {
					// Rows already in favorites get the remove icon, a dimmed container and no
					// click listener on the container.
					if (isFavorite(chatContact)) {
						itemViewHolder.favoriteView.setImageResource(R.drawable.remove_favorite_selector);
						Utils.tintImage(itemViewHolder.favoriteView, R.color.PrimaryBackground);
						itemViewHolder.container.setAlpha(0.2f);
						itemViewHolder.container.setOnClickListener(null);
					} else {
						itemViewHolder.favoriteView.setImageResource(R.drawable.add_favorite_selector);
						Utils.tintImage(itemViewHolder.favoriteView, R.color.PrimaryBackground);
					}
					
					
					// Position and result type are stored on the favorite icon under resource-id
					// tag keys, so the shared click listener can tell which row and result list
					// was tapped.
					itemViewHolder.favoriteView.setTag(R.id.contact_selected_position, position);
					itemViewHolder.favoriteView.setTag(R.id.directory_result_list_type, resultListType);
					itemViewHolder.favoriteView.setVisibility(View.VISIBLE);
					itemViewHolder.favoriteView.setOnClickListener(favoriteClickListener);
				}
			} else {
				// chatContact is also null when the list holds a null entry; a null entry in the
				// last slot is shown as a loading spinner instead of a contact.
				if ((getCount() == (position + 1))) {
					itemViewHolder.container.setVisibility(View.GONE);
					itemViewHolder.progressBar.setVisibility(View.VISIBLE);
				}
			}
		}

		return v;
	}

	/**
	 * Matches with a probe ContactRecord keyed by user id, or by contact id when the user id is
	 * empty. List.contains compares using ContactRecord's equals.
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

	/**
	 * Caches a row's child views so getView skips findViewById on recycled rows.
	 */
	public static class ItemViewHolder {
		View container;
		TextView firstNameView;
		TextView lastNameView;
		ImageView photoView;
		TextView groupView;
		ProgressBar progressBar;
		CheckBox checkBox;
		ImageView favoriteView;
	}

	@Override
	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// No bounds check: a position outside the list throws, as List.get does.
		return (items != null) ? items.get(position) : null;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids change when the list changes.
		return position;
	}

}
