package org.belrito.iris.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.contact.ChatContact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.callbacks.ui.CallScreenFragment;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.AnywhereFragment;
import org.belrito.iris.fragment.CallForwardFragment;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.fragment.LandingWebFragment;
import org.belrito.iris.fragment.LocationEditFragment;
import org.belrito.iris.fragment.MeetingFragment;
import org.belrito.iris.fragment.MessagesFragment;
import org.belrito.iris.fragment.NewCallFragment;
import org.belrito.iris.fragment.ToolbarExemptFragment;
import org.belrito.iris.fragment.UserProfileFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.listener.LocationCallback;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main home screen. It hosts fragments in content_frame and menu_frame, owns the call banner,
 * routes deep-link intents and runs the device location-settings check used by location tracking.
 */
public class HomeScreenActivity extends FragmentBaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallScreenHost,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,ActivityListener
{

	private ViewGroup rootLayout;
	private TextView callScreenText;
	private TextView callRoomIdText;
	private RelativeLayout bannerLayout1;
	private Intent launchIntent;

	MenuItem menuItem;
	private Toolbar toolbar;

	private GoogleApiClient googleApiClient;
	private Status apiStatus;
	private boolean deferIntents;

	private LocationCallback contactInfo;

	private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
	private LocationRequest locationRequest = null;
	private Handler handler = new Handler();


	private void handleDeepLink(Intent intent) {

		if (intent == null){
            return;
        }
        String msgId = intent.getStringExtra("msgId");
        String callTypeKey = null;

        // A message id wins over every other extra. Thread, call and action extras are then
        // ignored.
        if (!TextUtils.isEmpty(msgId)) {
            AppLog.logVerbose("DeepLink", "Launching the ChatWindowFragment by using Message Id");
            openMessageById(msgId);
        } else {
            List<String> recipients = intent.getStringArrayListExtra("recipients");
            callTypeKey = intent.getStringExtra("launch-type");
            String actionType = intent.getStringExtra("launch-action");

            // A "message" action opens a chat only in full mode and only with a thread id.
            // Otherwise it does nothing.
            if ("message".equalsIgnoreCase(actionType)) {
                if (Utils.isFullMode()) {
                    String threadId = intent.getStringExtra("threadId");
                    if (threadId != null) {
                        AppLog.logVerbose("DeepLink",
                                "Launching the ChatWindowFragment by using Thread Id");
                        openChatByThreadId(threadId, recipients, callTypeKey);
                    }
                }
            } else if (!TextUtils.isEmpty(callTypeKey)) {
                // Only the first recipient is used for calls. An empty or missing list does
                // nothing.
                if (recipients != null && recipients.size() > 0) {
                    String target = recipients.get(0);

                    if ("number".equalsIgnoreCase(callTypeKey)) {
                        AppLog.logDebug("DeepLink", "Calling Number thru deep link : number=" + target);
                        // Spaces are removed before the phone separators are stripped.
                        String callTarget = Utils.stripPhoneSeparators(target.replace(" ", ""));
                        callNumber(callTarget);
                    } else {
                        String matchingBridge = null;
                        AppLog.logDebug("DeepLink", "Calling Room thru deep link : type=" + callTypeKey
                                + ", recipient=" + target);
                        ContactRecord cr = ((IrisApp) getApplicationContext()).getDatabase()
                                .getContactRecord(target);

                        // A missing record leaves matchingBridge null, which triggers the lookup
                        // on a worker thread below. A record with no type-3 number does the same.
                        if (cr == null) {
                            matchingBridge = null;
                        } else if ("contact".equalsIgnoreCase(callTypeKey)) {
                            String number = Utils.getPrimaryNumber(cr);
                            AppLog.logDebug("DeepLink", "Calling Number thru deep link : number=" + target);
                            callNumber(number);
                            return ;
                        } else {
                            List<ContactNumber> numbers = cr.getContactNumbers();
                            if (numbers != null) {
                                // the first number of type 3 holds the bridge details
                                for (ContactNumber contactNumber : numbers) {
                                    if (contactNumber.getNumberType() == 3) {
                                        matchingBridge = XsiSessionManager.resolveBridgeId(contactNumber
                                                .getNumberValue());
                                        AppLog.logDebug("DeepLink",
                                                "Deep link invocation. Found bridge details in DB for "
                                                        + target + "\tBridge: " + matchingBridge + ", roomId: "
                                                        + contactNumber.getRoomId());
                                        break;
                                    }
                                }
                            }
                        }

                        if (matchingBridge == null) {
                            Utils.showProgress(this, "");
                            final String type = callTypeKey;
                            final String someTarget = target;
                            new Thread(() -> requestContactDetails(someTarget, type)).start();
                        } else {

                            AnalyticsManager.getInstance().trackCallContactRoom(null);
                            CallLauncher.getInstance().placeCallToContact(
                                    HomeScreenActivity.this, cr, 1);
                        }
                    }
                }
            } else {
                CallingModuleManager.getInstance().handleDeepLink(actionType, recipients);
            }
        }

        // This is not a pure check. When it returns true it also opens the shared-text screen, so
        // call it once per intent. The contact-call path that returns early above never reaches
        // it.
        if (!isLaunchedBySendIntent(intent)) {
            AppLog.logVerbose("HomeScreenActivity",
                    "Displaying progress bar only when activity is not launched by SEND intent");
            if (!Utils.isLimitedMode() && HttpManager.getInstance().isConfigLoaded()) {
                if (!TextUtils.isEmpty(callTypeKey)) {
                    callTypeKey.equalsIgnoreCase("GcJoin");
                }
            }
        }
    }

