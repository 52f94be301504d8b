/*
 * Tracks the user's call services (do not disturb, call forwarding, anywhere locations, mobility,
 * call logs) and fetches each one on a background task through the request manager returned by
 * XsiSessionManager. From the fetched mobility, remote office and anywhere data it decides whether
 * callback and callthrough calling are possible, and then which outgoing call option to apply.
 * reset rebuilds the feature table and fetches the high-priority features. callRequestCount counts
 * those high-priority fetches; when it drops to zero with an "update_call_option" action queued,
 * updateCallOptions runs and observers are notified. Each feature's AtomicLong state moves between
 * 0 (idle), 1 (ongoing) and 2 (synced) by compare-and-set, so a feature whose fetch is ongoing is
 * not fetched again. Sign-out helpers check for disabled services and can re-enable them before
 * signing out, and DoNotDisturbTask saves a do-not-disturb change and then fetches it again.
 */
package org.belrito.iris.calls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.mobility.MobilityPushNotifier;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.CallLocation;
import com.belrito.android.xsilibrary.core.CallLocationList;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.async.BackgroundTask;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Extends ContentObservable so that status changes reach registered observers through
 * dispatchChange, each kind told apart by an "observer:" URI such as observer:anywhereupdate,
 * observer:callfwd_update or observer:dismissprogress.
 */
public class CallSettingsManager extends ContentObservable{


	public static final String TAG = "CallSettingsManager";

	/**
	 * Feature ids serve three purposes: keys of the features SparseArray, arguments to
	 * CallSettingsData.hasService in refreshFeatures, and the service id passed to
	 * getServiceSetting in FeatureRequestTask.
	 */
	public static final int DO_NOT_DISTURB = 200;
	public static final int CFA = 201;
	public static final int CFNA = 202;
	public static final int CFB = 203;
	public static final int CFNR = 204;
	/* Remote office feature */
	public static final int REMOTE_OFFICE = 205;
	/* BroadWorks anywhere location list feature */
	public static final int BROADWORKS_ANYWHERE = 207;
	/* BroadWorks Mobility activation feature */
	public static final int BROADWORKS_MOBILITY = 208;
	/* Basic call Logs */
	public static final int BASIC_CALL_LOGS = 217;
	/* Enhanced call Logs */
	public static final int ENHANCED_CALL_LOGS = 218;

	/**
	 * refreshFeatures fetches PRIO_HIGH features at once and counts them in callRequestCount;
	 * PRIO_NORMAL features are enabled there but are fetched only when handleFeatureChange or
	 * dispatchFeatureRequest is called for them.
	 */
	public static final int PRIO_HIGH = 1;
	public static final int PRIO_NORMAL = 2;

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CallSettingsManager instance;
	/**
	 * Number of high-priority fetches still outstanding; checkAndUpdateCallOptions does nothing
	 * until it is zero, and reaching zero in decrementCallRequests can trigger a queued option
	 * update.
	 */
	private AtomicInteger callRequestCount = new AtomicInteger();
	/**
	 * In-flight fetches of mobility, anywhere and remote office only, raised in runFeatureRequest
	 * and lowered on cancel, failure or the delayed success step.
	 */
	private AtomicInteger callInfoRequestCount = new AtomicInteger();
	/**
	 * Set when a failed mobility fetch is retried, until a fetch succeeds: a failed retry is not
	 * retried again.
	 */
	private boolean mobilityRetried;

	/**
	 * Acts as a set: addPendingAction ignores duplicates, and decrementCallRequests removes
	 * "update_call_option" when the count reaches zero, so a queued update runs once.
	 */
	private List<String> pendingActions = new ArrayList<String>();

	/**
	 * Recomputed from scratch by each updateCallOptions call, then narrowed by the user's
	 * callback, callthrough and native preferences.
	 */
	private boolean callbackEnabled;
	private boolean callthroughEnabled;
	private boolean nativeEnabled;

	/**
	 * Kept so that at most one VoipDefaultThread runs: updateCallOptions replaces it only after it
	 * has terminated.
	 */
	private VoipDefaultThread updateThread;

	private CallSettingsManager(){
	}

	public static CallSettingsManager getInstance(){
		if(instance == null){
			instance = new CallSettingsManager();
		}
		return instance;
	}

	/**
	 * One service's fetch bookkeeping: whether the user's service includes it (enabled), the last
	 * fetched data, its priority, and the fetch state 0 idle, 1 ongoing, 2 synced held in an
	 * AtomicLong so concurrent tasks can claim it with compare-and-set.
	 */
	public static class FeatureState<T> {
		private AtomicLong state;
		private boolean enabled;

		private T data;
		/**
		 * Set after a fetch: for mobility, remote office and anywhere to whether the data matches
		 * the default number, for forwarding and do-not-disturb to false.
		 */
		private boolean dirty;
		private int id;
		private String name;

		/**
		 * Defaults to PRIO_HIGH; initFeatures lowers call logs and the four forwarding features to
		 * PRIO_NORMAL.
		 */
		private int priority;

