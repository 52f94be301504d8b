/*
 * Shows the directory screen: a RecyclerView driven by a DirectorySearchController, with this
 * fragment registered as its results, click and item-click listener. Tapping a favourite toggle
 * shows a progress indicator and syncs through ContactsManager, and onStatusChanged later
 * dismisses the indicator and refreshes the adapter. The empty-state icon and texts depend on the
 * search query length, the searchAllowed flag and whether the adapter is empty. onRefresh and
 * onError switch searchAllowed off and back on. Toolbar and menu setup differ between tablet and
 * phone layouts.
 */
package org.belrito.iris.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listener.ContactListener;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

import com.belrito.android.xsilibrary.model.ChatContact;

/**
 * Contact screen to display local directory and uc contacts search results.
 */
public class DirectoryFragment extends BaseFragment implements View.OnClickListener, HttpResponseListener, ContactListener, ListHelper.OnItemClickListener {

	/** Log Tag */
	public static final String TAG = "z";
	/** Default layout */
	private View rootView;

	private ImageView searchIcon;
	private RecyclerView directoryList;
	private DirectorySearchController adapter;
	private TextView emptyText;
	private TextView emptyTextTop;

	private String searchQuery;
	private boolean searchAllowed = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones use the options menu. On tablets it is off, and configureToolbar builds the
		// search menu through the activity instead.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Applies DirectoryTheme only to views inflated through the cloned inflater, not to the
		// whole activity.
		Context inflaterContext = new ContextThemeWrapper(inflater.getContext(),
				R.style.DirectoryTheme);
		LayoutInflater inflaterTheme = inflater.cloneInContext(inflaterContext);
		rootView = inflaterTheme.inflate(R.layout.fragment_directory, null, false);
		//create a tracker for the contacts fragment
		AnalyticsManager.getInstance().trackScreen("Directory");
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initViews must run first, because the hooks below and the empty-view helpers use the
		// adapter and views it creates.
		initViews(view);
		onDataChanged();
		onSearchCleared();
		onSearchAborted();
	}

	/**
	 * Initialize views and set the title
	 */
	public void initViews(View rootView) {

		emptyText = (TextView) rootView.findViewById(R.id.emptyText);
		emptyTextTop = (TextView) rootView.findViewById(R.id.emptyTextTop);
		emptyText.setTextColor(ColorUtils.getColor(getContext(), R.color.SecondaryText));
		emptyTextTop.setTextColor(ColorUtils.getColor(getContext(), R.color.SecondaryText));

		searchIcon = (ImageView) rootView.findViewById(R.id.search_big);
		Utils.tintImage(searchIcon, R.color.SymbolicGray);

		directoryList = (RecyclerView) rootView.findViewById(R.id.directory_list);
		// Before this runs the adapter is null, which is why updateEmptyViews and
		// updateTopEmptyText return early.
		adapter = new DirectorySearchController(getAppContext(),
				directoryList, 2);
		adapter.setResultsListener(this);
		adapter.setClickListener(this);

		// Routes row taps to onItemClick. Clicks on the favourite control inside a row reach
		// onClick through the adapter instead.
		ListHelper.addTo(directoryList).setOnItemClickListener(this);
		adapter.attach(this, rootView);

		getToolbar();
		setTitles(getString(R.string.directory), null, null, null, null);
	}

	@Override
	public int[] getMenuItemIds() {
		return new int[] {
				R.id.action_search, R.id.action_local_contacts
		};
	}

	@Override
	public void onClick(View view) {
		final int viewId = view.getId();

		int position;
		switch (viewId) {
			case R.id.contact_favorite:
				// The row's adapter position is stored as a view tag under
				// contact_selected_position and unboxed here.
				position = (int) view.getTag(R.id.contact_selected_position);
				ChatContact item = adapter.getItem(position);
				boolean isFavorite;
				// Contacts without a jid are looked up by their private user id, and all others by
				// jid.
				if (TextUtils.isEmpty(item.getJid())) {
					isFavorite = ContactsManager.getInstance().isFavoritePrivateId(item.getUserId());
				} else {
					isFavorite = ContactsManager.getInstance().isFavoriteContact(item.getJid());
				}
				// The progress indicator stays up until onStatusChanged receives 200, 300 or 400.
				Utils.showProgress(getActivity(), "");
				if (isFavorite) {
					AnalyticsManager.getInstance().trackRemoveContact();
				} else {
					AnalyticsManager.getInstance().trackAddContact();
				}
				// Requests the opposite of the current state and passes this fragment as the
				// listener that will receive onStatusChanged.
				ContactsManager.getInstance().syncContactFavorite(item, !isFavorite, this);
				break;
			default:
				break;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem itemSearch = menu.findItem(R.id.action_search);
		MenuItemCompat.setContentDescription(itemSearch, getString(R.string.search_contacts));
		if (itemSearch != null) {
			itemSearch.expandActionView();
			SearchView searchView = (SearchView) itemSearch.getActionView();
		}
		MenuItem item2 = menu.findItem(R.id.action_local_contacts);
		MenuItemCompat.setContentDescription(item2, getString(R.string.native_contacts_hint));
	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
		fragment.setToolbarMenu(toolbar, R.menu.main_menu, listener);
		if (getResources().getBoolean(R.bool.isTablet)) {
			HomeScreenActivity activity = ((HomeScreenActivity) getActivity());
			activity.setupSearchMenu(toolbar.getMenu());
		}
		// Called directly so the toolbar menu gets the same content descriptions and expanded
		// search view as the options menu.
		onPrepareOptionsMenu(toolbar.getMenu());
		fragment.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
	}

	@Override
	protected boolean onToolbarItemSelected(MenuItem item) {
		return this.onOptionsItemSelected(item);
	}

	@Override
	protected void configureNavigation(boolean rootState, int iconRedId, View.OnClickListener clickListener) {
		HomeScreenActivity activity = ((HomeScreenActivity) getActivity());
		// Always uses the close icon, whatever iconRedId is passed.
		activity.setNavigationState(rootState, clickListener, R.drawable.action_top_nav_close_icon);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_local_contacts) {
			// Opens the device's contacts app through ACTION_VIEW on the Contacts content URI.
			Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
			startActivity(intent);
			return true;
		}

		// Returning false leaves every other item to other handlers.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((HomeScreenActivity) getActivity()).enableMessagesAccessibility();
	}

	/** Helper method for updating empty views */
	public void updateEmptyViews(boolean disableSearch) {
		if (adapter == null) {
			return;
		}
		// With query "a" (length 1) and searchAllowed true, the search icon shows, and
		// disableSearch chooses which empty text appears. With "ab", or after onRefresh cleared
		// searchAllowed, all three views are hidden.
		if ((!TextUtils.isEmpty(searchQuery) && searchQuery.length() >= 2) || !searchAllowed) {
			searchIcon.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			emptyTextTop.setVisibility(View.GONE);
		} else {
			searchIcon.setVisibility(View.VISIBLE);
			emptyText.setVisibility(disableSearch ? View.GONE : View.VISIBLE);
			emptyTextTop.setVisibility(disableSearch ? View.VISIBLE : View.GONE);
		}
	}

	/** Update empty view text based on search and maintain no results text */
	public void updateTopEmptyText(String query) {
		if (adapter == null) {
			return;
		}
		// The top empty text is hidden once the query has 2 or more characters or the adapter
		// holds any item.
		if ((!TextUtils.isEmpty(query) && query.length() >= 2) || !adapter.isEmpty()) {
			emptyTextTop.setVisibility(View.GONE);
		} else {
			emptyTextTop.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStatusChanged(int responseCode) {
		// Only codes 200, 300 and 400 dismiss the progress started in onClick. Any other code
		// leaves it showing.
		if (responseCode == 200 || responseCode == 300 || responseCode == 400) {
			// Posted to the main thread because dismissing the progress and refreshing the adapter
			// both touch the UI.
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					Utils.dismissProgress();
					adapter.refresh();
				}
			});
		}
	}

	/**
	 * Set the search query and start a search
	 */
	public void setSearchQuery(String query) {
		searchQuery = query;
		adapter.search(query, 7);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter != null) {
			// The adapter is null if the view was created but initViews never ran.
			adapter.release();
		}
	}

	@Override
	public void onRefresh() {
		searchIcon.setVisibility(View.GONE);
		// Blocks the empty-state views in updateEmptyViews until onError sets searchAllowed back
		// to true.
		searchAllowed = false;
	}

	@Override
	public void onItemClick(RecyclerView parent, int position, View view) {
		ChatContact item = adapter.getItem(position);
		if (item != null) {
			// Local Contact instances get their display name copied from their name and open
			// native details. Every other item opens contact details. Both go under the
			// "contactInfo" key.
			if (item.isLocal() && item instanceof Contact) {
				item.setDisplayName(item.getName());
				Bundle bundle = new Bundle();
				bundle.putSerializable("contactInfo", item);
				((HomeScreenActivity) getActivity()).showNativeContactDetails(bundle);
			} else {
				Bundle bundle = new Bundle();
				bundle.putSerializable("contactInfo", item);
				((HomeScreenActivity) getActivity()).showContactDetails(bundle);
			}
		}
	}

	@Override
	public void onError() {
		searchIcon.setVisibility(View.VISIBLE);
		searchAllowed = true;
	}

	/**
	 * These hooks are empty here, so the calls to them in onViewCreated currently do nothing.
	 */
	public void onSearchCleared() {
	}

	public void onSearchAborted() {
	}

	public void onDataChanged() {
	}

	@Override
	public void onFlagChanged(boolean flag) {
	}

	@Override
	public void contactsLoaded(ArrayList<ChatContact> items) {
	}

	@Override
	public void contactChanged(ChatContact contacts) {
	}
}