	/**
	 * Runs on a worker thread. Both outcomes that place a call are handed back to the UI thread.
	 * When no contact is found, the only action is a log line.
	 */
	private void requestContactDetails(final String target, String callTypeKey) {
		AppLog.logDebug("DeepLink", "Deep link Requesting contact details for " + target);
		ChatContact chatContact = XsiSessionManager.getInstance().lookupContactDetail(target);
		if (chatContact != null) {
			if ("contact".equalsIgnoreCase(callTypeKey)) {
				final String number = Utils.getPrimaryNumber(ContactsManager.getInstance().toContact(
						chatContact));
				runOnUiThread(() -> openChatWithNumber(number));
			} else {
				AnalyticsManager.getInstance().trackCallContactRoom(null);
				runOnUiThread(() -> openContactChat(chatContact));
			}
		} else {
			AppLog.logDebug("DeepLink",
					"Deep link invocation failed for type " + callTypeKey + " for " + target);
		}
	}

	private void openChatWithNumber(final String number) {
		CallLauncher.getInstance().placeCall(HomeScreenActivity.this, number, 1);
	}

	private void openContactChat(final ChatContact chatContact) {
		CallLauncher.getInstance().placeCallToChatContact(HomeScreenActivity.this,
				chatContact, 1);
	}

