package org.belrito.iris.activity;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;
import com.belrito.android.util.AppLog;
import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapter.MenuAdapter;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.LinkItem;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.ContactProfileFragment;
import org.belrito.iris.fragment.DetailFragment;
import org.belrito.iris.fragment.LandingWebFragment;
import org.belrito.iris.fragment.NativeContactDetailsFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import retrofit2.Callback;

// Home screen activity: toolbar and drawer setup, the slider menu and its dialpad entry,
// intent handling and the sliding notification panel.
public class HomeScreenActivity extends FragmentBaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
		View.OnLongClickListener, SearchView.OnQueryTextListener, CallScreenHost,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityListener {

	private static final String TAG = "HomeScreenActivity";
	MenuItem menuItem;
	private Toolbar toolbar;
	private Toolbar drawerToolbar;

	private RecyclerView recyclerView;
	private MenuAdapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private DrawerLayout drawerLayout;

	private ArrayList<LinkItem> menuItems;
	private GoogleApiClient googleApiClient;
	private RelativeLayout bannerLayout;
	private View rootView;
	private ViewGroup rootLayout;

	private TextView callRoomIdText;
	private TextView joinRoomIdText;

	private TextView countText;
	private RelativeLayout bannerLayout2;

	private TextView headerSubtitle;
	private ImageView avatarImage;
	private ClipboardManager.OnPrimaryClipChangedListener listener;
	private Intent deferredInput;
	private boolean blockForDataSync;
	private SlidingLayer slidingLayer;
	private View notificationPanel;
	private ImageView cancelButton;
	private TextView noticeText;
	private TextView errorText;
	private View.OnClickListener clickListener;
	private OutgoingCallOptionListener callbackHandler;
	private boolean deferMissedCalls;
	private Drawable defaultNavIcon;
	private LocationRequest locationRequest = null;
	private Handler handler = new Handler();
	private long lastTimeMillis = 0L;

	@Override
	protected void onNewIntent(Intent intent) {
		AppLog.logDebug(TAG, "onNewIntent called");
		handleDeepLink(intent);
		MUCManager.getInstance().handlePendingIntent(this, intent);
		handleCallingIntent(intent);
	}

	private void handleCallingIntent(Intent intent) {
		AppLog.logDebug(TAG, "Handel calling module intent");
		if (intent != null) {
			if ("action_voicemail".equalsIgnoreCase(intent.getAction()) &&
					CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
				// Voicemail is shown only once login credentials exist, and the step is posted
				// rather than run inline.
				if (XsiSessionManager.getInstance().getLoginCredentials() != null) {
					postTask(() -> onVoicemailReady());
				}
			} else {
				if (CallingModuleManager.isInitialized()) {
					if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && deferMissedCalls) {
						// Keep the missed calls intent to handle it later
						deferredInput = intent;
						return;
					}
					CallingModuleManager.getInstance().handleCallsIntent(intent);
				}
			}
		}
		// This also runs for a null intent and for voicemail intents.
		handleIntentNavigation(intent);
	}

	private void onVoicemailReady() {
		showVoiceMail();
	}


	/*
	 * Builds the Google API client with the location services API, once.
	 */
	protected synchronized void buildGoogleApiClient() {
		// The null check inside a synchronized method means the client is built at most once.
		if (googleApiClient == null) {
			AppLog.logError(TAG, "Building Google API Client for GCM");
			googleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}
	}

	/*
	 * Create and update the slider menu based on the configuration
	 */
	public void updateSliderMenu() {
		AppLog.logDebug(TAG, "update slider menu");
		// The list is cleared rather than replaced, because the adapter was built with this same
		// instance and only sees changes made to it.
		if (menuItems == null) {
			menuItems = new ArrayList<>();
		} else {
			menuItems.clear();
		}
		menuItems.addAll(loadMenuItems(this, R.array.leftslidemenu));
		createWebLinkMenuItems();
		updateVoicemailMenu(false);
		updatePullCallMenu(false);
		if (adapter == null) {
			adapter = new MenuAdapter(this, menuItems);
			adapter.setClickListener(this);
			// Long click is only wired when not in UCaaS mode.
			if (!Utils.isUcaasMode()) {
				adapter.setLongClickListener(this);
			}
			callbackHandler = new OutgoingCallOptionListener();
			adapter.setSwitchListener(callbackHandler);
		} else {
			// The list is already refreshed. The notify is posted to the view's queue so it runs
			// on the UI thread after the current pass.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void updateDialpadMenu() {
		// The dialpad entry is managed only when the config allows it and the dialpad is not
		// already the home target. It is removed while a call is active, otherwise inserted before
		// divider 3.
		if (isDialpadEnabled() && null != adapter &&
				getTargetType() != DeploymentModel.TargetType.DIAL_PAD) {
			if (CallingModuleManager.getInstance().isCallActive()) {
				removeSliderItem(R.array.menu_dialpad, true);
			} else {
				insertSliderItem(R.array.menu_dialpad, R.array.menu_divider_3, false);
			}
		}
	}

	public boolean isDialpadEnabled() {
		ConfigDetailsBean config = getConfigDetailsBean();
		if (config != null) {
			return config.isDialpadDisplayEnabled();
		}
		// With no config the dialpad counts as enabled.
		return true;
	}

	private void removeSliderItem(int itemId, boolean notify) {
		LinkItem item = createMenuItem(this, itemId);
		if (null != menuItems && menuItems.contains(item)) {
			menuItems.remove(item);
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void insertSliderItem(int itemId, int referenceId, boolean notify) {
		LinkItem item = createMenuItem(this, itemId);
		// Lookups use a freshly built item, so matching relies on LinkItem equality rather than
		// identity. The contains check keeps the entry from being added twice.
		if (!menuItems.contains(item)) {
			if (itemId == R.array.menu_usevoip) {
				item.setHighlighted(notify);
			}
			LinkItem reference = createMenuItem(this, referenceId);
			int index = menuItems.indexOf(reference);
			// If the reference row is absent the item is not added, but the adapter is still
			// notified.
			if (index != -1) {
				menuItems.add(index, item);
			}
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void refreshActiveFragment() {
		DetailFragment frag = (DetailFragment) getSupportFragmentManager().findFragmentByTag(
				DetailFragment.TAG);
		if (frag != null) {
			frag.refresh();
		}
	}

	@Override
	public void getUiControls(View parent) {
		drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
		drawerToolbar = (Toolbar) findViewById(R.id.menu_tool_bar);
		toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
		bannerLayout = (RelativeLayout) findViewById(R.id.network_error_bar);
		rootView = findViewById(R.id.slider);
		recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
		rootLayout = (ViewGroup) findViewById(R.id.call_progress_bar);
		defaultNavIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
		Utils.tintDrawable(defaultNavIcon, R.color.PrimaryText);

		drawerToolbar.setBackgroundColor(ColorUtils.getColor(this, R.color.PrimaryBackground));
		drawerToolbar.setNavigationIcon(defaultNavIcon);

		toolbar.setBackgroundColor(ColorUtils.getColor(this, R.color.PrimaryBackground));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		callRoomIdText = (TextView) findViewById(R.id.callRoomId);
		callRoomIdText.setOnClickListener(this);
		callRoomIdText.setTextColor(ColorUtils.getColor(this, R.color.TertiaryBackground));

		joinRoomIdText = (TextView) findViewById(R.id.joinRoomId);
		joinRoomIdText.setOnClickListener(this);
		joinRoomIdText.setTextColor(ColorUtils.getColor(this, R.color.TertiaryBackground));

		bannerLayout2 = (RelativeLayout) findViewById(R.id.rooms_layout_root);

		countText = (TextView) findViewById(R.id.no_item_selected);
		countText.setTextColor(ColorUtils.getColor(this, R.color.DimmedText));
		countText.setBackgroundColor(ColorUtils.getColor(this, R.color.ContentBackground));
		// While blocked for data sync, the first screen is shown 5 seconds later instead of at
		// once.
		if (blockForDataSync) {
			handler.postDelayed(() -> ensureScreenShown(parent), 5000);
		} else {
			showDefaultScreen(parent);
		}

		if (getResources().getBoolean(R.bool.isTablet)) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			ViewGroup.LayoutParams rContainer = rootView.getLayoutParams();
			// Drawer width on tablets is a third of the screen in landscape. In portrait it is 60%
			// below 600 px, 50% up to 800 px and 43% above. For example 500 gives 300, 800 gives
			// 400 and 1200 gives 516.
			if (Utils.isTabletLandscape()) {
				rContainer.width = displayMetrics.widthPixels / 3;
			} else {
				if (displayMetrics.widthPixels < 600) {
					rContainer.width = (int) (displayMetrics.widthPixels * 0.6);
				} else if (displayMetrics.widthPixels <= 800) {
					rContainer.width = (int) (displayMetrics.widthPixels * 0.5);
				} else {
					rContainer.width = (int) (displayMetrics.widthPixels * 0.43);
				}
			}
			rootView.setLayoutParams(rContainer);
		}
		// Slider setup is posted so it runs on a later looper pass, after the rest of this method.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupSlider();
			}
		});
	}

	private void ensureScreenShown(View parent) {
		showDefaultScreen(parent);
	}

	private void showDefaultScreen(View parent) {
		// A null parent picks the first screen from the target type, with messages as the
		// fallback. Otherwise only the home state is applied.
		if (parent == null) {
			if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
				showPrimaryWeb(false);
			} else if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS) {
				showCalls((Bundle) null, (FragmentManager)null);
			} else if (getTargetType() == DeploymentModel.TargetType.DIAL_PAD) {
				showDialPad(null,null);
			} else {
				openMessages();
			}
		}
		applyHomeState();
	}

	/*
     * Perform the initial setup of the slider menu
     */
	private void setupSlider() {
		recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		updateSliderMenu();

		recyclerView.setAdapter(adapter);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		rootLayout.setOnClickListener(this);
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				try {
					// The same method takes TimeUnit.HOURS.toMillis(1), or 3,600,000 ms, below.
					// Here 360000 is six minutes.
					CallingModuleManager.getInstance().refreshVoiceMailCount(360000);
					hideKeyboard();
					clearPendingState();
					// The presence holder is shown only while system notifications are pending.
					if (SystemNotificationManager.getInstance().getCount() > 0) {
						adapter.getPresenceHolder().setVisibility(View.VISIBLE);
					} else {
						adapter.getPresenceHolder().setVisibility(View.GONE);
					}
					adapter.getPresenceHolder().bindContext(getApplicationContext());
					syncPresenceBlocking(10000, false);
					if (!Utils.isLimitedMode()) {
						refreshNetworkData();
					}
					clearStoredNotification();
					refreshDrawerState();
					adapter.notifyDataSetChanged();
				} catch (Exception t) {
					AppLog.logException(TAG, t.getMessage(), t);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// The landing web page reloads on close only after a long background and only for
				// the web-view target.
				if (isBackgroundedLong() && getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
					Fragment webFrag = getSupportFragmentManager().
							findFragmentByTag(LandingWebFragment.TAG);
					if (webFrag != null) {
						((LandingWebFragment) webFrag).refresh();
					}
				}
				if (recyclerView.getLayoutManager() != null) {
					// The menu is scrolled back to the top so the next open starts there.
					recyclerView.getLayoutManager().scrollToPosition(0);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});
		applyNavigationState(true, null, -1);
		// The toggle listener is created once and reused on later setups.
		if (null == clickListener) {
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (drawerLayout.isDrawerOpen(Gravity.START)) {
						drawerLayout.closeDrawer(Gravity.START);
					} else {
						drawerLayout.openDrawer(Gravity.START);
					}
				}
			};
		}
		drawerToolbar.setNavigationOnClickListener(clickListener);
		GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent motionEvent) {
				return true;
			}

		});
		setOverflowButtonColor();
		recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
				View child = view.findChildViewUnder(e.getX(), e.getY());
				// The detector only returns true from onSingleTapUp, so only a finished tap is
				// intercepted. Down and move events pass through, which keeps the list scrollable.
				if (child != null && gestureDetector.onTouchEvent(e)) {
					int position = view.getChildAdapterPosition(child);
					// Row 0 is never intercepted, so its touches reach the row's own views.
					if (position == 0) {
						return false;
					}
					if (position != RecyclerView.NO_POSITION) {
						LinkItem linkObject = menuItems.get(position);
						LinkItem clickedItem = menuItems.get(position);
						// The VoIP row flips its highlight through callbackHandler and consumes
						// the tap. With no handler it returns false, so the row's switch gets the
						// touch.
						if (clickedItem.getKey() == getResources().getInteger(R.integer.menu_use_voip)) {
							if (null != callbackHandler) {
								callbackHandler.setOutgoingCallOption(linkObject, !linkObject.isHighlighted());
								return true;
							} else {
								View toggle = child.findViewById(R.id.slideswitch);
								if (toggle != null) {
									Rect bounds = new Rect();
									toggle.getHitRect(bounds);
									return false;
								}
							}
						}
						// The apps divider row does nothing on tap.
						if (clickedItem.getKey() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
							return false;
						}
						drawerLayout.closeDrawers();
						if (position < 0 || position >= menuItems.size()) {
							return false;
						}
						int itemId = menuItems.get(position).getKey();
						// On tablets the ids listed in shouldOpenAsFragment open in a dialog. The
						// dialog gets the item id and its list position.
						if (getResources().getBoolean(R.bool.isTablet) && shouldOpenAsFragment(itemId)) {
							Bundle inputBundle = new Bundle();
							inputBundle.putInt("fragmentId", itemId);
							inputBundle.putInt("position", position);
							showCommonDialog(inputBundle);
							return true;
						}
						navigateByOption(position, itemId, null, null);
					}
					return true;
				} else
					return false;
			}

			@Override
			public void onTouchEvent(RecyclerView view, MotionEvent e) {
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean iBuy) {
			}
		});
		setupNotificationPanel();
	}

	/*
	 * Menu items that open in a dialog on tablets
	 */
	private boolean shouldOpenAsFragment(int itemId) {
		switch (itemId) {
			case 1005:
			case 1006:
			case 1007:
			case 1009:
			case 1013:
			// Case 1025 falls through to default when visual voicemail is off. There only 1018 can
			// return true, so 1025 then opens full screen.
			case 1014:
			case 1015:
			case 1034:
				return true;
			case 1025:
				if (CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
					return true;
				}
			default:
				ConfigDetailsBean bean = getConfigDetailsBean();
				if (bean != null) {
					// Item 1018 opens as a dialog only when a link bean exists and its type is not
					// "direct". With no config at all, every item outside the fixed list opens
					// full screen.
					LinkBean linkBean = bean.getLinkBean();
					return (itemId == 1018 &&
							(linkBean != null && !linkBean.getType().equals("direct")));
				} else {
					//ideal case - if we have no config then show all as full screen
					return false;
				}
		}
	}

	private void refreshNetworkData() {
		HttpManager.getInstance().fetchOwnVCard();
	}

	public void requestDataRefresh(boolean preserve) {
		HttpManager.getInstance().getUserPresence((Callback) null);
	}


	/**
	 * Sets up the sliding notification panel.
	 */
	private void setupNotificationPanel() {
		slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
		slidingLayer.setStickTo(-5);

		RelativeLayout.LayoutParams rlParams =
				(RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
		rlParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		rlParams.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		slidingLayer.setLayoutParams(rlParams);

		cancelButton = (ImageView) findViewById(R.id.cancel);
		Drawable d = cancelButton.getDrawable();
		if (d != null) {
			// mutate() keeps the tint from changing other users of the same drawable.
			Utils.tintDrawable(d.mutate(), R.color.TertiaryContentText);
		}
		cancelButton.setOnClickListener(this);
		notificationPanel = findViewById(R.id.notificationPanel);
		notificationPanel.setOnClickListener(this);
		noticeText = (TextView) findViewById(R.id.notification);
		errorText = (TextView) findViewById(R.id.notificationCount);
		headerSubtitle = (TextView) findViewById(R.id.more);
		headerSubtitle.setOnClickListener(this);
		headerSubtitle.getPaint().setUnderlineText(true);
		avatarImage = (ImageView) findViewById(R.id.cancel);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SystemNotificationManager.getInstance().setListener(HomeScreenActivity.this);
				CallingModuleManager.getInstance().refreshVoiceMailCount(TimeUnit.HOURS.toMillis(1));
			}
		}, blockForDataSync ? 10000 : 500);
	}


	/**
	 * Shows the given notification on the sliding panel.
	 *
	 * @param errorInfo the notification to show
	 */
	public void showNotification(ErrorInfo errorInfo) {
		noticeText.setText(errorInfo.getMessage());
		// The count line is hidden when there are no pending notifications.
		if (SystemNotificationManager.getInstance().getCount() > 0) {
			errorText.setVisibility(View.VISIBLE);
			errorText
					.setText(String.format(getString(R.string.notification_count),
							SystemNotificationManager.getInstance().getCount()));
		} else {
			errorText.setVisibility(View.GONE);
		}
		if (errorInfo.getType() == 1012 || errorInfo.getType() == 1018) {
			avatarImage.setVisibility(View.VISIBLE);
		} else {
			avatarImage.setVisibility(View.GONE);
		}
		dispatchSelection(errorInfo);
		updateHamburgerIcon();
	}


	private int countFragments() {
		int count = 0;
		List<Fragment> frags = getSupportFragmentManager().getFragments();
		// The fragment list may hold null entries, and only non-null ones are counted.
		if (frags != null) {
			for (Fragment x : frags) {
				if (x != null) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Whether the current screen is a root screen for the deployment's target type.
	 */
	private boolean isOnRootScreen() {
		DeploymentModel.TargetType type = getTargetType();
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// One back stack entry, one live fragment or a long background all count as the root
		// screen. Otherwise only call history under messaging, or a contact screen under recent
		// calls, does.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1 ||
				countFragments() == 1 || isBackgroundedLong()) {
			return true;
		} else if (frag != null) {
			if (type == DeploymentModel.TargetType.MESSAGING && frag instanceof CallHistoryFragment) {
				return true;
			} else if (type == DeploymentModel.TargetType.RECENT_CALLS &&
					(frag instanceof ContactProfileFragment || frag instanceof
							NativeContactDetailsFragment)) {
				return true;
			}
		}
		return false;
	}

}
