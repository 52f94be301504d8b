/*
 * Collects an access code and a region, or a typed server address, then runs discovery against the
 * chosen URL and stores the returned endpoints in preferences. initViews wires the views. Every
 * edit to either text field goes through the shared textWatcher into updateContinueButton, which
 * decides whether Continue is usable. Continue saves the code and URL, hides the form, runs
 * discoverAndLogin through PermissionHelper and starts discoverBranding on a new thread. Its
 * observer either applies branding and finishes, or shows an error and restores the form through
 * refreshRegionSelection. ucaasUrl and selectedRegion are shared by region picking, Continue and
 * discovery, and discoveryObserver is kept so onDestroy can dispose it.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.util.AppVersion;
import com.belrito.android.common.feature.FeatureConfig;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.reactivex.observers.DisposableObserver;

import java.net.URI;
import java.net.URISyntaxException;

import org.belrito.iris.adapter.RegionLoginInfoAdapter;
import org.belrito.iris.datamodel.LoginInfo;
import org.belrito.iris.fragment.LoginRequest;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.debug.DebugManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.HttpException;

public class PreLoginActivity extends FragmentBaseActivity
        implements MenuItem.OnMenuItemClickListener, View.OnClickListener, ListHelper.OnItemClickListener {

    private static final String LOG_TAG = "PreLoginActivity";

    private EditText accessCodeInput;
    private Button continueButton, cancelButton;
    private ImageView settingsButton;
    private View regionPanel, loadingView;
    private View userInputLayout;
    private TextView regionText, regionLabel;
    private ImageView regionMoreIcon;
    /**
     * Server URL handed to callDiscover and saved under "UCAAS_URL". It is set from the chosen
     * region's getPassword, or on Continue from the server address field when no region is
     * selected or the region is complete.
     */
    private String ucaasUrl;
    private RegionLoginInfoAdapter regionAdapter;
    private BottomSheetDialog regionSheet;
    /**
     * Null until a region is picked or auto-chosen. It is set back to null when the special access
     * code reveals the address panel.
     */
    private LoginInfo selectedRegion;
    private LinearLayout serverAddressPanel;
    private EditText serverAddressInput;
    /**
     * Set only when the response's branding version matches resellerConfigBrandingVersion. It
     * decides whether the finish runnable runs at once or after the logo dialog.
     */
    boolean brandingApplied = false;
    /**
     * Holds the listener from the most recent discoverBranding call. A 400 retry replaces it, so
     * onDestroy disposes only the latest attempt.
     */
    private DisposableObserver discoveryObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug(LOG_TAG, "launching pre-login activity");
        setContentView(R.layout.pre_login_layout);
        initViews();
    }

    private void initViews() {
        accessCodeInput = findViewById(R.id.userInput);

        continueButton = findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        settingsButton = findViewById(R.id.settingsAndAbout);
        settingsButton.setOnClickListener(this);

        loadingView = findViewById(R.id.loadingView);

        regionPanel = findViewById(R.id.select_region_panel);
        regionPanel.setOnClickListener(this);

        regionText = findViewById(R.id.select_region);
        regionLabel = findViewById(R.id.region_label);
        regionMoreIcon = findViewById(R.id.view_more_region);

        userInputLayout = findViewById(R.id.userInputLayout);

        // Both text fields share one watcher, so an edit to either re-evaluates Continue.
        accessCodeInput.addTextChangedListener(textWatcher);

        serverAddressPanel = findViewById(R.id.server_address_panel);

        // Must exist before refreshRegionSelection runs below, because that method reads the
        // adapter's item count to decide whether to auto-select.
        regionAdapter = new RegionLoginInfoAdapter(Utils.getPreLoginMenuItems(this));
        serverAddressInput = findViewById(R.id.serverAddress);
        serverAddressInput.addTextChangedListener(textWatcher);

        // footer text
        TextView footer = findViewById(R.id.login_footer_logo_text);

        // The footer gets clickable links only when FeatureConfig supplies footer text; otherwise
        // it is removed from the layout entirely.
        String brandingLink = FeatureConfig.getInstance().getFooterText();

        if (!TextUtils.isEmpty(brandingLink)) {
            footer.setText(FeatureConfig.getInstance().getFooterText());
            footer.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            footer.setVisibility(View.GONE);
        }

        //set region defaults
        refreshRegionSelection();

        // An empty version label from FeatureConfig falls back to the app's version name.
        String spCode = FeatureConfig.getInstance().getVersionLabel();
        if (TextUtils.isEmpty(spCode)) {
            spCode = AppVersion.getVersionName(this);
        }

        TextView footerVersion = findViewById(R.id.version);
        footerVersion.setText(spCode);
        Utils.tintImage(settingsButton, R.color.PrimaryButton);

        // Runs once with the fields as they are. The setText below fires textWatcher, which runs
        // it again with the restored code.
        updateContinueButton();

        // Restores the last code saved under "SP_CODE" and puts the cursor at its end.
        String spCodeString = PreferenceUtil.getString("SP_CODE", null);

        if (!TextUtils.isEmpty(spCodeString)) {
            accessCodeInput.setText(spCodeString);
            accessCodeInput.setSelection(accessCodeInput.getText().length());
        }
    }

    private void updateContinueButton() {
        boolean isRegionChecked = false, isAccessCodeChecked = false, isAccessCodeNotEmpty = false;
        if (regionText.getText().length() > 0) {
            isRegionChecked = true;

            if (regionText.getText().equals(getString(R.string.region_manual))) {
                String serverAddress = serverAddressInput.getText().toString();
                isAccessCodeChecked = !TextUtils.isEmpty(serverAddress) && serverAddress.length() > 8;
            } else {
                if (accessCodeInput.length() > 0) {
                    isAccessCodeNotEmpty = true;
                }

                isAccessCodeChecked = isAccessCodeNotEmpty;
            }
        }

        // Empty public hook, called on every re-evaluation before the button state changes.
        notifyInputChanged();

        if (isRegionChecked && isAccessCodeChecked) {
            continueButton.setEnabled(true);
            continueButton.setAlpha(1f);
        } else {
            continueButton.setEnabled(false);
            continueButton.setAlpha(0.5f);
        }
    }

    /**
     * Showing the panel overwrites the address field with the current ucaasUrl, which fires
     * textWatcher. Hiding leaves the field's text as it is.
     */
    private void setServerAddressVisible(boolean visible) {
        if (visible) {
            serverAddressPanel.setVisibility(View.VISIBLE);
            serverAddressInput.setText(ucaasUrl);
        } else {
            serverAddressPanel.setVisibility(View.GONE);
        }
    }

    public void notifyInputChanged() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBtn:
                // The code is trimmed here. It is saved and logged only when non-empty. The log
                // masks every word character not at a word boundary, so "abcd" is logged as
                // "a**d".
                String accessCode = accessCodeInput.getText().toString().trim();

                AppLog.logDebug(LOG_TAG, "Onclick of Continue button");
                if (!TextUtils.isEmpty(accessCode)) {
                    PreferenceUtil.setString("SP_CODE", accessCode);
                    AppLog.logDebug(LOG_TAG, "User entered Access Code: " + accessCode.replaceAll("\\B\\w\\B", "*"));

                    // This code, matched in any case, clears the field, shows the address panel
                    // (pre-filled with ucaasUrl) and drops the selected region. It then returns
                    // without discovery, although the code was already saved at the line above.
                    if (accessCode.equalsIgnoreCase("beatcal")) {
                        accessCodeInput.setText("");
                        setServerAddressVisible(true);
                        selectedRegion = null;
                        return;
                    }
                }

                if (selectedRegion == null || selectedRegion.isComplete()) {
                    ucaasUrl = serverAddressInput.getText().toString().replaceAll(" ", "");
                }

                // The form is hidden while discovery runs. handleError restores it through
                // refreshRegionSelection.
                loadingView.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                userInputLayout.setVisibility(View.GONE);
                regionPanel.setVisibility(View.GONE);
                serverAddressPanel.setVisibility(View.GONE);
                PreferenceUtil.setString("UCAAS_URL", ucaasUrl);

                PermissionHelper.runWithPermission(this, this::discoverAndLogin, null);
                break;
            case R.id.cancel:
                AppLog.logDebug(LOG_TAG, "Onclick of Cancel button");
                // Cancel only re-applies the region layout and shows the form again; it does not
                // dispose a running discovery.
                refreshRegionSelection();
                break;
            case R.id.settingsAndAbout:
                openSettingsAndAbout();
                break;
            case R.id.no_access_code:
                AppLog.logDebug(LOG_TAG, "Access Code not entered, User clicked on I don’t have access code");
                // Leaves without discovery. The saved code is dropped, the current URL is kept,
                // and the session is cleared before finishing.
                PreferenceUtil.remove("SP_CODE");
                PreferenceUtil.setString("UCAAS_URL", ucaasUrl);
                FeatureConfig featureConfig = FeatureConfig.getInstance();
                featureConfig.clearSession(this);
                finish();
                break;
            case R.id.select_region_panel:
                AppLog.logDebug(LOG_TAG, "Onclick of Region Panel");
                showRegionSheet();
                break;
            default:
                break;
        }
    }

    private void discoverAndLogin() {
        // Logging is initialised before the first discovery request is made.
        DebugManager.getInstance().initLogging(getApplicationContext());
        // The first attempt asks for branding and marks the default URL. A 400 then retries once
        // with both flags false.
        discoverBranding(true, true);
    }

    private void discoverBranding(final boolean shouldDiscoverBranding, final boolean usingDefaultUrl) {

        AppLog.logDebug(LOG_TAG, "Inside discoverBAM method");
        // The code is read when each attempt starts, so the retry re-reads the field.
        final String accessCode = accessCodeInput.getText().toString().trim();

        final DisposableObserver dynamicBrandingListener = new DisposableObserver() {
            @Override
            public void onNext(Object dynamicBrandingResponse) {

                // Every emitted item is cast to DynamicBrandingResponse; any other type throws
                // ClassCastException here.
                handleResponse((DynamicBrandingResponse) dynamicBrandingResponse);
            }

            @Override
            public void onComplete() {
                AppLog.logDebug(LOG_TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                AppLog.logException(LOG_TAG, e.getMessage(), e);
                // handleError touches views and shows a dialog, so it is posted to the UI thread.
                // The request itself was started on a background thread. callDiscover calls
                // onError directly, so a listener disposed by onDestroy is checked here.
                runOnUiThread(() -> {
                    if (!isDisposed()) {
                        handleError(e, usingDefaultUrl);
                    }
                });
            }

            private void handleError(final Throwable e, final boolean usingDefaultUrl) {
                // The form is restored before any dialog or retry, so the user can act again once
                // the error is dismissed.
                refreshRegionSelection();
                final boolean isServerError = e instanceof HttpException;
                String errorMsg = null;

                // A 404 means the access code is unknown. A 400 on the first attempt retries once
                // with discovery off and usingDefaultUrl false, so a second 400 shows the generic
                // error and cannot loop. Every other failure also falls back to the generic
                // message; a plain Exception is discovery's own and carries the text to show.
                if (isServerError && ((HttpException) e).code() == 404) {
                    errorMsg = getString(R.string.invalid_access_code);
                } else if (isServerError && ((HttpException) e).code() == 400) {
                    if (usingDefaultUrl) {
                        discoverBranding(false, false);
                        return;
                    } else {
                        errorMsg = getString(R.string.unable_to_process);
                    }
                } else if (e.getClass() == Exception.class) {
                    errorMsg = e.getMessage();
                }

                // Also covers a plain Exception whose message is null or empty.
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getString(R.string.unable_to_process);
                }

                Utils.showDialog(PreLoginActivity.this, getString(R.string.error), errorMsg,
                        PreLoginActivity.this.getString(R.string.ok), null, null);
            }

            private void onBrandingApplied() {
                // Clears cached colours so the newly stored branding takes effect.
                ColorUtils.clearCache(getApplicationContext());
            }

            // A null response stores nothing but still reaches the finish path below. On the
            // retry, where shouldDiscoverBranding is false, only the code and the endpoints are
            // stored.
            public void handleResponse(DynamicBrandingResponse dynamicBrandingResponse) {
                if (dynamicBrandingResponse != null) {
                    AppLog.logDebug(LOG_TAG, "Dynamic Branding Response is: " + dynamicBrandingResponse);
                    if (shouldDiscoverBranding) {
                        if (TextUtils.isEmpty(dynamicBrandingResponse.getBrandingVersion())) {
                            //Apply only default
                            AppLog.logDebug(LOG_TAG, "Dynamic Branding, brandingVersion is null so  applying only default changes");
                            applyBranding(dynamicBrandingResponse, accessCode);
                        }

                        // Compared case-insensitively with the resource string; a null version
                        // never matches.
                        if (getString(R.string.resellerConfigBrandingVersion).
                                equalsIgnoreCase(dynamicBrandingResponse.getBrandingVersion())) {
                            ColorUtils.resetTheme(Utils.getContext());
                            PreferenceUtil.setString("KEY_DYNAMIC_BRANDING", dynamicBrandingResponse.toString());
                            PreferenceUtil.setBoolean("SELF_ACTIVATION", true);

                            String spCodeFromPrefs = PreferenceUtil.getString("SP_CODE", null);

                            // The saved "uName" is removed when the previously saved code differs,
                            // ignoring case, from this one.
                            if (!TextUtils.isEmpty(spCodeFromPrefs) && !spCodeFromPrefs.equalsIgnoreCase(accessCode)) {
                                PreferenceUtil.remove("uName");
                            }

                            PreferenceUtil.setString("SP_CODE", accessCode);

                            Utils.applyDynamicBranding(dynamicBrandingResponse);

                            if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiEndpointUrl())) {
                                PreferenceUtil.setString("uServerAdd", dynamicBrandingResponse.getXsiEndpointUrl());
                            }

                            if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiActionsPath())) {
                                PreferenceUtil.setString("uAction", dynamicBrandingResponse.getXsiActionsPath());
                            }

                            // The cache clear touches app resources, so it is posted to the UI
                            // thread.
                            runOnUiThread(this::onBrandingApplied);

                            brandingApplied = true;
                        } else {
                            AppLog.logDebug(LOG_TAG, "Dynamic Branding, brandingVersion is not matching with requested version, so applying default changes only ");
                            applyBranding(dynamicBrandingResponse, accessCode);
                        }
                    } else {
                        applyBranding(dynamicBrandingResponse, accessCode);
                    }
                } else {
                    AppLog.logDebug(LOG_TAG, "Dynamic Branding Response is null");
                }

                // Saves the selected region's domain under "selectedUcaasDomain" when there is
                // one, then clears the session and closes the screen.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String domain = selectedRegion != null ? selectedRegion.getDomain() : null;
                        if (!TextUtils.isEmpty(domain)) {
                            PreferenceUtil.setString("selectedUcaasDomain", domain);
                        }
                        FeatureConfig featureConfig = FeatureConfig.getInstance();
                        featureConfig.clearSession(PreLoginActivity.this);
                        finish();
                    }
                };

                // Without matching branding it finishes straight away. With matching branding it
                // shows the logo dialog, which receives the runnable, unless the activity is
                // already finishing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!brandingApplied) {
                            brandingApplied = false;
                            runnable.run();
                        } else {
                            if (!isFinishing()) {
                                ColorUtils.showDialogWithLogo(PreLoginActivity.this,
                                        ColorUtils.loadDrawable(R.drawable.logo_top),
                                        null, R.drawable.logo_top, runnable);
                            }
                        }
                    }
                });
            }
        };

        // Stored before the thread starts, so onDestroy can dispose the listener while the request
        // is still pending.
        discoveryObserver = dynamicBrandingListener;
        // Each attempt, including the 400 retry, starts its own thread.
        new Thread(() -> requestDiscovery(accessCode, shouldDiscoverBranding, dynamicBrandingListener)).start();
    }

    private void requestDiscovery(String accessCode, boolean isDiscoveryRequired, DisposableObserver dynamicBrandingListener) {
        // isDiscoveryRequired is the shouldDiscoverBranding flag of the attempt.
        HttpManager.getInstance().callDiscover(accessCode, ucaasUrl, isDiscoveryRequired, dynamicBrandingListener);
    }

    /**
     * Resets the theme, saves the code, and copies the endpoint URL and actions path into
     * "uServerAdd" and "uAction". Each is copied only when non-empty, so earlier values survive
     * otherwise. A null response would throw here.
     */
    public void applyBranding(DynamicBrandingResponse dynamicBrandingResponse, String accessCode) {
        ColorUtils.resetTheme(Utils.getContext());
        PreferenceUtil.setString("SP_CODE", accessCode);

        if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiEndpointUrl())) {
            PreferenceUtil.setString("uServerAdd", dynamicBrandingResponse.getXsiEndpointUrl());
        }

        if (!TextUtils.isEmpty(dynamicBrandingResponse.getXsiActionsPath())) {
            PreferenceUtil.setString("uAction", dynamicBrandingResponse.getXsiActionsPath());
        }
    }

    /**
     * Restores the form after Cancel or an error. With exactly one region, for example a single
     * region "A", that region is auto-selected if none is, the label reads "A" and the region
     * panel stays hidden. With zero or several regions, the panel is shown and the address panel
     * follows the current label text.
     */
    private void refreshRegionSelection() {
        loadingView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        userInputLayout.setVisibility(View.VISIBLE);

        boolean showSelectedRegion = regionAdapter != null && regionAdapter.getItemCount() == 1;

        if (showSelectedRegion) {
            LoginInfo region = regionAdapter.getRegion(0);
            if (region != null) {
                // A region already chosen is kept, so its ucaasUrl is not overwritten by the
                // list's first entry.
                if (selectedRegion == null) {
                    selectedRegion = region;
                    ucaasUrl = selectedRegion.getPassword();
                }
                regionPanel.setVisibility(View.GONE);

                regionText.setText(selectedRegion.getUsername());

                // The address panel is left as it is when the sole region has an empty name.
                if (!TextUtils.isEmpty(selectedRegion.getUsername())) {
                    boolean isManualAddress = selectedRegion.getUsername().equalsIgnoreCase(getString(R.string.region_manual));
                    setServerAddressVisible(isManualAddress);
                }

                return;
            }
        }

        // Case-insensitive, unlike the exact comparison in updateContinueButton.
        boolean isManualAddress = regionText.getText().toString().equalsIgnoreCase(getString(R.string.region_manual));
        setServerAddressVisible(isManualAddress);
        regionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the region selection sheet is currently visible
     *
     * @return true if it was previously displayed
     */
    private boolean dismissRegionSheet() {
        if (regionSheet != null && regionSheet.isShowing()) {
            regionSheet.dismiss();
            return true;
        }

        return false;
    }

    private void showRegionSheet() {
        // Tapping the panel while the sheet is open only closes it.
        if (dismissRegionSheet()) {
            return;
        }

        // Inflated without a parent, so the layout params are supplied when the content view is
        // set.
        View view = getLayoutInflater().inflate(R.layout.login_info_region_recyclerview, null);

        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.title_select_ucaas));

        // build the recycler view with the region list
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(regionAdapter);

        // Item taps are routed to onItemClick below.
        ListHelper.attach(recyclerView).setOnItemClickListener(this);

        // A new dialog is built on each open; regionSheet always refers to the latest one.
        regionSheet = new BottomSheetDialog(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        regionSheet.setContentView(view, params);
        regionSheet.show();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Whether to show the region's host comes from a resource flag, and it is forced off for
        // the manual region.
        boolean showSelectedRegionHostname = getResources().getBoolean(R.bool.showSelectedRegionHostname);

        // getRegion may return null; the button is then re-evaluated and the sheet closed with
        // nothing else changed.
        selectedRegion = regionAdapter.getRegion(position);

        if (selectedRegion != null) {
            // A region with an empty name leaves the label text and ucaasUrl unchanged.
            if (!TextUtils.isEmpty(selectedRegion.getUsername())) {
                regionText.setText(selectedRegion.getUsername());
                ucaasUrl = selectedRegion.getPassword();
                AppLog.logDebug(LOG_TAG, "Selected UCaaS URL: " + ucaasUrl);
                // the server address field is shown only for the manual region
                if (selectedRegion.getUsername().equalsIgnoreCase(getString(R.string.region_manual))) {
                    setServerAddressVisible(true);
                    showSelectedRegionHostname = false;
                } else {
                    setServerAddressVisible(false);
                }
            }

            if (showSelectedRegionHostname) {
                regionLabel.setVisibility(View.VISIBLE);

                try {
                    if (!TextUtils.isEmpty(selectedRegion.getPassword())) {
                        // Only the host part of the region's getPassword value is shown. A string
                        // with no host sets null text, and a malformed one is logged while the
                        // label keeps its old text.
                        URI uri = new URI(selectedRegion.getPassword());
                        String host = uri.getHost();
                        regionLabel.setText(host);
                    }
                } catch (URISyntaxException e) {
                    AppLog.logException(LOG_TAG, e.getMessage(), e);
                }
            } else {
                regionLabel.setVisibility(View.GONE);
            }
        }

        // Runs even when no region was resolved, so the button always reflects the current label.
        updateContinueButton();

        dismissRegionSheet();
    }

    /**
     * Settings and About are shown as a LoginRequest dialog through the dialog queue, under its
     * TAG.
     */
    public void openSettingsAndAbout() {
        AppLog.logInfo(LOG_TAG, "Launching Settings and About Screen");

        LoginRequest loginRequest = new LoginRequest();
        getDialogQueue().showDialog(loginRequest, LoginRequest.TAG);
    }

    /**
     * Field initialisers run before onCreate, so the watcher exists when initViews registers it.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //No Code
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //No Code
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the final text matters, so the other two callbacks stay empty.
            updateContinueButton();
        }
    };

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves menu clicks unconsumed.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logDebug(LOG_TAG, "onDestroy of PreLoginActivity");
        if (discoveryObserver != null) {
            // Disposing marks the listener, so onError's posted handler skips handleError once the
            // screen is gone.
            discoveryObserver.dispose();
        }
        // Frees Glide's in-memory image cache, including the logo loaded for the branding dialog.
        Glide.get(Utils.getContext()).clearMemory();
    }
}