		public FeatureState(int id, String name) {
			state = new AtomicLong(0);
			enabled = false;
			data = null;
			dirty = false;
			priority = PRIO_HIGH;

			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public AtomicLong getState() {
			return state;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public T getData() {
			return data;
		}

		public void setData(T data) {
			this.data = data;
		}

		public void setDirty(boolean dirty) {
			this.dirty = dirty;
		}

		public boolean isSynced(){
			/* State.SYNCED */
			return state.get() == 2;
		}

		public boolean tryStartRequest(){
			/* From State.IDLE to State.ONGOING such that CAS (Compare-and-Set)
	    	 * operations would work in multithread
	    	 */
			return state.compareAndSet(0, 1);
		}

		public boolean tryStartRetry(){
			/* From State.SYNCED to State.ONGOING such that we can retry features
	    	 * that failed due to HTTP failure
	    	 */
			return state.compareAndSet(2, 1);
		}

		public int getPriority() {
			return priority;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		/**
		 * Returns the feature to idle and drops its data, so the next handleFeatureChange
		 * dispatches a fresh fetch; enabled and priority are kept.
		 */
		public void reset(){
			state.set(0);
			dirty = false;
			data = null;
		}
	}

	/**
	 * Keyed by feature id; getFeature returns null for any id initFeatures did not put here.
	 */
	private SparseArray<FeatureState> features = new SparseArray<FeatureState>();
	/**
	 * Set only in decrementCallRequests, after a queued update has run.
	 */
	private boolean callOptionUpdated;

	/**
	 * initFeatures must come before refreshFeatures, which iterates the rebuilt table; the fresh
	 * FeatureState objects also drop every earlier state and data.
	 */
	public void reset(){

		if(features!=null)
			features.clear();

		initFeatures();

		refreshFeatures();
	}

	/**
	 * Without a primary user nothing is changed and nothing fetched. Otherwise each feature's
	 * enabled flag comes from the user's services, and each high-priority feature is counted and
	 * then handed to handleFeatureChange. Right after reset, anywhere, mobility and do-not-disturb
	 * are idle, so the count goes to 3 and three fetches start.
	 */
	private void refreshFeatures(){
		// Extract feature states
		CallSettingsData callSettingsData = XsiSessionManager.getInstance().getPrimaryUser();
		if (callSettingsData == null) {
			return;
		}

		for (int idx = 0; idx < features.size(); idx++) {
			int id = features.keyAt(idx);

			FeatureState feature = features.get(id);
			// Call-log features also need the matching Utils history check; a feature missing from
			// the user's services stays disabled whatever Utils returns.
			feature.setEnabled(callSettingsData.hasService(id));
			if (id == BASIC_CALL_LOGS && feature.isEnabled()){
				feature.setEnabled(Utils.hasBasicCallHistory());
			}
			if (id == ENHANCED_CALL_LOGS && feature.isEnabled()) {
				feature.setEnabled(Utils.hasEnhancedCallHistory());
			}
			// The increment always comes before handleFeatureChange, which either dispatches a
			// fetch that decrements later or, for an already synced feature, decrements at once,
			// so the count stays balanced.
			if (feature.getPriority() == PRIO_HIGH) {
				incrementCallRequests(feature);
				handleFeatureChange(feature);
			}


		}
	}
	/**
	 * Recomputes only the two call-log enabled flags, with the same two conditions refreshFeatures
	 * applies, without starting a fetch; nothing changes when there is no primary user.
	 */
	public void updateCallLogStates(){
		CallSettingsData callSettingsData = XsiSessionManager.getInstance().getPrimaryUser();
		if (callSettingsData == null) {
			return;
		}
		FeatureState feature = features.get(BASIC_CALL_LOGS);
		if(feature != null)

			feature.setEnabled((Utils.hasBasicCallHistory() && callSettingsData.hasService(BASIC_CALL_LOGS)));
		FeatureState featureCallFusion = features.get(ENHANCED_CALL_LOGS);
		if(featureCallFusion != null)
			featureCallFusion.setEnabled((Utils.hasEnhancedCallHistory() && callSettingsData.hasService(ENHANCED_CALL_LOGS)));

	}

	/**
	 * Anywhere, mobility and do-not-disturb keep the default PRIO_HIGH and are fetched by
	 * refreshFeatures; the rest are set to PRIO_NORMAL. The type parameter of each FeatureState
	 * must match the data class its fetch stores, since dispatchFeatureRequest and
	 * runFeatureRequest cast to it.
	 */
	private void initFeatures(){

		FeatureState<CallLogs> basicCallLogs =
				new FeatureState<CallLogs>(BASIC_CALL_LOGS, "Basic Call Logs");
		basicCallLogs.setPriority(PRIO_NORMAL);
		features.put(BASIC_CALL_LOGS, basicCallLogs);

		FeatureState<CallLogs> enhancedCallLogs =
				new FeatureState<CallLogs>(ENHANCED_CALL_LOGS, "Enhanced Call Logs");
		enhancedCallLogs.setPriority(PRIO_NORMAL);
		features.put(ENHANCED_CALL_LOGS, enhancedCallLogs);

		FeatureState<CallLocationList> anywhere =
				new FeatureState<CallLocationList>(BROADWORKS_ANYWHERE, "BroadWorks Anywhere");
		features.put(BROADWORKS_ANYWHERE, anywhere);

		FeatureState<MobilityData> mobility =
				new FeatureState<MobilityData>(BROADWORKS_MOBILITY, "BroadWorks Mobility");
		features.put(BROADWORKS_MOBILITY, mobility);


		FeatureState<ServiceSetting> alwaysCF = new FeatureState<ServiceSetting>(CFA, "Call forward always");
		alwaysCF.setPriority(PRIO_NORMAL);
		features.put(CFA, alwaysCF);

		FeatureState<ServiceSetting> busyCF = new FeatureState<ServiceSetting>(CFB, "Call forward busy");
		features.put(CFB, busyCF);
		busyCF.setPriority(PRIO_NORMAL);
		FeatureState<ServiceSetting> noAnswerCF = new FeatureState<ServiceSetting>(CFNA, "Call forward no answer");
		features.put(CFNA, noAnswerCF);
		noAnswerCF.setPriority(PRIO_NORMAL);

		FeatureState<ServiceSetting> unreachableCF = new FeatureState<ServiceSetting>(CFNR, "Call forward when unreachable");
		features.put(CFNR, unreachableCF);
		unreachableCF.setPriority(PRIO_NORMAL);

		FeatureState<ServiceSetting> dndCF = new FeatureState<ServiceSetting>(DO_NOT_DISTURB, "Do not disturb");
		features.put(DO_NOT_DISTURB, dndCF);
	}

	/**
	 * Returns null for unknown ids.
	 */
	public FeatureState<?> getFeature(int featureId) {
		if (features != null) {
			return features.get(featureId);
		}

		return null;
	}

	/**
	 * Starts a new FeatureRequestTask typed to the feature's data class, since an AsyncTask
	 * instance can be executed only once. The unchecked casts rely on initFeatures having created
	 * each id with that type. An id with no branch here is not fetched at all.
	 */
	public void dispatchFeatureRequest(FeatureState<?> feature) {
		if (feature != null) {
			if (feature.getId() == BROADWORKS_ANYWHERE) {
				FeatureRequestTask<CallLocationList> task = new FeatureRequestTask<CallLocationList>();
				task.execute((FeatureState<CallLocationList>)feature);
			} else if (feature.getId() == BROADWORKS_MOBILITY) {
				FeatureRequestTask<MobilityData> task = new FeatureRequestTask<MobilityData>();
				task.execute((FeatureState<MobilityData>)feature);
			}
			else if(feature.getId() == REMOTE_OFFICE){
				FeatureRequestTask<ServiceSetting> task = new FeatureRequestTask<ServiceSetting>();
				task.execute((FeatureState<ServiceSetting>)feature);
			}
			else if(feature.getId() == BASIC_CALL_LOGS || feature.getId() == ENHANCED_CALL_LOGS){
				FeatureRequestTask<CallLogs> task = new FeatureRequestTask<CallLogs>();
				task.execute((FeatureState<CallLogs>)feature);
			} else if(feature.getId() == CFA || feature.getId() == CFB || feature.getId()==CFNA || feature.getId() == CFNR){
				FeatureRequestTask<ServiceSetting> task = new FeatureRequestTask<ServiceSetting>();
				task.execute((FeatureState<ServiceSetting>)feature);
			}
			else if(feature.getId() == DO_NOT_DISTURB){
				FeatureRequestTask<ServiceSetting> task = new FeatureRequestTask<ServiceSetting>();
				task.execute((FeatureState<ServiceSetting>)feature);
			}
		}
	}

	/**
	 * A feature that is not synced (idle or ongoing) gets a fetch attempt; runFeatureRequest
	 * rejects it when it is ongoing. A synced one is not fetched, and the decrement balances the
	 * increment the caller made; for a PRIO_NORMAL feature the decrement does nothing.
	 */
	public void handleFeatureChange(FeatureState<?> feature) {
		if (feature != null) {
			if (!feature.isSynced()) {
				dispatchFeatureRequest(feature);
			} else {
				decrementCallRequests(feature);
			}
		}
	}

	/**
	 * True only when mobility is enabled, phones-to-ring is "Both" or "Mobile" (any case), and a
	 * non-empty ownNumber matches the mobility number under PhoneNumberUtils.compare, which
	 * ignores formatting; "Fixed" always gives false. mobility must not be null.
	 */
	public static boolean matchesMobileIdentity(MobilityData mobility,String ownNumber) {

		if(mobility.isEnabled() && (mobility.getPhonesToRing().equalsIgnoreCase("Both")||mobility.getPhonesToRing().equalsIgnoreCase("Mobile"))){
			if (ownNumber != null && ownNumber.length() > 0
					&& PhoneNumberUtils.compare(ownNumber, mobility.getPhoneNumber())) {
				return true;
			}
		}

		return false;
	}


	/**
	 * True only when the setting is active and a non-empty ownNumber matches its number;
	 * remoteOfficeData must not be null.
	 */
	public static boolean matchesRemoteOffice(ServiceSetting remoteOfficeData,String ownNumber) {

		if(remoteOfficeData.isActive()){
			if (ownNumber != null && ownNumber.length() > 0 && PhoneNumberUtils.compare(ownNumber, remoteOfficeData.getPhoneNumber())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies the six rule fields from one location to another; a null source leaves the target
	 * unchanged.
	 */
	public void copyCallForwardRule(CallLocation into, CallLocation from) {

		if(from == null) {
			return;
		}

		into.setActive(from.isActive());
		into.setAnswerConfirmationRequired(from.isAnswerConfirmationRequired());
		into.setCallControlEnabled(from.isCallControlEnabled());
		into.setDiversionInhibitorUsed(from.isDiversionInhibitorUsed());
		into.setDescription(from.getDescription());
		into.setPhoneNumber(from.getPhoneNumber());

	}
	/**
	 * Requires both the list and the matching location to be active; an inactive list or an empty
	 * ownNumber gives false before the loop.
	 */
	public static boolean matchesAnywhereNumber(CallLocationList anywhereData,String ownNumber) {

		if (!anywhereData.isActive() || anywhereData.getLocations() == null ||
				ownNumber == null || ownNumber.length() == 0) {
			return false;
		}

		for (int i = 0; i < anywhereData.getLocations().size(); i ++) {

			if (anywhereData.isActive() && anywhereData.getLocations().get(i).isActive()) {

				if (PhoneNumberUtils.compare(anywhereData.getLocations().get(i).getPhoneNumber(), ownNumber)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * With withFilter the list and the matching location must both be active; without it, any
	 * location whose number matches counts, active or not. Example: an inactive list holding an
	 * inactive location with the own number gives false with the filter and true without it.
	 */
	public static boolean matchesAnywhereNumberFiltered(CallLocationList anywhereData,String ownNumber,boolean withFilter) {

		if (anywhereData == null || (withFilter && !anywhereData.isActive()) || anywhereData.getLocations() == null ||
				ownNumber == null || ownNumber.length() == 0) {
			return false;
		}

		for (int i = 0; i < anywhereData.getLocations().size(); i ++) {

			// && binds tighter than ||, so this reads (withFilter && location active) ||
			// !withFilter.
			if (withFilter && anywhereData.getLocations().get(i).isActive() || !withFilter) {
				if (PhoneNumberUtils.compare(anywhereData.getLocations().get(i).getPhoneNumber(), ownNumber)) {
					return true;
				}
			}
		}
		return false;
	}
	public boolean isCallbackEnabled() {
		return callbackEnabled;
	}

	public boolean isCallthroughEnabled() {
		return callthroughEnabled;
	}

	/**
	 * Recomputes options only once no high-priority fetch is outstanding and there is an own
	 * number or a phone-capable tablet; returns true only in that case, after telling observers
	 * through observer:anywhereupdate.
	 */
	public boolean checkAndUpdateCallOptions() {
		AppLog.logDebug(TAG,"checkAndUpdateCallOptions count " + callRequestCount.get());
		if (callRequestCount.get() == 0) {
			String ownNumber = PreferenceUtil.getOwnNumber(null);
			if(!TextUtils.isEmpty(ownNumber) || Utils.isPhoneCapableTablet()){
				updateCallOptions();

				Uri uri = Uri.parse("observer:anywhereupdate");
				dispatchChange(false,uri);
				return true;
			}

		}
		return false;
	}

	/**
	 * Decides callback and callthrough availability from mobility, then remote office, then
	 * anywhere, narrows both by user preferences, and maps the stored outgoing option onto what is
	 * available. Returns false early when mobility is enabled and synced but has no data, leaving
	 * all three flags false. Also returns false without applying an option when the anywhere
	 * feature is absent, or is enabled but not yet synced.
	 */
	public boolean updateCallOptions() {

		AppLog.logDebug(TAG,"Updating the Call Options");

		// Clearing first makes each call start from no options, so a path that sets nothing leaves
		// them all off.
		callbackEnabled = false;
		callthroughEnabled = false;
		nativeEnabled = false;

		FeatureState<MobilityData>  mobility = features.get(BROADWORKS_MOBILITY);
		FeatureState<ServiceSetting> remoteOffice = features.get(REMOTE_OFFICE);
		FeatureState<CallLocationList> anyWhere = features.get(BROADWORKS_ANYWHERE);

		String ownNumber = XsiSessionManager.getInstance().getDefaultNumber();

		UcConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();

		// Call options turned off in the UC configuration skip every server check; a null
		// configuration does not turn them off. The preference gating and option resolution below
		// still run.
		if (ucConfiguration != null && !ucConfiguration.isCallOptionsEnabled()) {
			callbackEnabled = false;
			callthroughEnabled = false;
		} else{
			// Mobility data is used only when the feature is enabled and synced; otherwise only
			// remote office and anywhere can enable options.
			if (mobility != null) {
				if (mobility.isEnabled()) {
					if(mobility.isSynced()){
						// Example with mobility data enabled, identity active, ring "Mobile" and
						// own number equal to the mobility number: callback and callthrough both
						// become true, and CallSettings is told the identity is enabled.
						MobilityData mobilityData = mobility.getData();
						if (mobilityData == null) {
							/* Mobility data not received yet */
							return false;
						}

						/* Mobility enabled */
						if (mobilityData.isEnabled()) {

							/* Callback possible if mobile identity active and bindings allow
					    	 * *and* we identify with a mobile number
					    	 */
							if (mobilityData.isIdentityActive() && (mobilityData.getPhonesToRing().equalsIgnoreCase("Both")||mobilityData.getPhonesToRing().equalsIgnoreCase("Mobile"))){
								// Callback needs all three: active identity, ring "Both" or
								// "Mobile", and a non-empty own number matching the mobility
								// number.
								if(ownNumber != null && ownNumber.length() > 0 && PhoneNumberUtils.compare(ownNumber, mobilityData.getPhoneNumber())) {
									callbackEnabled = true;
								}
							}

							/* Callthrough possible if location is enabled */
							callthroughEnabled = true;

							// This overrides the line above, so in this branch callthrough ends up
							// true exactly when the own number matches the mobility number.
							if(!PhoneNumberUtils.compare(ownNumber,mobilityData.getPhoneNumber()))
								callthroughEnabled = false;
							// The identity flag in CallSettings is updated only in this branch,
							// where mobility data is enabled, and mirrors callbackEnabled.
							if(callbackEnabled){
								CallSettings.getInstance().setIdentityEnabled(true);
							}else{
								CallSettings.getInstance().setIdentityEnabled(false);
							}


						} else {
							/* Callback possible if any mobile identity is
					    	 * active and has an origination location enabled
					    	 */
							if (mobilityData.isIdentityActive() && (mobilityData.getPhonesToRing().equalsIgnoreCase("Both")||mobilityData.getPhonesToRing().equalsIgnoreCase("Mobile"))
									&& ownNumber != null && ownNumber.length() > 0 && PhoneNumberUtils.compare(ownNumber, mobilityData.getPhoneNumber())){
								// With mobility data disabled, the branches are tried in order:
								// active identity with "Both" or "Mobile" and a matching number
								// gives both options; an inactive identity with a matching number,
								// or an active identity with "Fixed" and a matching number, gives
								// callthrough only; otherwise a matching anywhere location on a
								// v20 server gives callthrough.
								callbackEnabled = true;
								callthroughEnabled = true;
							}
							/* Callthrough possible via single-active-identity */
							else if (!mobilityData.isIdentityActive()
									&& ownNumber != null && ownNumber.length() > 0 && PhoneNumberUtils.compare(ownNumber, mobilityData.getPhoneNumber())) {
								callthroughEnabled = true;
							}
							else if(mobilityData.isIdentityActive() && mobilityData.getPhonesToRing().equalsIgnoreCase("Fixed")
									&& ownNumber != null && ownNumber.length() > 0 && PhoneNumberUtils.compare(ownNumber, mobilityData.getPhoneNumber())){
								callthroughEnabled = true;
							}


							/* Callthrough possible if any location active... */

							else if (XsiSessionManager.getInstance().isVersionAtLeast20() && anyWhere.isEnabled() && anyWhere.isSynced()){
								/* V.20 server, do list comparison with number to dial */
								if (CallSettingsManager.matchesAnywhereNumberFiltered(
										anyWhere.getData(),ownNumber,false)) {
									callthroughEnabled = true;
								} else {
									callthroughEnabled = (callthroughEnabled ? callthroughEnabled : false);
								}
							} else{
								callthroughEnabled = (callthroughEnabled ? callthroughEnabled : false);
							}
						}

					}
				}
			}

			/* BroadWorks remote office checking for callback only */
			if(isCallSettingsSupported() && remoteOffice != null){
				// Remote office can add callback only, when enabled, synced and matching the
				// default number; isCallSettingsSupported always returns true, so this depends
				// only on the feature being present.
				if (remoteOffice.isEnabled() && remoteOffice.isSynced())  {
					ServiceSetting remoteOfficeData = remoteOffice.getData();
					if(matchesRemoteOffice(remoteOfficeData,ownNumber)){
						callbackEnabled = true;
					}
				}
			}


			// When callthrough is still off and anywhere is usable on a v20 server, any location
			// number match (active or not) gives callthrough, and callback is added only when the
			// list and the matching location are both active.
			if(!callthroughEnabled){
				/* Check if BroadWorks Anywhere allows the callthrough or callback */
				if (XsiSessionManager.getInstance().isVersionAtLeast20() && anyWhere.isEnabled() && anyWhere.isSynced()) {

					CallLocationList anywhereData = anyWhere.getData();
					if (CallSettingsManager.matchesAnywhereNumberFiltered(anywhereData,ownNumber,false)) {
						callthroughEnabled = true;
						if (CallSettingsManager.matchesAnywhereNumber(anywhereData,ownNumber)) {
							callbackEnabled = true;
						}
					} else {
						callthroughEnabled = (callthroughEnabled ? callthroughEnabled : false);
					}
				} else {
					callthroughEnabled = (callthroughEnabled ? callthroughEnabled : false);
					if (!callthroughEnabled){
						if(XsiSessionManager.getInstance().isVersionAtLeast20()){
							if (anyWhere.isEnabled() && anyWhere.isSynced()){
								CallLocationList anywhereData = anyWhere.getData();
								if (CallSettingsManager.matchesAnywhereNumberFiltered(anywhereData,ownNumber,false)) {
									if (CallSettingsManager.matchesAnywhereNumber(anywhereData,ownNumber)) {
										callbackEnabled = true;
									}
								}
							}
						}
					}
				}
			}else{
				/* Check if this is a possible callback as well. */
				if (XsiSessionManager.getInstance().isVersionAtLeast20() && anyWhere.isEnabled() && anyWhere.isSynced()) {
					// Callthrough already holds; callback is added only when an active anywhere
					// location matches the own number.
					if (CallSettingsManager.matchesAnywhereNumber(anyWhere.getData(),ownNumber)) {
						callbackEnabled = true;
					} else {
						callthroughEnabled = (callthroughEnabled ? callthroughEnabled : false);
					}
				}
			}

			// On tablets that are phone-capable, callthrough is withdrawn whatever the checks
			// above found.
			if(callthroughEnabled && Utils.getContext().getResources().getBoolean(R.bool.isTablet)){
				if(Utils.isPhoneCapableTablet())
					callthroughEnabled = false;
			}

			// Last chance for callback: the tablet rule, which needs only some active anywhere
			// location rather than a number match.
			if(!callbackEnabled){
				if (XsiSessionManager.getInstance().isVersionAtLeast20() && anyWhere.isEnabled() && anyWhere.isSynced()){
					callbackEnabled = isTabletCallbackAllowed(anyWhere.getData());
				}
			}
		}

		// Server-side availability is only a precondition: the user's preference, defaulting to
		// false, has the final say. Example: the server allows callback but "callback_options" is
		// unset, so callback ends up false.
		if (callbackEnabled) {
			callbackEnabled = PreferenceUtil.getBoolean("callback_options", false);


		}

		if (callthroughEnabled) {
			callthroughEnabled = PreferenceUtil.getBoolean("callthrough_options", false);

		}

		// Native calling depends only on the preference, never on server data.
		nativeEnabled = PreferenceUtil
				.getBoolean("native_calling_options", false);

		// Proceeds when anywhere is synced, or when the user's service does not include it at all;
		// an enabled but still-fetching anywhere feature defers the choice to a later call.
		if((anyWhere != null && anyWhere.isEnabled() && anyWhere.isSynced())||
				anyWhere != null && !anyWhere.isEnabled()){

			// The configuration may be null; each use below checks it.
			ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();

			int outgoingOption = CallSettings.getInstance().getOutgoingCallOption();

			// An unset (-1) or 4 stored option is replaced by the last chosen option from
			// preferences, falling back to getDefaultCallingOption, but only when configuration
			// details exist.
			if((outgoingOption == -1 || outgoingOption == 4) && configDetailsBean != null){
				outgoingOption = PreferenceUtil.getInt("lastOutgoingCallOption", getInstance().getDefaultCallingOption());
			}

			/* 0 = callthrough, 1 = callback, 2 = native, 3 = VoIP, -1 = no option available */
			int resolvedOption = 2;

			// Resolution codes are those in the comment above. For option 0 the order is
			// callthrough, callback, then native; native (the default 2) stays only if enabled,
			// otherwise -1. Example: callthrough off, callback on gives 1.
			if (outgoingOption == 0) {

				if (callthroughEnabled) {
					resolvedOption = 0;
				} else if (callbackEnabled) {
					resolvedOption = 1;
				} else if (!nativeEnabled) {
					resolvedOption = -1;
				}
			} else if (outgoingOption == 2) {

				// For option 2, native is kept when enabled; otherwise the fallback order is
				// callthrough, callback, and -1 if neither is available.
				if (!nativeEnabled) {
					if (callthroughEnabled) {
						resolvedOption = 0;
					} else if (callbackEnabled) {
						resolvedOption = 1;
					} else {
						resolvedOption = -1;
					}
				}
			} else if (outgoingOption == 1) {

				// For option 1, the order is callback, callthrough, then native if enabled,
				// otherwise -1.
				if (callbackEnabled) {
					resolvedOption = 1;
				} else if (callthroughEnabled) {
					resolvedOption = 0;
				} else if (!nativeEnabled) {

					resolvedOption = -1;
				}
			} else if(outgoingOption == 3){

				// VoIP (3) is kept only when VoIP mode and VoIP options are both on; otherwise the
				// server's default calling service decides through resolveCallingMode.
				if(CallingModuleManager.getInstance().isVoipModeEnabled() && Utils.isVoipOptionsEnabled()){
					resolvedOption = 3;
				}else{
					String callingMode = configDetailsBean!=null?configDetailsBean.getDefaultCallingService():null;
					resolvedOption = resolveCallingMode(callingMode);
				}
			} else if(outgoingOption == -1 || outgoingOption == 4){

				// Options -1 and 4 take the server default; 4 turns into VoIP when VoIP mode is
				// on.
				int callingModeOption;
				if(configDetailsBean!=null){
					String callingMode = configDetailsBean.getDefaultCallingService();
					callingModeOption = resolveCallingMode(callingMode);
				}else{
					callingModeOption = resolveCallingMode(null);
				}

				if(outgoingOption == 4 && CallingModuleManager.getInstance().isVoipModeEnabled()){
					resolvedOption = 3;
				}else{
					resolvedOption = callingModeOption;
				}

			} else {
				// Any other stored value gives -1, no option.
				resolvedOption = -1;
			}

			// VoIP mode on with VoIP chosen but not resolved makes CallingModuleManager refresh
			// active calls. Otherwise, when readVoipModeActive(false) is false while
			// isVoipModeActive() is true, the VoIP default is worked out on a separate thread.
			if(CallingModuleManager.getInstance().isVoipModeEnabled() && outgoingOption == 3 && resolvedOption != 3){

				CallingModuleManager.getInstance().refreshActiveCalls();

			}else if(!AppSettings.readVoipModeActive(false)
					&& AppSettings.isVoipModeActive()){
				// A Thread can be started only once, so a terminated one is replaced; a
				// still-running one is kept and, not being NEW, is not started again.
				if(updateThread == null || updateThread.getState() == Thread.State.TERMINATED){
					updateThread = new VoipDefaultThread();
				}
				if(updateThread.getState() == Thread.State.NEW){
					updateThread.start();
				}

			}

			// Stores the resolved option, including -1 when nothing is available.
			Utils.setOutgoingCallOption(resolvedOption);
			return true;
        }
		else{
			return false;
        }
	}
	/**
	 * Uses the current flags, so it is meaningful only after updateCallOptions has set them. A
	 * named mode is honoured only if that option is enabled; otherwise the first enabled of
	 * callthrough, callback, native wins, or -1. Example: "callback" with callback off and
	 * callthrough on gives 0.
	 */
	private int resolveCallingMode(String callingMode) {

		int outgoingOption = -1;

		if (!TextUtils.isEmpty(callingMode)) {

			if (callingMode
					.equalsIgnoreCase("callthrough")&& callthroughEnabled) {
				outgoingOption = 0;
			} else if (callingMode
					.equalsIgnoreCase("callback")&& callbackEnabled) {
				outgoingOption = 1;
			} else if (callingMode
					.equalsIgnoreCase("native")&& nativeEnabled) {
				outgoingOption = 2;
			}
		}

		// Reached with an empty or unknown mode, or a mode whose option is disabled.
		if (outgoingOption == -1) {

			if (callthroughEnabled) {
				outgoingOption = 0;
			} else if (callbackEnabled) {
				outgoingOption = 1;
			} else if (nativeEnabled) {
				outgoingOption = 2;
			}
		}

		return outgoingOption;
	}

	/**
	 * A null source empties the target: not alerting all, inactive, no location list. Otherwise
	 * the target's own list is reused, cleared and refilled with new CallLocation objects, so
	 * editing the target's locations later does not change the source's.
	 */
	public void copyAnywhereData(CallLocationList into, CallLocationList from) {
		if (from == null) {
			into.setAlertAllLocations(false);
			into.setActive(false);
			into.setLocations(null);

			return;
		}

		into.setAlertAllLocations(from.isAlertAllLocations());
		into.setActive(from.isActive());

		if (into.getLocations() == null) {
			into.setLocations(new ArrayList<CallLocation>());
		}

		if (!into.getLocations().isEmpty()) {
			into.getLocations().clear();
		}

		if (from.getLocations() != null) {
			for (int i = 0; i < from.getLocations().size(); i ++) {

				CallLocation loc = new CallLocation();
				copyCallForwardRule(loc, from.getLocations().get(i));
				into.getLocations().add(loc);
			}
		}
	}


	/**
	 * Sends the new list only when isSameAnywhereData sees a difference; oldList must not be null.
	 * Request failures propagate as XsiException.
	 */
	public void saveAnywhereData(CallLocationList newList,
			CallLocationList oldList) throws XsiException {
		if (!isSameAnywhereData(oldList, newList)) {
			XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).saveAnywhereLocations(newList);
		}
	}

	/**
	 * Saves any single service setting by feature id, and DoNotDisturbTask also uses it for
	 * do-not-disturb. Nothing is sent when isSameRemoteOffice finds the two equal.
	 */
	public void saveRemoteOffice(int feature,ServiceSetting newROData, ServiceSetting oldROData) throws XsiException {


		if (!isSameRemoteOffice(oldROData, newROData)) {
			XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).saveServiceSetting(feature,newROData);
		}

	}

	/**
	 * Always sends an add request, with no comparison against existing locations.
	 */
	public void saveCallForwardRule(CallLocation callLocation)throws XsiException {

		XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).addLocation(callLocation);

	}

	/**
	 * Deletes by phone number alone and returns the request manager's result.
	 */
	public boolean deleteCallForwardRule(CallLocation callLocation) throws HttpXsiException, XsiRequestException, MissingCredentialsException {

		return XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).deleteLocation(callLocation.getPhoneNumber());

	}
	/**
	 * True when any location is active, whatever the list's own active flag; false for null data
	 * or no locations.
	 */
	public boolean hasAnywhereLocation(CallLocationList anywhereData) {
		if (anywhereData != null && anywhereData.getLocations() != null) {
			for (CallLocation loc: anywhereData.getLocations()) {
				if (loc.isActive()) return true;
			}
		}
		return false;
	}
	/**
	 * Compares active flags, presence of location lists and their sizes, then the locations
	 * pairwise by index, so the same locations in another order count as different.
	 * alertAllLocations is not compared. Neither argument may be null.
	 */
	public boolean isSameAnywhereData(CallLocationList cl1, CallLocationList cl2) {
		if ((cl1.isActive() != cl2.isActive()) ||
				((cl1.getLocations() == null && cl2.getLocations() != null) ||
						(cl1.getLocations() != null && cl2.getLocations() == null)) ||
						(cl1.getLocations() != null && cl1.getLocations().size() != cl2.getLocations().size())) {
			return false;
		}

		if (cl1.getLocations() != null) {
			for (int i = 0; i < cl1.getLocations().size(); i ++) {
				if (!isSameCallForwardRule(cl1.getLocations().get(i), cl2.getLocations().get(i))) {

					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Two nulls are equal; a null first and non-null second differ.
	 */
	public boolean isSameRemoteOffice(ServiceSetting ro1, ServiceSetting ro2){

		if(ro1 == null && ro2 == null)
			return true;
		else if(ro1 == null && ro2!=null)
			return false;

		// Phone numbers compare ignoring case, and a null number equals only a null number;
		// active, option value and option enabled must match exactly.
		if((ro1.isActive() != ro2.isActive()) || ro1.getOptionValue() != ro2.getOptionValue() || 
				ro1.isOptionEnabled() != ro2.isOptionEnabled() ||
				(ro1.getPhoneNumber() == null && ro2.getPhoneNumber()!=null) ||
				(ro1.getPhoneNumber() != null && ro2.getPhoneNumber() == null) ||((ro1.getPhoneNumber() != null && ro2.getPhoneNumber()!=null) && (!ro2.getPhoneNumber().equalsIgnoreCase(ro1.getPhoneNumber()))))
		{
			return false;
		}

		return true;
	}

	/**
	 * Phone number and description compare ignoring case, with null equal only to null; the four
	 * flags must match exactly.
	 */
	private boolean isSameCallForwardRule(CallLocation cl1, CallLocation cl2) {
		if (((cl1.getPhoneNumber() == null && cl2.getPhoneNumber() != null) || (cl1.getPhoneNumber() != null && cl2.getPhoneNumber() == null)) ||
				((cl1.getPhoneNumber() != null && cl2.getPhoneNumber() != null) && !cl1.getPhoneNumber().equalsIgnoreCase(cl2.getPhoneNumber())) ||
				cl1.isActive() != cl2.isActive() ||
				((cl1.getDescription() == null && cl2.getDescription() != null) ||
						(cl1.getDescription() != null && cl2.getDescription() == null)) ||
						((cl1.getDescription() != null && cl2.getDescription() != null) && !cl1.getDescription().equalsIgnoreCase(cl2.getDescription())) ||
						cl1.isDiversionInhibitorUsed() != cl2.isDiversionInhibitorUsed() ||
						cl1.isAnswerConfirmationRequired() != cl2.isAnswerConfirmationRequired() ||
						cl1.isCallControlEnabled() != cl2.isCallControlEnabled()) {
			return false;
		}
		return true;
	}

	/**
	 * The request is addressed by the old phone number, so a rule whose number changed still
	 * updates the existing location; nothing is sent when the rules are the same.
	 */
	public void updateCallForwardRule(CallLocation oldCallLocation, CallLocation newCallLocation) throws XsiException {

		if (!isSameCallForwardRule(oldCallLocation, newCallLocation)) {
			XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).updateLocation(oldCallLocation.getPhoneNumber(), newCallLocation);
		}

	}

	/**
	 * Lets observers of observer:dialingservice refresh; no state changes here.
	 */
	public void notifyDialingService() {
		Uri uri = Uri.parse("observer:dialingservice");
		dispatchChange(false,uri);
	}
	/**
	 * Only PRIO_HIGH features are counted, matching decrementCallRequests, so normal-priority
	 * fetches never hold back an option update.
	 */
	private void incrementCallRequests(FeatureState<?> feature){
		if(feature!=null && feature.getPriority() == PRIO_HIGH){
			callRequestCount.incrementAndGet();
			AppLog.logDebug(TAG,"increment call request count " + callRequestCount.get());
		}
	}
	/**
	 * Synchronized together with addPendingAction so that adding and removing the queued action
	 * cannot interleave with this zero check. The count never goes below zero. Example: three
	 * high-priority fetches bring it to 3; the last to finish brings it to 0 and, if a success
	 * queued "update_call_option", options are recomputed once and observer:callsettingsCompleted
	 * is dispatched.
	 */
	private synchronized void decrementCallRequests(FeatureState<?> feature){
		if(feature!=null && feature.getPriority() == PRIO_HIGH){
			if(callRequestCount.get()>0)
				callRequestCount.decrementAndGet();

			AppLog.logDebug(TAG,"decrement call request count " + callRequestCount.get());

			// remove returns true only if the action was queued and also dequeues it, so the
			// update cannot run twice for one queueing.
			if(callRequestCount.get() == 0 && pendingActions.remove("update_call_option")){
				AppLog.logDebug(TAG,"Update call option");
				updateCallOptions();
				callOptionUpdated = true;
				Uri uri = Uri.parse("observer:callsettingsCompleted");
				dispatchChange(false,uri);

			}
		}
	}

	/**
	 * Counts only the mobility, anywhere and remote office fetches, whose results feed
	 * updateCallOptions.
	 */
	private void incrementCallInfoRequests(FeatureState<?> feature){
		if(feature!=null && (feature.getId() == BROADWORKS_MOBILITY
				|| feature.getId() == BROADWORKS_ANYWHERE || feature.getId() == REMOTE_OFFICE)){
			callInfoRequestCount.incrementAndGet();
			AppLog.logDebug(TAG,"Increment call info request count " + callInfoRequestCount.get());
		}
	}
	private void decrementCallInfoRequests(FeatureState<?> feature){
		if(feature!=null && (feature.getId() == BROADWORKS_MOBILITY
				|| feature.getId() == BROADWORKS_ANYWHERE || feature.getId() == REMOTE_OFFICE)){
			callInfoRequestCount.decrementAndGet();

			AppLog.logDebug(TAG,"Decrement call info request count " + callInfoRequestCount.get());
		}
	}


	/**
	 * Inner, not static, so it shares the manager's counters, pending actions and dispatchChange.
	 * The fetch runs in doInBackground; onPostExecute then handles the result on the main thread.
	 * errorCode 0 means success; -1 means a network problem, -2 a missing or rejected login, -3
	 * any other request error, the negated status for HTTP errors, and otherwise the service
	 * result's code.
	 */
	class FeatureRequestTask<T> extends AsyncTask<FeatureState<T>, Void, Boolean> {

		/**
		 * Cleared at the start of each run and filled by the matching catch clause.
		 */
		public String errorMessage = null;
		public int errorCode = 0;

		/**
		 * Set first in runFeatureRequest so that onCancelled and onFeatureResult can refer to it.
		 */
		FeatureState<T> feature = null;

		@Override
		protected Boolean doInBackground(FeatureState<T>... params) {

			return runFeatureRequest(params);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			onFeatureResult(aBoolean);
		}

		/**
		 * Claims the feature, fetches its data and records any failure; returns true only when no
		 * error code was set.
		 */
		protected Boolean runFeatureRequest(FeatureState<T>... params)  {
			boolean result = false;
			errorMessage = null;
			errorCode = 0;
			feature = params[0];

			// Counted before the state check, so a rejected request is balanced by
			// decrementCallInfoRequests in onCancelled.
			incrementCallInfoRequests(feature);

			int id = feature.getId();

			if(id !=0){
				// A disabled feature, or one whose fetch is ongoing (both compare-and-sets fail),
				// is not fetched: the task cancels itself, balances the high-priority count and
				// dismisses progress. A synced feature is claimed through tryStartRetry. After
				// cancel, AsyncTask calls onCancelled instead of onPostExecute.
				if (!feature.isEnabled() || (!feature.tryStartRequest() && !feature.tryStartRetry())) {

					cancel(true);
					decrementCallRequests(feature);
					dismissProgress();
					return result;
				}
			}

			// With no login credentials nothing is fetched, but true is returned, so
			// onFeatureResult takes the success path and marks the feature synced with whatever
			// data it already holds.
			if(XsiSessionManager.getInstance().getLoginCredentials()==null){
				dismissProgress();
				return true;
			}
			try {
				// A null response keeps the previous data and still counts as success. For
				// anywhere, the location filter applies only on servers older than v20.
				if (id == BROADWORKS_ANYWHERE) {
					CallLocationList anywhereList = XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).getAnywhereLocations();
					if (anywhereList != null) {
						feature.setData((T)anywhereList);
						feature.setDirty(matchesAnywhereNumberFiltered(anywhereList,
								XsiSessionManager.getInstance().getDefaultNumber(),!XsiSessionManager.getInstance().isVersionAtLeast20()));
					}
				} else if (id == BROADWORKS_MOBILITY) {
					MobilityData mobilityRequest =  XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).getMobility(XsiSessionManager.getInstance().isVersionAtLeast20());
					if (mobilityRequest != null) {

						feature.setData((T)mobilityRequest);
						feature.setDirty(CallSettingsManager.matchesMobileIdentity(mobilityRequest,XsiSessionManager.getInstance().getDefaultNumber()));
					}
				}else if(id == REMOTE_OFFICE){
					ServiceSetting remoteOfficeData = XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).getServiceSetting(id);

					if(remoteOfficeData != null){

						feature.setData((T)remoteOfficeData);
						feature.setDirty(CallSettingsManager.matchesRemoteOffice(remoteOfficeData,XsiSessionManager.getInstance().getDefaultNumber()));
					}
				}else if(id == BASIC_CALL_LOGS){
					CallLogs basicCallLogs =  XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).getBasicCallLogs();
					if(basicCallLogs !=null){
						feature.setData((T) basicCallLogs);
					}

				}else if(id == ENHANCED_CALL_LOGS){
					CallLogs enhancedCallLogs = XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).getEnhancedCallLogs();
					if(enhancedCallLogs !=null){
						feature.setData((T) enhancedCallLogs);
					}

				} else if(id == CFNA || id == CFNR || id == CFA || id == CFB) {
					ServiceSetting callForwardingData =   XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).getServiceSetting(id);
					if(callForwardingData !=null){
						feature.setData((T) callForwardingData);
						feature.setDirty(false);
					}

				} else if(id == DO_NOT_DISTURB) {

					ServiceSetting dndData =   XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).getServiceSetting(id);
					if(dndData!=null){
						feature.setData((T) dndData);
						feature.setDirty(false);
					}
				}

			} catch (XsiRequestException e) {

				// Each failure kind gets its own errorCode; the final XsiException clause receives
				// whatever the earlier clauses did not catch.
				ServiceResult serviceResult = e.getServiceResult();

				errorMessage = serviceResult.getErrorMessage();
				errorCode = serviceResult.getErrorCode();
			} catch (UnauthorizedXsiException e) {
				/* Failed login...
				 */
				errorMessage = e.getMessage();
				errorCode = -2;

			} catch (MissingCredentialsException e) {

				errorMessage = e.getMessage();
				errorCode  = -2;
			} catch(HttpXsiException e){

				errorMessage = e.getResponseMessage();
				// Example: a 404 response becomes -404, which the mobility retry check below tells
				// apart from the fixed codes -1 to -3.
				errorCode  = -1 * e.getStatusCode();
			}catch (NetworkProblemException e) {
				errorMessage = e.getMessage();
				errorCode = -1;
			} catch (XsiException e) {
				errorMessage = e.getMessage();
				errorCode = -3;
			}

			// A null response with no exception still succeeds.
			return errorCode == 0;
		}
		/**
		 * Called instead of onPostExecute after cancel(true); only the info count is balanced
		 * here, since runFeatureRequest has already balanced the high-priority count.
		 */
		@Override
		protected void onCancelled() {

			decrementCallInfoRequests(feature);
			refreshCallInfo();
			super.onCancelled();
		}
		/**
		 * Under the VoIP check, an update attempt after a mobility, anywhere or remote office
		 * result; checkAndUpdateCallOptions itself waits until no high-priority fetch is
		 * outstanding.
		 */
		private void refreshCallInfo(){
			if(!AppSettings.readVoipModeActive(false)
					&& AppSettings.isVoipModeActive()){

				if(feature!=null){
					int id = feature.getId();
					if(id == BROADWORKS_MOBILITY
							|| id == BROADWORKS_ANYWHERE || id == REMOTE_OFFICE){

						checkAndUpdateCallOptions();
					}
				}
			}
		}
		/**
		 * Runs on the main thread. A failure puts the feature back to idle at once, so it can be
		 * requested again; a success waits one second before marking it synced.
		 */
		protected void onFeatureResult(Boolean result) {

			if (!result) {

				AppLog.logDebug(TAG,"FeatureId Failed :: " + feature.getId());

				decrementCallInfoRequests(feature);
				refreshCallInfo();
				// A nonzero errorCode also clears data through reset, so stale data is not used
				// after a failed fetch.
				feature.getState().set(0);
				if(errorCode!=0)
					feature.reset();

				// Failed enhanced call log fetches never raise a notification; the others do, but
				// only while the device is connected.
				boolean showNotification = true;
				if(feature.getId() == ENHANCED_CALL_LOGS)
					showNotification = false;
				if(NetworkUtils.getInstance().isConnected(Utils.getContext()) && showNotification){
					AppLog.logDebug(TAG,
							"Feature ID : " +feature.getId() + "errorCode : " + errorCode + " errorMessage : " + errorMessage);
					ErrorInfo error = new ErrorInfo(errorCode,errorMessage,System.currentTimeMillis());
					SystemNotificationManager.getInstance().addNotification(error);
				}

				// Only the HTTP branch negates a status code, so a status of 500 arrives here as
				// -500 and passes this test, while the -1, -2 and -3 codes set above do not. The
				// state was just set back to IDLE, so handleFeatureChange dispatches a fresh
				// mobility fetch at once, counted as refreshFeatures counts its fetches; it is not
				// retried again if it fails too.
				if(errorCode<-300 && feature.getId() == BROADWORKS_MOBILITY && !mobilityRetried){
					mobilityRetried = true;
					incrementCallRequests(feature);
					handleFeatureChange(feature);
				}

				// Running after the retry's increment keeps the count above zero in between.
				// Example: with only mobility outstanding the count is 1; the retry raises it to 2
				// and this lowers it to 1, so a queued option update waits for the retry.
				dismissProgress();
				decrementCallRequests(feature);
			} else {

				// During this one-second delay the state stays at 1 (ongoing), so a new request
				// for the same feature is rejected until the post runs.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {

						decrementCallInfoRequests(feature);
						// Setting synced here makes handleFeatureChange skip this feature until a
						// reset or a failure sends it back to idle.
						feature.getState().set(2);
						int featureId = feature.getId();

						AppLog.logDebug(TAG,"FeatureId :: " + featureId );

						if (featureId == BROADWORKS_MOBILITY || featureId == BROADWORKS_ANYWHERE
								|| featureId == REMOTE_OFFICE) {
							if (featureId == BROADWORKS_MOBILITY) {
								// A successful mobility fetch allows one retry again on a later
								// failure.
								mobilityRetried = false;
								MobilityData mobility = (MobilityData) feature.getData();
								if(mobility !=null)
									CallSettings.getInstance().setMobilityData(mobility);
							} else if (featureId == BROADWORKS_ANYWHERE) {
								CallLocationList cList = (CallLocationList) feature.getData();
								CallSettings.getInstance().setAnywhereData(cList);
							}
							// Queued before decrementCallRequests below, so if this was the last
							// outstanding high-priority fetch the call options are recomputed
							// right away.
							CallSettingsManager.getInstance().addPendingAction("update_call_option");

						}else if(featureId == ENHANCED_CALL_LOGS || featureId == BASIC_CALL_LOGS

								|| featureId == CFNA || featureId == CFNR
								|| featureId == CFA || featureId == CFB
								|| featureId == DO_NOT_DISTURB){

							if(featureId == CFNA || featureId == CFNR
									|| featureId == CFA || featureId == CFB){

								// Forwarding and call-log results go to ContentObservers, while
								// do-not-disturb goes out as a local broadcast.
								Uri uri = Uri.parse("observer:callfwd_update");
								dispatchChange(false, uri);

							}
							else if(featureId == ENHANCED_CALL_LOGS || featureId == BASIC_CALL_LOGS){

								Uri uri = Uri.parse("observer:calllogs_update");
								dispatchChange(false, uri);
							}else if(featureId == DO_NOT_DISTURB){
								ServiceSetting dndData = (ServiceSetting) feature.getData();
								if(dndData!=null){
									// The broadcast action comes from a string resource; receivers
									// read the active flag from the "donotdisturb_value" extra.
									Intent dndIntent = new Intent();
									dndIntent.setAction(Utils.getContext().getString(R.string.call_fwd_donotdisturb));
									dndIntent.putExtra("donotdisturb_value", dndData.isActive());
									LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(dndIntent);
								}
							}
						}
						decrementCallRequests(feature);
					}
				},1000);
			}
		}

