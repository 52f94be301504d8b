/*
 * Builds and shows a settings list for how outgoing calls are placed: a VoIP switch with a network
 * row, dialing-option rows, a BroadWorks Anywhere row and an editable own-number row.
 * buildOptionItems turns CallSettings, the CallController configuration, preferences and
 * CallSettingsManager feature state into SettingItem rows. setupRecyclerView wraps those rows in a
 * new PreferencesAdapter each time it runs. Switch toggles go through CallOptionSwitchListener,
 * which changes the outgoing option on a background thread and rebuilds the list on the UI thread;
 * row taps go through onItemClick. A RefreshObserver registered in initViews rebuilds the list
 * when CallSettingsManager reports a change, and onStop or onDestroy unregisters it.
 */
package org.belrito.iris.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.mobility.MobilityPushNotifier;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.SettingItem;
import com.belrito.android.xsilibrary.core.CallLocationList;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Dialing screen.
 */
public class DialingServiceFragment extends BaseFragment implements View.OnClickListener, ListHelper.OnItemClickListener {
    
    public static final String TAG = "x";
    /**
     * Bound to the looper of the thread that constructs the fragment; RefreshObserver delivers
     * onChange through it, so list rebuilds run on that thread.
     */
    private Handler handler = new Handler();
    
    /**
     * Replaced by a new instance on every setupRecyclerView; onItemClick and the switch listener
     * look rows up by position in whichever adapter is current.
     */
    private PreferencesAdapter adapter;
    
    /**
     * Created once and reused, so the remove-then-add in setupRecyclerView leaves exactly one copy
     * of this decoration on the list.
     */
    private DividerItemDecoration divider;
    private RecyclerView recyclerView;
    
    private RefreshObserver observer;
    /**
     * Set only when buildOptionItems adds the number row; the Done handler and onStop read the
     * edited value from it.
     */
    private SettingItem phoneNumberItem;
    /**
     * Baseline for change detection: the edited number is saved only when it differs, ignoring
     * case, from this value captured at build time.
     */
    private String originalPhoneNumber;
    
    private View rootView;

    private boolean paused;
    
	/**
	 * Observer handed to CallSettingsManager; each change notification rebuilds the whole list
	 * while the fragment is attached, and any exception from the rebuild is logged rather than
	 * rethrown.
	 */
	class RefreshObserver extends ContentObserver {
		public RefreshObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			try {
				super.onChange(selfChange, uri);
				if (getActivity() != null) {
					setupRecyclerView();
				}
			} catch (Exception e) {
				AppLog.logException(TAG, e.getMessage(), e);
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isTablet resource decides the menu: phones get an options menu, tablets do not.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
    }
    
    @Override 
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the layout root keeps no layout params tied to the
        // container.
        View content = inflater.inflate(R.layout.common_recyclerview, null, false);

        // Kept so setupRecyclerView can find the RecyclerView on later rebuilds, including those
        // started by the observer and by background switch work.
        rootView = content;
        
        AnalyticsManager.getInstance().trackScreen("Dialing Service");
        
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
		// initViews sets the title and registers the observer; onLayoutReady and onDataReady are
		// empty hooks here, and setupRecyclerView then builds the first list.
		initViews(view);
        
        onLayoutReady();
        
        onDataReady();

		setupRecyclerView();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (paused) {
            paused = false;
        	
        }
    }

    public void initViews(View view) {
		getToolbar();

		observer = new RefreshObserver(handler);
		// A new observer is registered each time a view is created; onStop and onDestroy
		// unregister it and clear the field.
		CallSettingsManager.getInstance().registerObserver(observer);

        setTitles(getString(R.string.calling), null, null, null, null);

      getCancelView().setOnClickListener(this);
    }