	/**
	 * Always allows the launch. A share intent is only logged here.
	 */
	@Override
	public boolean canContinueLaunch() {
		Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			AppLog.logVerbose("HomeScreenActivity", "canLaunchActivity(): Called this activity via Share Intent");
		}
		return true;
	}



	/**
	 * Only a text/plain ACTION_SEND in full mode counts. The action and type are read from
	 * getIntent(), not from the intent argument. Any other share type, or the same intent in
	 * another mode, returns false and opens nothing.
	 */
	private boolean isLaunchedBySendIntent(Intent intent) {
		String action = getIntent().getAction();
		String type = getIntent().getType();
		if (Utils.isFullMode()
				&& Intent.ACTION_SEND.equals(action)
				&& type != null && "text/plain".equals(type)) {
			showSharedText(true, null, 2,
					getIntent().getStringExtra(Intent.EXTRA_TEXT));
			return true;
		}


		return false;
	}

	/**
	 * The database read runs off the UI thread. An unknown id opens nothing.
	 */
	private void openMessageById(final String messageId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final MessageBean msg = ((IrisApp) HomeScreenActivity.this.getApplication()).getDatabase()
						.getMessageById(messageId);
				if(msg == null){
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openMessage(msg);
					}
				});
			}
		}).start();
	}

	private void openChatByThreadId(final String threadId,final List<String> recipients,final String chatType) {
		new Thread(() -> openThreadOrRecipients(threadId,chatType,recipients)).start();
	}

	/**
	 * Runs on a worker thread. An existing thread opens its first returned message. With no
	 * messages, placeholder contacts are built from the raw recipient ids. With no recipients
	 * either, nothing happens.
	 */
	private void openThreadOrRecipients(final String threadId,final String chatType,final List<String> recipients)
	{
		ArrayList<MessageBean> threadList = ((IrisApp) getApplication()).getDatabase().getMessagesByThread(threadId,
				1,chatType);
		if(threadList == null || threadList.size() == 0){
			if(recipients == null || recipients.size() == 0){
				return;
			}
			else{
				List<ChatContact> recipientList = new ArrayList<>();
				for (String recipient : recipients) {
					// The placeholder uses the recipient id as both jid and display name, and sets
					// every other field to an empty string.
					ChatContact c = new ChatContact();
					c.setJid(recipient);
					c.setDisplayName(recipient);
					c.setWorkPhone("");
					c.setPersonalPhone("");
					c.setMobilePhone("");
					c.setPagerNumber("");
					c.setEmail("");
					c.setStatusText("");
					recipientList.add(c);
				}
				final List<ChatContact> finalRecipientList = recipientList;
				runOnUiThread(() -> {
					showRecipientsMessage(finalRecipientList, chatType);

				});
				return;
			}
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showMessage(threadList);
				}
			});
			return;
		}
	}

	private void showRecipientsMessage(List<ChatContact> recipientList, String chatType){
		// A "chat" type opens recipient mode 2, and anything else opens mode 4. The progress
		// dialog is dismissed afterwards.
		showRecipientsScreen(false, recipientList, "chat".equalsIgnoreCase(chatType)?2:4);
		Utils.dismissProgress();
	}

	private void showMessage(ArrayList<MessageBean> threadList) {
		openMessage(threadList.get(0));
	}

	/**
	 * The resource value is both the default passed into the config and the result when no config
	 * is loaded, so both paths agree when the config omits the setting.
	 */
	private int getPasswordExpiryWarnDays() {
		ConfigDetailsBean configDetails = Utils.getConfigDetails();
		if (configDetails != null) {
			return configDetails.getPasswordExpiryWarnBeforeDays(getResources()
					.getInteger(ca.bell.btcmobile.R.integer.passwordExpiryWarnBeforeDays));
		}
		return getResources().getInteger(ca.bell.btcmobile.R.integer.passwordExpiryWarnBeforeDays);
	}

	private void checkPasswordExpiry() {
		if (!Utils.isPasswordExpiryCheckEnabled()) {
			return;
		}
		UserProfileData profileData = XsiSessionManager.getInstance().getUserProfileData();
		if (profileData != null) {
			String passwordExpiresDays = profileData.getPasswordExpiresDays();
			if (!TextUtils.isEmpty(passwordExpiresDays)) {
				long daysLeft = Utils.parseExpiryDays(passwordExpiresDays);
				long warnDays = getPasswordExpiryWarnDays();
				AppLog.logDebug("HomeScreenActivity",
						"Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:"
						+ passwordExpiresDays + "]");
				// Order of ranges: 1..warnDays shows the once-a-day reminder, and 0 or less sends
				// the user straight to Update Password. Values above warnDays do nothing.
				if (daysLeft > 0L && daysLeft <= warnDays) {
					long lastShown = PreferenceUtil.getInstance()
							.getPasswordExpiryDialogTime(HttpManager.getInstance().getUserId());
					// the reminder is shown at most once a day
					if (System.currentTimeMillis() >= lastShown + 86400000L) {
						AppLog.logDebug("HomeScreenActivity", "Displaying Password Expiry dialog");
						Utils.showPasswordExpiryDialog(this, daysLeft);
					}
				} else if (daysLeft <= 0L) {
					AppLog.logDebug("HomeScreenActivity",
							"Launching the Update Password page since the password was already expired.[ExpiryDays:"
							+ passwordExpiresDays + "]");
					LoginHelper.showUpdatePassword(this);
					return;
				}
			}
		} else {
			AppLog.logDebug("HomeScreenActivity", "User profile Data is null, skipping expiry check");
		}
	}

	private void checkTokenExpiry() {
		Long tokenExpiry = PreferenceUtil.getTokenExpiry();
		// -1 means no token expiry is stored, and the whole check is skipped.
		if (tokenExpiry.longValue() != -1L) {
			Long expiryMillis = tokenExpiry * 1000L;
			// The stored expiry is in seconds, hence the multiply by 1000. TimeUnit truncates, so
			// 72.9 hours left becomes 72 and falls in the 2-day bucket. An expired token gives
			// negative hours and lands in the 0 bucket.
			long hoursLeft = TimeUnit.MILLISECONDS.toHours(expiryMillis - System.currentTimeMillis());
			AppLog.logDebug("HomeScreenActivity",
					"Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + expiryMillis
					+ "]");
			// Integer.MAX_VALUE marks "more than 96 hours left", which the check below treats as
			// no dialog. For example, 80 hours gives 3, 30 hours gives 1 and 100 hours shows
			// nothing.
			int daysLeft = Integer.MAX_VALUE;
			if (hoursLeft > 72L && hoursLeft <= 96L) {
				daysLeft = 3;
			} else if (hoursLeft > 48L && hoursLeft <= 72L) {
				daysLeft = 2;
			} else if (hoursLeft > 24L && hoursLeft <= 48L) {
				daysLeft = 1;
			} else if (hoursLeft <= 24L) {
				daysLeft = 0;
			}
			if (daysLeft <= 3) {
				Utils.showTokenExpiryDialog(this, Integer.valueOf(daysLeft));
			}
		}
	}

	public void updateToolbarForCurrentFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(ca.bell.btcmobile.R.id.content_frame);
		// Toolbar-exempt fragments keep whatever toolbar state they set themselves.
		if (fragment != null && !(fragment instanceof ToolbarExemptFragment)) {
			updateToolbarForFragment(fragment);
		}
	}

	public void updateToolbarForFragment(Fragment fragment) {
		// Posted rather than called directly, so the options menu is rebuilt after the current
		// fragment transaction finishes.
		postTask(new Runnable() {
			@Override
			public void run() {
				HomeScreenActivity.this.invalidateOptionsMenu();
			}
		});
		// The call screen hides the toolbar entirely. Every other fragment goes through the normal
		// visibility rules.
		if (fragment instanceof CallScreenFragment) {
			toolbar.setVisibility(View.GONE);
		} else {
			updateToolbarVisibility();
		}
		if (!(fragment instanceof CallForwardFragment) && !(fragment instanceof AnywhereFragment)
				&& !(fragment instanceof UserProfileFragment) && !(fragment instanceof LocationEditFragment)
				&& !(fragment instanceof MeetingFragment)) {
			TextView cancelView = (TextView) toolbar.findViewById(ca.bell.btcmobile.R.id.toolbar_cancel);
			if (cancelView != null) {
				cancelView.setText(ca.bell.btcmobile.R.string.cancel);
				cancelView.setVisibility(View.GONE);
			}
			View toolbarRoot = toolbar.findViewById(ca.bell.btcmobile.R.id.customToolbarRoot);
			if (toolbarRoot != null) {
				ViewGroup.LayoutParams layoutParams = toolbarRoot.getLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				toolbarRoot.setLayoutParams(layoutParams);
			}
		} else {
			// these screens show a Save button, so the custom toolbar area is narrowed to fit it
			TextView saveView = (TextView) toolbar.findViewById(ca.bell.btcmobile.R.id.toolbar_cancel);
			saveView.setText(ca.bell.btcmobile.R.string.save);
			saveView.setVisibility(View.VISIBLE);
			// Measuring with unspecified specs gives the button's natural width before layout has
			// run, which the width calculation below needs.
			saveView.measure(0, 0);
			WindowManager windowManager = (WindowManager) getSystemService("window");
			Point screenSize = new Point();
			windowManager.getDefaultDisplay().getSize(screenSize);
			int measuredWidth = saveView.getMeasuredWidth();
			// Width left for the custom toolbar after the Save button, the nav icon and a fixed
			// 100 px margin. Example: a 1080 px screen, a 200 px button and a 144 px icon give
			// 1080 - 200 - 144 - 100 = 636 px.
			int rootWidth = screenSize.x - measuredWidth
					- getResources().getDimensionPixelSize(ca.bell.btcmobile.R.dimen.toolbar_nav_icon_width) - 100;
			View toolbarRoot = toolbar.findViewById(ca.bell.btcmobile.R.id.customToolbarRoot);
			if (toolbarRoot != null) {
				ViewGroup.LayoutParams layoutParams = toolbarRoot.getLayoutParams();
				layoutParams.width = rootWidth;
				toolbarRoot.setLayoutParams(layoutParams);
			}
		}
		if (getTargetType() == DeploymentModel.TargetType.MESSAGING && fragment instanceof MessagesFragment
				|| getTargetType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof LandingWebFragment
				|| getTargetType() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof CallHistoryFragment
				|| getTargetType() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialpadFragment) {
			applyNavigationState(true, null, -1);
		}
		// A back stack of exactly one entry means the landing web page is the root screen.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1
				&& getTargetType() == DeploymentModel.TargetType.WEB_VIEW
				&& fragment != null && fragment instanceof LandingWebFragment) {
			((LandingWebFragment) fragment).performWebAction(101);
		}
		// In dual pane the root state holds two back-stack entries, so 2 counts as root there as
		// well as 1.
		if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS
				&& (getSupportFragmentManager().getBackStackEntryCount() == 1
				|| getSupportFragmentManager().getBackStackEntryCount() == 2 && Utils.isDualPane())) {
			Fragment menuFragment = getSupportFragmentManager().findFragmentById(ca.bell.btcmobile.R.id.menu_frame);
			if (menuFragment != null && menuFragment instanceof CallHistoryFragment) {
				((CallHistoryFragment) menuFragment).refreshCalls();
			}
		}
		updateCallBanner();
	}

	/**
	 * Full screen is used only while a call is active and the call screen fills the content frame.
	 * The banner shows during an active call on tablets and wide layouts, or when the content is
	 * not a call, new-call or dialpad screen.
	 */
	public void updateCallBanner() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(ca.bell.btcmobile.R.id.content_frame);
		if (CallingModuleManager.getInstance().hasActiveCall() && fragment instanceof CallScreenFragment) {
			enterFullScreen();
		} else {
			exitFullScreen();
		}
		if (CallingModuleManager.getInstance().hasActiveCall()
				&& (getResources().getBoolean(ca.bell.btcmobile.R.bool.isTablet) || isWideLayout()
				|| !(fragment instanceof CallScreenFragment) && !(fragment instanceof NewCallFragment)
				&& !(fragment instanceof DialpadFragment))) {
			setStatusBarColor(ca.bell.btcmobile.R.color.SymbolicRed);
			rootLayout.setVisibility(View.VISIBLE);
		} else {
			((TextView) rootLayout.findViewById(ca.bell.btcmobile.R.id.callProgressText)).setText("");
			setStatusBarColor(ca.bell.btcmobile.R.color.PrimaryBackground);
			rootLayout.setVisibility(View.GONE);
			// onCallBannerHidden runs 200 ms after the banner is set to GONE, not at once.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					HomeScreenActivity.this.onCallBannerHidden();
				}
			}, 200L);
		}
	}

	public void setCallProgressText(String text) {
		// Progress text is dropped while the banner is hidden. The next update after the banner
		// shows will fill it.
		if (rootLayout.getVisibility() == View.VISIBLE) {
			((TextView) rootLayout.findViewById(ca.bell.btcmobile.R.id.callProgressText)).setText(text);
		}
	}

	private void enterFullScreen() {
		getWindow().setFlags(1024, 1024);
		getWindow().getDecorView().setSystemUiVisibility(4);
	}

	/**
	 * Clears the same window flag and resets the same decor flags that enterFullScreen sets, so
	 * the two calls undo each other.
	 */
	private void exitFullScreen() {
		getWindow().clearFlags(1024);
		getWindow().getDecorView().setSystemUiVisibility(0);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// When deferIntents is set, services resume synchronously and the web landing action runs.
		// Otherwise resumption is posted to run after onStart returns, and the web action is
		// skipped.
		if (deferIntents) {
			resumeBackgroundServices(true);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					resumeBackgroundServices(false);
				}
			});
		}
	}

	private void resumeBackgroundServices(boolean webViewAction) {
		if (googleApiClient != null) {
			if (googleApiClient.isConnected()) {
				PresenceManager.getInstance().startLocationUpdates(googleApiClient);
			} else {
				googleApiClient.connect();
			}
		}

		// Receiver registration failures are only logged, so the message fetch and the remaining
		// resume steps still run.
		try {
			registerTrackedReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		} catch (Exception e) {
			AppLog.logException("HomeScreenActivity", e.getMessage(), e);
		}
		NetworkUtils networkUtils = NetworkUtils.getInstance();
		if (networkUtils.isConnected(this)) {
			// The fetch runs only with a network connection. FORCE_MH forces it once, and the flag
			// is consumed before the request is sent. A failed request is ignored and does not set
			// the flag again.
			if (PreferenceUtil.getBoolean("FORCE_MH", false)
					|| Utils.isBackgroundedLong()
					|| Utils.isPresenceEnabled()) {
					PreferenceUtil.setBoolean("FORCE_MH", false);
					AppLog.logDebug("HomeScreenActivity", "Request for get messages");
					HttpManager.getInstance().fetchMessagesSince(PreferenceUtil.getLastSyncTime(),
							new Callback<MessageResponse>() {
								@Override
								public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
									if (Utils.isPresenceEnabled()) {
										AppLog.logDebug("HomeScreenActivity", "Get Presence");
										// Presence refresh happens only after the message fetch
										// succeeds. View updates are moved to the UI thread.
										requestDataRefresh(false);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												refreshPresenceViews(false);
											}
										});
									}
								}

								@Override
								public void onFailure(Call<MessageResponse> call, Throwable t) {
								}
							});
			}
		}

		PreferenceUtil.getInstance().setLong("BACKGROUND_START_TIME", 0L);
		postTask(new Runnable() {
			@Override
			public void run() {
				checkPasswordExpiry();
			}
		});

		// The IM head service is stopped whenever the home screen resumes its background work.
		Intent intent2 = new Intent(this, IMHeadService.class);
		stopService(intent2);

		if (webViewAction && this.getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
			Fragment landingWebFragment = getSupportFragmentManager().findFragmentByTag(LandingWebFragment.TAG);
			if (landingWebFragment != null) {
				((LandingWebFragment) landingWebFragment).performWebAction(100);
			}
		}
	}

	public void startLocationTracking(LocationCallback callback)
	{
		PermissionHelper.runWithPermission(this, () -> checkLocationSettings(callback));
	}

	private void checkLocationSettings(LocationCallback callback) {
		// Only one callback is held at a time. A later call replaces the earlier callback before
		// its result arrives.
		contactInfo = callback;
		// Create the location request to start receiving updates
		locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(60000);
		locationRequest.setFastestInterval(60 * 60000);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		// setAlwaysShow(true) asks for the enable-location prompt to be shown to the user.
		builder.setAlwaysShow(true);
		PendingResult<LocationSettingsResult> extracted_1 = LocationServices.SettingsApi
				.checkLocationSettings(googleApiClient, builder.build());
		extracted_1
				.setResultCallback(new ResultCallback() {

					public void handleSettingsResult(LocationSettingsResult result_1) {
						apiStatus = result_1.getStatus();
						switch (apiStatus.getStatusCode())
						{
							case LocationSettingsStatusCodes.SUCCESS:
								AppLog.logDebug("HomeScreenActivity",
										"Location::log Device Location service is already enabled.");
								result_1.getLocationSettingsStates();

								// In this case the argument is always true, because the status
								// code here is SUCCESS.
								if (contactInfo != null) {
									contactInfo.onLocationStatus(
											apiStatus.getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS);
								}
								break;
							case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
								try {
									AppLog.logDebug("HomeScreenActivity",
											"Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
									// The user's answer comes back through activity results with
									// request code 10010. The stored callback is not invoked on
									// this path, and status codes other than the two handled ones
									// notify nobody.
									apiStatus.startResolutionForResult(HomeScreenActivity.this, 10010);
								} catch (IntentSender.SendIntentException e) {
									AppLog.logException("HomeScreenActivity", e.getMessage(), e);
								}
								break;
						}
					}

					@Override
					public void onResult(Result result) {
						handleSettingsResult((LocationSettingsResult) result);
					}
				});
	}
}