		/**
		 * Observers of observer:dismissprogress close any progress shown for this fetch.
		 */
		private void dismissProgress() {
			Uri uri = Uri.parse("observer:dismissprogress");
			dispatchChange(false,uri);
		}
	}

	/**
	 * Choosing VoIP (3) while the stored option is not VoIP restores the preference
	 * "lastOutgoingCallOption", or getDefaultCallingOption when unset; any other case changes
	 * nothing.
	 */
	public void applyOutgoingOption(int option) {

		int selectedOption = CallSettings.getInstance().getOutgoingCallOption();

		if(option == 3 && selectedOption != 3){
			Utils.setOutgoingCallOption(PreferenceUtil.getInt("lastOutgoingCallOption", getInstance().getDefaultCallingOption()));
		}
	}
	/**
	 * Resolves the server's default calling service against the current flags, so it gives -1
	 * while no option is enabled.
	 */
	public int getDefaultCallingOption() {
		ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
		String callingMode = configDetailsBean!=null?configDetailsBean.getDefaultCallingService():null;
		return resolveCallingMode(callingMode);
	}
	/**
	 * Shows progress, then on a worker thread looks up which services for the own number are
	 * disabled and could be re-enabled, and hands the findings to showSignOutDialog. Each lookup
	 * runs only while connected, and a failing lookup is logged and treated as nothing to
	 * re-enable.
	 */
	public void signOut(final Activity activity)  {
		AppLog.logDebug(TAG,"call setting logout");

		Utils.showProgress(activity,"");
		// A plain thread keeps the network lookups off the caller's thread; showSignOutDialog
		// moves back to the UI thread.
		new Thread() {
			@Override
			public void run() {

				CallLocation anywhereLocation =null;
				MobilityData mobilityLocation = null;
				MobileIdentity broadWorksMobileIdentity = null;

				ServiceSetting remoteOffice =null;

				boolean enableAnywhere = false, enableMobility = false,
						enableRemoteOffice = false;

				UcConfiguration config = CallController.getInstance().getUCConfiguration();
				// && binds tighter than ||, so push notifications alone are enough, and VoIP needs
				// both the configuration and the active mode.
				if(config!=null && ((config.isPushNotificationEnabled()) ||
						config.isVoipEnabled() && CallingModuleManager.getInstance().isVoipModeEnabled())){

					AppLog.logDebug(TAG,"logout::push notify & Voip enabled");
					String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();

					if(!TextUtils.isEmpty(ownNumber)){

						AppLog.logDebug(TAG,"logout::ownNumber: "+ownNumber);
						if(NetworkUtils.getInstance().isConnected(activity)){

							try {

								anywhereLocation = MobilityPushNotifier.findAnywhereLocation(ownNumber);

								// Flagged only when the own number has an anywhere location that
								// is inactive.
								if(anywhereLocation!=null){
									if(!anywhereLocation.isActive()){
										AppLog.logDebug(TAG,"logout::BroadWorks anywhere location disabled");
										enableAnywhere = true;
									}
								}

							} catch (XsiException e) {
								AppLog.logException(TAG,"",e);
							}
						}

						if(NetworkUtils.getInstance().isConnected(activity)){

							try{
								if(CallSettings.getInstance().isBroadWorksVersionAbove21()){
									mobilityLocation = XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).getMobility(CallSettings.getInstance().isBroadWorksVersionAbove20());

									/* Identity is only checked while mobility itself is not disabled */
									if(!(mobilityLocation != null && !mobilityLocation.isEnabled())){

										broadWorksMobileIdentity = MobilityPushNotifier.findIdentity(ownNumber);

										if(broadWorksMobileIdentity!=null && !broadWorksMobileIdentity.isEnabled()){

											AppLog.logDebug(TAG,"logout::BroadWorks mobility disabled");
											enableMobility = true;
										}
									}

								}else {
									// For servers not above 21 the mobility data itself is
									// checked, with no identity lookup.
									mobilityLocation = MobilityPushNotifier.findMobilityLocation(ownNumber);

									if(mobilityLocation != null && !mobilityLocation.isEnabled()){
										AppLog.logDebug(TAG,"logout::BroadWorks mobile data disabled");
										enableMobility = true;
									}
								}
							}catch (Exception exp){
								// Any exception from either mobility path is logged and leaves
								// enableMobility false.
								AppLog.logException(TAG,"",exp);
							}
						}

						if(NetworkUtils.getInstance().isConnected(activity)){

							try {

								remoteOffice = MobilityPushNotifier.findRemoteOffice(ownNumber);

								if (remoteOffice != null) {

									// Flagged only when remote office is inactive but still has a
									// number to re-enable with.
									if (!remoteOffice.isActive() && !TextUtils.isEmpty(remoteOffice.getPhoneNumber())) {
										AppLog.logDebug(TAG,"logout::BroadWorks call forward disabled");
										enableRemoteOffice = true;
									}
								}

							} catch (XsiException e) {
								AppLog.logException(TAG,"",e);
							}
						}
					}

				}

				showSignOutDialog(activity, enableAnywhere, enableMobility, enableRemoteOffice,
						anywhereLocation, mobilityLocation, broadWorksMobileIdentity,remoteOffice);

			}
		}.start();
	}

	/**
	 * Returns at once when activity is null; otherwise builds the dialog on the UI thread. The
	 * re-enable version appears only when the enable_automatic_calls_signout resource is true and
	 * some service was found disabled, with remote office ignored when the ignoreRemoteOffice
	 * resource is set. Otherwise a plain confirm dialog with no neutral text appears.
	 */
	public void showSignOutDialog(final Activity activity, final boolean  enableAnywhere, final boolean  enableMobility,
								  final boolean  enableRemoteOffice, final CallLocation anywhereLocation,
								  final MobilityData mobilityLocation, final MobileIdentity broadWorksMobileIdentity,
								  final ServiceSetting  remoteOffice) {

		if(activity == null) return;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Utils.dismissProgress();

				boolean enabledAllEnabledDisabled = false, enableSignOutDialog = false;

                enabledAllEnabledDisabled = activity.getResources().getBoolean(R.bool.enable_automatic_calls_signout);

                final boolean ignoreRemoteOffice = activity.getResources().getBoolean(R.bool.ignoreRemoteOffice);

                // Example: only remote office disabled and ignoreRemoteOffice true gives false, so
                // the plain confirm dialog is shown.
                enableSignOutDialog = enableAnywhere || enableMobility || (!ignoreRemoteOffice && enableRemoteOffice);

				String message =null, positiveButtonText= null, negativeButtonText =null, neutralButtonText =null;

				if (enabledAllEnabledDisabled && enableSignOutDialog) {

					AppLog.logDebug(TAG,"logout::BroadWorks enable dialog");

					message = activity.getString(R.string.push_notification_logout_enable);
					positiveButtonText= activity.getString(R.string.yes);
					negativeButtonText = activity.getString(R.string.push_notification_enable_deny);
					neutralButtonText = activity.getString(R.string.call_cancel);

				}else{
					AppLog.logDebug(TAG,"logout::normal logout dialog");
					message = activity.getString(R.string.signout_cfm);
					positiveButtonText= activity.getString(R.string.call_ok);
					negativeButtonText = activity.getString(R.string.call_cancel);
				}

				// Final copy for the click listener, which cannot read the non-final locals.
				final boolean enableDialogShown = enabledAllEnabledDisabled && enableSignOutDialog;

				Utils.showDialogWithNeutral(activity, activity.getString(R.string.sign_out),message
						, positiveButtonText, negativeButtonText, neutralButtonText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Positive signs out on a worker thread, first re-enabling the
								// flagged services when the enable dialog was shown. Each enable
								// call catches its own failure, so sign-out still follows.
								if(which == DialogInterface.BUTTON_POSITIVE){

									Utils.showProgress(activity, activity.getString(R.string.signing_out));
									new Thread() {
										@Override
										public void run() {


											if(enableDialogShown){

												enableAnywhere(enableAnywhere, anywhereLocation);
												enableMobility(enableMobility, broadWorksMobileIdentity,mobilityLocation);
												enableRemoteOffice(ignoreRemoteOffice ? false : enableRemoteOffice,remoteOffice);

											}

											if(activity == null) return;

											// signOut must run on the UI thread, and the activity
											// must be a HomeScreenActivity or the cast throws
											// ClassCastException.
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													((HomeScreenActivity)activity).signOut(false);
												}
											});

										}

									}.start();

								}else if(which == DialogInterface.BUTTON_NEGATIVE){

									if(activity == null) return;
									// Negative logs out without re-enabling only when the enable
									// dialog is shown; otherwise it just closes the dialog.
									if(enableDialogShown) {
										Utils.showProgress(activity, activity.getString(R.string.signing_out));
										((HomeScreenActivity)activity).signOut(false);
									}
								}
							}
						});
			}
		});
	}

	/**
	 * Marks the passed location active in place and updates it by its own number; failures are
	 * only logged, so sign-out continues.
	 */
	private void enableAnywhere(boolean enableAnywhere, CallLocation anywhereLocation) {

		if(enableAnywhere){
			try{
				AppLog.logDebug(TAG,"enable BroadWorksAnyWhere");
				anywhereLocation.setActive(true);

				XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).updateLocation(anywhereLocation.getPhoneNumber(), anywhereLocation);
			}catch(Exception exp){
				AppLog.logException(TAG,"",exp);
			}
		}
	}

	/**
	 * Servers above 21 switch on the mobile identity by its number; older ones save the whole
	 * mobility data with enabled set. The object for the path taken must not be null, or the
	 * exception is only logged.
	 */
	private void enableMobility(boolean enableMobility, MobileIdentity broadWorksMobileIdentity, MobilityData broadWorksMobilityLocation){

		if(enableMobility){
			try{
				AppLog.logDebug(TAG,"enable BroadWorksAnyMobility");

				if(CallSettings.getInstance().isBroadWorksVersionAbove21()){
					XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).setMobileIdentityEnabled(broadWorksMobileIdentity.getMobileNumber(), true);

				}else{
					broadWorksMobilityLocation.setEnabled(true);
					XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).saveMobility(broadWorksMobilityLocation,CallSettings.getInstance().isBroadWorksVersionAbove20());
				}

			}catch(Exception exp){
				AppLog.logException(TAG,"",exp);
			}
		}
	}

	/**
	 * Builds an active copy with the same number and options; saveRemoteOffice sends it because
	 * its active flag differs from the inactive original.
	 */
	private void enableRemoteOffice(boolean enableRemoteOffice,ServiceSetting  remoteOffice){


		if(enableRemoteOffice){
			try{
				AppLog.logDebug(TAG,"enable RemoteOffice");
				saveRemoteOffice(REMOTE_OFFICE,new ServiceSetting(true,remoteOffice.getPhoneNumber(),remoteOffice.isOptionEnabled(),remoteOffice.getOptionValue()),remoteOffice);
			}catch(Exception exp){
				AppLog.logException(TAG,"",exp);
			}
		}
	}



	/**
	 * True only on a tablet with the callback preference on, a phone-capable tablet, and an active
	 * anywhere list holding at least one active location; no number match is needed.
	 */
	private boolean isTabletCallbackAllowed(CallLocationList anyWhereData){

		if (Utils.getContext().getResources().getBoolean(R.bool.isTablet) && PreferenceUtil.getBoolean("callback_options", false)) {

			if(Utils.isPhoneCapableTablet()){

				if (anyWhereData != null && anyWhereData.isActive() && anyWhereData.getLocations()!=null ) {

					for (int i = 0; i < anyWhereData.getLocations().size(); i ++) {

						if (anyWhereData.getLocations().get(i).isActive()) {

							AppLog.logDebug(TAG,"CallBack enabled for Tablet without Phone Capability");

							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * True once a queued "update_call_option" has recomputed the call options after the fetches.
	 */
	public boolean isCallOptionUpdated() {
		return callOptionUpdated;
	}

	/**
	 * Duplicates are ignored, so several successful fetches queue a single option update.
	 */
	public synchronized void addPendingAction(String action) {
		if(!pendingActions.contains(action)){
			AppLog.logDebug(TAG,"add as pending action :: "+action);
			pendingActions.add(action);
		}
	}

	/**
	 * If VoIP mode is on while the configuration's default-VoIP setting is off (or there is no
	 * configuration), active calls are refreshed. If VoIP mode is then off, the server's default
	 * calling option is stored. A UI update is posted to the main thread at the end.
	 */
	private class VoipDefaultThread extends Thread{
		@Override
		public void run() {

			AppLog.logDebug(TAG,"Voip value not set in preference");

			boolean isVoipDefaultOptionOn = false;
			ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
			if(configDetailsBean!=null){
				isVoipDefaultOptionOn = configDetailsBean.isDefaultUseVoipEnabled();
			}

			if(CallingModuleManager.getInstance().isVoipModeEnabled()
					&& !isVoipDefaultOptionOn){
				AppLog.logDebug(TAG,"by default voip is on, turn off the voip");
				CallingModuleManager.getInstance().refreshActiveCalls();
			}
			// update home screen accordingly
			if(!CallingModuleManager.getInstance().isVoipModeEnabled()){

				// resolveCallingMode reads the manager's current flags, as computed by the
				// updateCallOptions call that started this thread.
				String callingMode = configDetailsBean!=null?configDetailsBean.getDefaultCallingService():null;
				Utils.setOutgoingCallOption(resolveCallingMode(callingMode));
			}

			// The home screen update runs on the main looper and only when the current activity is
			// an unfinished HomeScreenActivity.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(!CallingModuleManager.getInstance().isActivityFinished()){
						Activity activity = CallingModuleManager.getInstance().getActivity();
						if(activity instanceof HomeScreenActivity){

							AppLog.logDebug(TAG, "update ui viop option");
							((HomeScreenActivity)activity).updateVoipOption();
						}
					}
				}
			});
		}
	}

	/**
	 * Always true, so callers that check it depend only on their other conditions.
	 */
	public boolean isCallSettingsSupported(){

		return true;
	}
	/**
	 * onPreExecute decides whether a save is needed, doInBackground sends it through
	 * saveRemoteOffice, and onPostExecute either reports the failure or fetches do-not-disturb
	 * again. The activity is held weakly, so a finished activity can be collected while the task
	 * runs.
	 */
	public static class DoNotDisturbTask extends BackgroundTask<Void, Void, Boolean>{

		private ServiceSetting currentDnd;
		private boolean doNotDisturbEnabled;
		private ServiceSetting dndRequest;
		private int errorCode;
		private String errorMessage;
		private WeakReference<Activity> activityRef;

		public DoNotDisturbTask(Activity activity, boolean doNotDisturbOn) {
			this.doNotDisturbEnabled = doNotDisturbOn;
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		protected void onPreExecute() {

			// Runs before the background step; the cast relies on initFeatures having created
			// DO_NOT_DISTURB as a ServiceSetting feature.
			final FeatureState<ServiceSetting> feature = (FeatureState<ServiceSetting>)CallSettingsManager.getInstance().getFeature(CallSettingsManager.DO_NOT_DISTURB);

			if(feature !=null && feature.isEnabled() && feature.isSynced()){

				currentDnd = feature.getData();
				if(currentDnd!=null){
					// The request carries only the new active flag, with a null number, option
					// disabled and option value 0.
					dndRequest = new ServiceSetting(doNotDisturbEnabled, null, false, 0);
					if(currentDnd.isActive() == dndRequest.isActive()){
						// Requesting the state the synced data already has cancels the task
						// instead of sending an unchanged value.
						cancel(true);
						return;
					}
				}
			}
			// With no do-not-disturb feature there is nothing to update, so the task is cancelled;
			// otherwise progress is shown on the activity if it still exists.
			if(feature!=null){
				if(activityRef!=null)
					Utils.showProgress(activityRef.get(), "");
			} else{
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// saveRemoteOffice sends only when the request differs from the current setting,
				// and the do-not-disturb id selects the service.
				CallSettingsManager.getInstance().saveRemoteOffice(CallSettingsManager.DO_NOT_DISTURB, dndRequest, currentDnd);
			}  catch (XsiRequestException e) {
				ServiceResult serviceResult = e.getServiceResult();
				errorMessage = serviceResult.getErrorMessage();
				errorCode = serviceResult.getErrorCode();
			} catch (UnauthorizedXsiException e) {

				/* Failed login...*/
				errorMessage = e.getMessage();
				errorCode = -2;
			} catch (MissingCredentialsException e) {
				errorMessage = e.getMessage();
				errorCode = -2;
			} catch (NetworkProblemException e) {
				errorMessage = e.getMessage();
				errorCode = -1;
			} catch (XsiException e) {
				errorMessage = e.getMessage();
				errorCode = -3;
			}

			return errorCode == 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Progress is dismissed in both cases; a failure only raises a notification and leaves
			// the stored feature as it was.
			Utils.dismissProgress();
			if(!result){

				AppLog.logDebug(TAG,
						"CallForwardDNDOperation :: errorCode : " + errorCode
						+ " errorMessage : " + errorMessage);
				ErrorInfo error = new ErrorInfo(errorCode,errorMessage,System.currentTimeMillis());

				SystemNotificationManager.getInstance().addNotification(error);

			}else {


				FeatureState<ServiceSetting> feature = (FeatureState<ServiceSetting>)CallSettingsManager.getInstance().getFeature(CallSettingsManager.DO_NOT_DISTURB);

				if(feature !=null && feature.isEnabled() && feature.isSynced()){
					// Resetting to idle makes handleFeatureChange dispatch a new fetch, so the
					// stored data and the local broadcast follow the value just saved.
					feature.reset();
					CallSettingsManager.getInstance().handleFeatureChange(feature);
				}

			}
		}
	}
}