    /**
     * Rebuilds everything on each call: fresh items, a new adapter with the switch listener, a new
     * layout manager and the click helper. It runs on view creation, on observer changes, after
     * VoIP toggles and after option taps. It returns early when detached, because building rows
     * needs resources and the activity.
     */
    public void setupRecyclerView() {
		if (getActivity() == null) {
			return;
		}

	    if (divider == null) {
		    divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
	    }

        // Building rows has side effects: it may write the VoIP-over-cellular setting, reapply
        // dialing options, and reset phoneNumberItem and originalPhoneNumber.
        adapter = new PreferencesAdapter(getActivity(), buildOptionItems());

        adapter.setOnCheckedChangeListener(new CallOptionSwitchListener());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setScrollContainer(true);

	    // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(linearLayoutManager);

	    recyclerView.setItemAnimator(new DefaultItemAnimator());
	    // Removing first stops the reused divider from being added again on every rebuild.
	    recyclerView.removeItemDecoration(divider);
	    recyclerView.addItemDecoration(divider);

        recyclerView.setAdapter(adapter);

	    // Row taps from the list are delivered to onItemClick.
	    ListHelper.addTo(recyclerView).setOnItemClickListener(this);
    }

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment screen, Toolbar.OnMenuItemClickListener listener)
	{
		screen.setToolbarMenu(toolbar, R.menu.main_menu, listener);
        // Runs the toolbar's menu through onPrepareOptionsMenu, so it is prepared the same way as
        // an options menu would be.
        onPrepareOptionsMenu(toolbar.getMenu());
		screen.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
	}

	@Override
	protected boolean onToolbarItemSelected(MenuItem item) {
		// Toolbar item selections share the options-item handling.
		return onOptionsItemSelected(item);
	}

	@Override
	protected void configureNavigation(boolean isTablet, int id, View.OnClickListener listener)
	{
		((HomeScreenActivity)getActivity()).setNavigationState(isTablet, listener, R.drawable.action_top_nav_arrow);
	}

    /**
     * Rows are added in this order: a spacer; if VoIP is enabled, the switch, an optional network
     * row and a description; if VoIP is not selected, a dialing-service header and the option
     * rows; a spacer; the Anywhere row; the number row; and an extra-large-screen footer.
     */
    private ArrayList<SettingItem> buildOptionItems() {
	    ArrayList<SettingItem> items = new ArrayList<SettingItem>();

	    UcConfiguration cfg = CallController.getInstance().getUCConfiguration();

        SettingItem spacerItem = new SettingItem();
	    spacerItem.setType(128);
		items.add(spacerItem);

        // Stays true unless VoIP is enabled and selected. For example, with VoIP enabled and
        // option 3, the switch is checked and the dialing-option rows are omitted; with option 2,
        // the switch is unchecked and those rows are shown.
        boolean modeNativeOnly = true;

	    if(Utils.isVoipEnabled())
	    {
		    SettingItem voipSwitchItem = new SettingItem();
		    CallingModuleManager cmm = CallingModuleManager.getInstance();
		    // The switch is checked only when the calling module's VoIP mode is on and the
		    // outgoing option is 3.
		    boolean switchFlag = cmm.isVoipModeEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
		    voipSwitchItem.setType(8);
		    voipSwitchItem.setTitle(getString(R.string.use_voip));
		    voipSwitchItem.setChecked(switchFlag);
		    items.add(voipSwitchItem);

		    if(switchFlag)
		    {
			    modeNativeOnly = false;
		    	SettingItem voipNetworkItem = new SettingItem();
			    voipNetworkItem.setType(2);
		    	voipNetworkItem.setTitle(getString(R.string.voip_network));

			    // A server mode of "always-on" or "always-off" forces the setting and writes it to
			    // both AppSettings and CallSettings on every build; any other mode shows the
			    // locally stored choice.
			    if (cfg != null && cfg.getVoipOverCellularMode().equals("always-on")) {
				    AppSettings.setVoipOverCellularEnabled(true);
				    CallSettings.getInstance().setVOIPOverCellularState(true);
			    	voipNetworkItem.setValue(getString(R.string.all_network));
			    }else if(cfg != null && cfg.getVoipOverCellularMode().equals("always-off")){
				    AppSettings.setVoipOverCellularEnabled(false);
			    	CallSettings.getInstance().setVOIPOverCellularState(false);
			    	voipNetworkItem.setValue(getString(R.string.wifi_only));
			    }else{
			    	voipNetworkItem.setValue(AppSettings.isVoipOverCellularEnabled()? getString(R.string.all_network) : getString(R.string.wifi_only));
			    }
			    items.add(voipNetworkItem);

			    // When the mode is forced, the network row is dropped so it cannot be opened,
			    // although the forced value was already applied above.
			    if (cfg != null && (cfg.getVoipOverCellularMode().equals("always-on") || cfg.getVoipOverCellularMode().equals("always-off")) )
			    {
				    items.remove(voipNetworkItem);
			    }
		    }

		    SettingItem headerItem = new SettingItem();
		    headerItem.setType(1024);
		    headerItem.setTitle(getString(R.string.voip_description));
		    items.add(headerItem);
	    }

	    if (modeNativeOnly)
	    {
		    SettingItem header3Item = new SettingItem();
		    header3Item.setType(1);
		    header3Item.setTitle(getString(R.string.dialing_service));
		    items.add(header3Item);

		    // Option values, as mapped from row titles in onItemClick: 0 is call through, 1 is
		    // call back, 2 is this phone, 3 is VoIP.
		    int opt = CallSettings.getInstance().getOutgoingCallOption();
		    // current option is VoIP but VoIP calling is not supported: reapply the dialing options
		    if (opt == 3 && !Utils.isVoipCallingSupported()) {
			    // After dialing options are reapplied, opt is reread, so the checked flags below
			    // match the corrected option.
			    XsiSessionManager.getInstance().applyDialingOptions(true);
			    opt = CallSettings.getInstance().getOutgoingCallOption();
		    }


		    boolean isCallThroughEnabled = PreferenceUtil.getBoolean("callthrough_options", false);
		    // Shown when its preference is on, unless the device is both a tablet and data-only.
		    if (isCallThroughEnabled && (!Utils.getContext().getResources().getBoolean(R.bool.isTablet) || !Utils.isDataOnlyDevice())) {

			    SettingItem footerItem = new SettingItem();
			    footerItem.setType(64);
			    footerItem.setTitle(getString(R.string.call_through));
			    footerItem.setEnabled(CallSettingsManager.getInstance().isCallthroughEnabled());
			    // Widget type 4 is what onItemClick treats as a dialing-option row; the row's
			    // enabled state comes from the manager and its checked state from opt.
			    footerItem.setWidgetType(4);

			    boolean checkCabootTrough = opt == 0;
			    footerItem.setChecked(checkCabootTrough);

			    items.add(footerItem);
		    }

		    boolean isCallBackEnabled = PreferenceUtil.getBoolean("callback_options", false);
		    if (isCallBackEnabled) {
			    SettingItem callBackItem = new SettingItem();
			    callBackItem.setType(64);
			    callBackItem.setTitle(getString(R.string.call_back));
			    callBackItem.setEnabled(CallSettingsManager.getInstance().isCallbackEnabled());
			    callBackItem.setWidgetType(4);

			    boolean checkCallBack = opt == 1;

			    callBackItem.setChecked(checkCallBack);

			    items.add(callBackItem);
		    }

		    boolean isNativeCallingEnabled = PreferenceUtil.getBoolean("native_calling_options", false);
		    if (isNativeCallingEnabled) {
			    SettingItem thisPhoneItem = new SettingItem();
			    thisPhoneItem.setType(64);
			    thisPhoneItem.setTitle(getString(R.string.this_phone));
			    thisPhoneItem.setWidgetType(4);

			    boolean checkThisPhone = opt == 2;
			    thisPhoneItem.setChecked(checkThisPhone);

			    items.add(thisPhoneItem);
		    }

		    // When none of the three option preferences is set, a single disabled row with the
		    // dialing_unavailable title stands in for the options.
		    if (!isNativeCallingEnabled && !isCallBackEnabled && !isCallThroughEnabled) {
			    SettingItem dial_options_error = new SettingItem();
			    dial_options_error.setEnabled(false);
			    dial_options_error.setType(64);
			    dial_options_error.setTitle(getString(R.string.dialing_unavailable));
			    dial_options_error.setChecked(false);
			    items.add(dial_options_error);
		    }

	    }
        
		// blank spacer
        SettingItem spacerItem2 = new SettingItem();
	    spacerItem2.setType(128);
		items.add(spacerItem2);
		
        // The Anywhere row appears only when the feature is enabled. Its value reads On only when
        // the feature data is a CallLocationList that is active; otherwise it reads Off.
        CallSettingsManager.FeatureState featureState = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
		if (featureState != null && featureState.isEnabled()) {
	        SettingItem anywhereItem = new SettingItem();
			anywhereItem.setType(2);
			anywhereItem.setTitle(ColorUtils.getBrandedString(getContext(), R.string.broadworks_anywhere));

			String result = getString(R.string.off);

			if (featureState.getData() != null) {
				CallLocationList anywhereList = ((CallLocationList)featureState.getData());
				if (anywhereList != null) {
					result = anywhereList.isActive()? getString(R.string.on) : getString(R.string.off);
				}
			}

			anywhereItem.setValue(result);
			items.add(anywhereItem);
		}
		
		// The number row is hidden when check is true: on a data-only device, or when the config
		// details report the phone number as disabled. If the config details are null on a device
		// that is not data-only, the row is shown.
		boolean check = Utils.isDataOnlyDevice();
		if(!check)
		{
			ConfigDetailsBean bean = Utils.getConfigDetails();
			if(bean != null)
				check = !bean.isPhoneNumberEnabled();
		}

		if (!check) {
	        SettingItem phoneNumberItem2 = new SettingItem();
	        phoneNumberItem2.setType(4);
	        phoneNumberItem2.setInputType(InputType.TYPE_CLASS_PHONE);
	        phoneNumberItem2.setTitle(getString(R.string.this_phone_number));
	
	        // The field, not the local variable, is what the Done handler and onStop read, so they
	        // always see the row from the latest build.
	        this.phoneNumberItem = phoneNumberItem2;
			
	        phoneNumberItem2.setInputType(InputType.TYPE_CLASS_PHONE);
	
	        String phoneNumber = PreferenceUtil.getOwnPhoneNumber("");
	        phoneNumberItem2.setValue(phoneNumber);
	
	        // Captured after setValue; every rebuild resets this baseline to the stored number.
	        this.originalPhoneNumber = phoneNumberItem2.getValue();
	
	        phoneNumberItem2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) {
			        if (hasFocus) {
	
	                        if (Utils.isXLargeScreen())
	                        {
	                            // On extra-large screens the footer is the last row, so scrolling
	                            // to it brings the number row, just above it, into view.
	                            recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
	                        }
			        }
		        }
	        });
	
	        phoneNumberItem2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        // Only the Done action is handled and consumed. An empty value or one shorter
			        // than 4 characters (for example "123") returns without saving or hiding the
			        // keyboard.
			        if (EditorInfo.IME_ACTION_DONE == actionId) {
				        handled = true;
	
				        String newNumber = phoneNumberItem.getValue();
				        if (TextUtils.isEmpty(newNumber)) {
					        return handled;
				        } else if (newNumber.length() < 4) {
			                return handled;
				        }
	
				        if (newNumber != null && originalPhoneNumber != null && !newNumber.equalsIgnoreCase(originalPhoneNumber)) {
					        // The stored copy has separators stripped, so "555-123-4567" is saved
					        // as "5551234567", while CallSettings receives the number as typed;
					        // call options are then updated and listeners notified.
					        PreferenceUtil.commitString("uPhoneNo", PhoneNumberUtils.stripSeparators(newNumber));
					        CallSettings.getInstance().setOwnPhoneNumber(newNumber);
					        CallSettingsManager.getInstance().updateCallOptions();
                            CallSettingsManager.getInstance().notifyDialingService();

				        }
	
				        hideKeyboard();
	
				        try {
					        // Reads the number back from preferences, after any save above, for
					        // the mobility check.
					        String uPhoneNo = PreferenceUtil.getOwnPhoneNumber(null);
					        // After saving, the mobility prompt appears only if mobility is
					        // enabled and available, the stored number is non-empty and differs
					        // from the device's own number, BroadWorks Anywhere is supported, and
					        // findAnywhereLocation finds no entry. An XsiException is only logged.
					        if(Utils.isMobilityEnabled() && Utils.isMobilityAvailable())
					        {
						        if (!TextUtils.isEmpty(uPhoneNo)) 
								{
							        if (!uPhoneNo.equals(Utils.getDevicePhoneNumber(getContext()))) 
									{
								        CallSettingsManager.FeatureState mPhoneNumberState = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
	
								        if (mPhoneNumberState != null && mPhoneNumberState.isEnabled()) 
										{	
									        boolean isPaging = MobilityPushNotifier.findAnywhereLocation(uPhoneNo) == null;	
									        if (isPaging) {
										        ((HomeScreenActivity)getActivity()).launchAutoConfigBwksScreen(false);
									        }
								        }
							        }
						        }
					        }
				        } catch (XsiException e) {
					        AppLog.logException(TAG, e.getMessage(), e);
				        }
			        }
	
			        return handled;
		        }
	        });
			items.add(phoneNumberItem2);
		}

	    if (Utils.isXLargeScreen()) {
			SettingItem footerItem1 = new SettingItem();
			footerItem1.setType(2304);
			footerItem1.setTitle("");
			items.add(footerItem1);
		}

        return items;
    }

    @Override
	public void onStop() {
		super.onStop();

        // Saves on leaving the screen with the same change test as the Done action, but only
        // writes the stripped number to preferences and updates call options. It then unregisters
        // the observer so no rebuilds run while stopped, and hides the keyboard.
        SettingItem settingItem = phoneNumberItem;
        if (settingItem != null) {
	        String newNumber = settingItem.getValue();
			if (newNumber != null && originalPhoneNumber != null && !newNumber.equalsIgnoreCase(originalPhoneNumber)) {
				PreferenceUtil.putString("uPhoneNo", PhoneNumberUtils.stripSeparators(newNumber));
				CallSettingsManager.getInstance().updateCallOptions();
			}
        }

        if (observer != null) {
            CallSettingsManager.getInstance().unregisterObserver(observer);
            observer = null;
        }

		hideKeyboard();
	}

    /**
     * Receives toggles from the adapter's switches; only the VoIP switch starts background work.
     */
    public class CallOptionSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);
            }
        }

	    public void onSwitchOn(View buttonView) {
		    // Reads the row position from the switch's preference_slideswitch tag and looks the
		    // row up in the current adapter; it returns if the adapter has no row there.
		    int position = (Integer)buttonView.getTag(R.id.preference_slideswitch);
		    SettingItem item = (SettingItem)adapter.getItem(position);
		    if (item == null) {
			    return;
		    }

		    if (getString(R.string.use_voip).equals(item.getTitle())) {
			    Utils.showProgress(getActivity(), "");

			    new Thread(new Runnable() {
				    @Override
				    public void run() {

					    // Remembers the current option before forcing VoIP (3) so onSwitchOff can
					    // restore it: for example, 2 is stored here, and switching off sets 2
					    // again.
					    PreferenceUtil.putInt("lastOutgoingCallOption", CallSettings.getInstance().getOutgoingCallOption());

					    Utils.setOutgoingCallOption(3);
					    CallingModuleManager.getInstance().refreshActiveCalls();

					    CallSettingsManager.FeatureState mCanIphoneFromAnyWhereFeature = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
					    CallSettingsManager.getInstance().handleFeatureChange(mCanIphoneFromAnyWhereFeature);

					    // Once the fragment is detached, no UI rebuild is posted.
					    if (getActivity() == null) {
						    return;
					    }

					    getActivity().runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
							    // The rebuild and the activity refresh touch views, so they run on
							    // the UI thread after the background work.
							    setupRecyclerView();
							    ((HomeScreenActivity) getActivity()).refreshActiveFragment();
							    Utils.dismissProgress();
						    }
					    });
				    }
			    }).start();
		    }
		    // The checked flag changes at once; the rebuild posted later replaces the rows with
		    // ones read from current settings.
		    item.setChecked(true);
	    }

	    public void onSwitchOff(View buttonView) {
		    int position = (Integer)buttonView.getTag(R.id.preference_slideswitch);
		    SettingItem item = (SettingItem)adapter.getItem(position);
		    if (item == null) {
			    return;
		    }

		    if (getString(R.string.use_voip).equals(item.getTitle())) {
			    Utils.showProgress(getActivity(), "");

			    new Thread(new Runnable() {
				    @Override
				    public void run() {
					    // Falls back to the manager's default option when no previous option was
					    // stored.
					    int lastOption = PreferenceUtil.getInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingOption());
					    Utils.setOutgoingCallOption(lastOption);

					    CallingModuleManager.getInstance().refreshActiveCalls();

					    CallSettingsManager.FeatureState mCanIphoneFromAnyWhereFeature = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
					    CallSettingsManager.getInstance().handleFeatureChange(mCanIphoneFromAnyWhereFeature);

					    CallSettingsManager.getInstance().applyOutgoingOption(3);

					    if (getActivity() == null) {
						    return;
					    }
					    getActivity().runOnUiThread(new Runnable() {
						    @Override
						    public void run() {

							    setupRecyclerView();
							    ((HomeScreenActivity) getActivity()).refreshActiveFragment();
								
							    Utils.dismissProgress();
						    }
					    });
				    }
			    }).start();
		    }
		    item.setChecked(false);
	    }
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Skipped when onStop has already unregistered and cleared the observer.
		if (observer != null) {
			CallSettingsManager.getInstance().unregisterObserver(observer);
			observer = null;
		}

		((HomeScreenActivity) getActivity()).resetNavigation();
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Does nothing when the fragment has no view; otherwise it hides the soft keyboard for the
	 * root view's application window.
	 */
	private void hideKeyboard() {
		View root = getView();
		if (root != null) {
			InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(root.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, int position, View view) {
		// Dialing-option rows (widget type 4) are matched by comparing titles against resource
		// strings, ignoring case. Other rows open screens through the activity when their title is
		// voip_network or the branded Anywhere string.
		final SettingItem item = (SettingItem)adapter.getItem(position);
		if (item == null) {
			return;
		}
		
		int widgetType = item.getWidgetType();

		// calling option row
		if (widgetType == 4) {
			// Stays -1 when the title matches none of the known options.
			int outgoingCallOption = -1;

			if (item.getTitle().equalsIgnoreCase(view.getResources().getString(R.string.call_back))) {
				outgoingCallOption = 1;
			} else if (item.getTitle().equalsIgnoreCase(view.getResources().getString(R.string.call_through))) {
				outgoingCallOption = 0;
			} else if (item.getTitle().equalsIgnoreCase(view.getResources().getString(R.string.this_phone))) {
				outgoingCallOption = 2;
			} else if (item.getTitle().equalsIgnoreCase(Utils.getVoipOptionTitle())) {
				outgoingCallOption = 3;
			}
			int oldOption = CallSettings.getInstance().getOutgoingCallOption();

			// switching to or from VoIP (option 3)
			if ((CallSettings.getInstance().getOutgoingCallOption() == 3 && outgoingCallOption != 3) ||
				(CallSettings.getInstance().getOutgoingCallOption() != 3 && outgoingCallOption == 3) ) {
				CallingModuleManager.getInstance().refreshActiveCalls();
			} else {
				Utils.setOutgoingCallOption(outgoingCallOption);
			}

			if (outgoingCallOption == 1 && oldOption == 3)
			{
				Utils.setOutgoingCallOption(outgoingCallOption);
			}

			// Rebuilt so the checked rows reflect the option now in CallSettings.
			setupRecyclerView();
		} else
		{
			if (getString(R.string.voip_network).equals(item.getTitle())) {
				((HomeScreenActivity) getActivity()).launchAnyWhereScreen(getFragmentManager());
			}
			else if (ColorUtils.getBrandedString(getContext(), R.string.broadworks_anywhere).equals(item.getTitle())) {
				((HomeScreenActivity)getActivity()).launchFeatureScreen(getFragmentManager());
			}
		}
	}

	public void onLayoutReady() {
	}

	@Override
	public void onFlagChanged(boolean aa) {

	}

	public void onDataReady() {
	}

	/**
	 * Unlike setupRecyclerView, keeps the current adapter and swaps in freshly built rows through
	 * setItemsQuietly, then redraws and updates call options. It does nothing before the first
	 * list is built.
	 */
	public void refreshOptions() {
		if(adapter != null) {
			adapter.setItemsQuietly(buildOptionItems());
			adapter.notifyDataSetChanged();
			CallSettingsManager.getInstance().updateCallOptions();
		}
	}
}
