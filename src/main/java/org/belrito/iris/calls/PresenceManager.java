/*
 * Keeps the user's own presence and a cache of other users' presences keyed by lower-cased JID,
 * and sends the publish, fetch and delete calls for them through HttpManager. One lazily created
 * instance holds the shared state: the current presence, the cache, the location mode stored in
 * preferences, the geocoded device address and a database-backed list of recent manual locations.
 * A device fix comes from the fused provider's last known location, or else from a single
 * LocationManager request with a 60 second timeout. That fix is geocoded in the background, and on
 * completion refreshAutomaticLocation publishes the address when automatic mode is on and the
 * address differs from the one in the presence. Static helpers turn a presence's show value and
 * priority into text, colours, icons and drawables, and a background task records whether the
 * subscriber session can be fetched.
 */
package org.belrito.iris.calls;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.PresenceBean.PresenceState;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.UCaaSSubscriberDetails;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PresenceManager
{
    /**
     * Comes from Utils.getContext() when built through getInstance. It is used for system
     * services, resources, preferences, the database and the Geocoder.
     */
    private final Context context;
    
    /**
     * Keys are always lower-cased JIDs, so lookups ignore case. Entries are added by setPresence
     * and replaced by every bean in a fetchPresences response. Nothing in this class removes an
     * entry, so a cached bean stays until a newer one arrives or reset() drops the instance.
     */
    private Hashtable<String, PresenceBean> presenceCache;
    
    private WeakReference<GoogleApiClient> apiClientRef;

    /**
     * Text of the last successful geocode, set in GeocodeTask.onPostExecute. It stays null until
     * then, and getCurrentLocationRecord returns null while it does.
     */
    private String locationString;
    
    /**
     * The signed-in user's presence. setManualLocation, restoreLocation and clearLocation read it
     * without a null check, so setPresence or ensurePresence must have run first.
     */
    private PresenceBean presence;

    /**
     * The location most recently sent by publishLocation. restoreLocation copies it back into the
     * presence, and it is still null if publishLocation has never sent anything.
     */
    private PresenceBean.PresenceLocation pendingLocation;
    
    /**
     * Written only by XsiFetchTask in mode 100. It reads false until that check has finished at
     * least once.
     */
    private boolean xsiAvailable = false;
    private boolean xsiChecked = false;  // whether the xsi session check has run
    
    /**
     * Built on the first getInstance call. reset() clears it, so the next getInstance builds a
     * manager with an empty cache and an unread location mode.
     */
    private static PresenceManager instance;
    /**
     * Null until getLocationMode reads the stored ordinal. After that it mirrors the
     * "locationEnabled" preference, because setLocationMode writes both.
     */
    private org.belrito.iris.calls.PresenceManager.LocationMode locationMode;

    /**
     * Newest entry first. getRecentLocations loads it lazily from the database, and
     * rememberRecentLocation trims it to 5 entries after each new addition.
     */
    private List<ContactInfo> recentLocations;

    /**
     * The first geocoder result that has both a locality and a country name. It is written from
     * GeocodeTask's background thread and read by refreshAutomaticLocation and publishLocation.
     */
    private Address geocodedAddress;

    /**
     * Stored in preferences by ordinal (NO_LOCATION=0, AUTOMATIC_LOCATION=1, MANUAL_LOCATION=2).
     * Reordering or inserting constants would change what stored values mean.
     */
    public enum LocationMode
    {
       NO_LOCATION,
       AUTOMATIC_LOCATION,
       MANUAL_LOCATION
    }

    /**
     * Same effect as setManualLocation: the contact is recorded as recent, copied into the
     * presence and manual mode is switched on.
     */
    public void selectLocation(ContactInfo contact)
	{
		setManualLocation(contact);
	}

	/**
	 * Does nothing unless presence is enabled and the feature flags exist with presence
	 * aggregation on. In automatic mode it republishes the geocoded address when it differs from
	 * the presence's location. In any other mode it checks the server's location against known
	 * ones, but only when fetchMode is true. The location observer calls it with false, so a fresh
	 * fix never triggers that check.
	 */
	public void refreshAutomaticLocation(boolean fetchMode)
    {
		if(!Utils.isPresenceEnabled() || FeatureFlags.getInstance() == null
				|| !FeatureFlags.getInstance().isPresenceAggregation())
			return;

        LocationMode locMode = getLocationMode();
        if(locMode == LocationMode.AUTOMATIC_LOCATION)
        {
            // Example: if the geocode gave a locality and the presence has no location, or a
            // location that does not match that address, a publish happens. If no geocode has
            // succeeded yet, geocodedAddress is null and nothing is sent.
            if(geocodedAddress != null && presence != null
		            && (presence.getLocation() == null || !presence.getLocation().matches(geocodedAddress)))
            {
                AppLog.logDebug("PresenceManager", "Update automatic location");
                // Passing null means nobody sees the server's answer. The local presence is not
                // updated here; only pendingLocation records what was sent.
                publishLocation(null);
            }
        }
        else if(fetchMode)
        {
            updateLocationFromServer();
        }
    }

	public void restoreLocation()
	{
		// If publishLocation never sent anything, pendingLocation is null and this clears the
		// presence's location.
		presence.setLocation(pendingLocation);
	}

	/**
	 * Changes only local state and preferences; publishLocationText is what sends the location to
	 * the server. The existing location object is edited in place, so anyone already holding that
	 * object sees the new text and time zone.
	 */
	public void setManualLocation(ContactInfo contact)
	{
		rememberRecentLocation(contact);
		PresenceBean.PresenceLocation location = presence.getLocation();
		if(location == null)
			location = new PresenceBean.PresenceLocation();
		// The time zone is stored as the offset string built from the contact's offset, the same
		// form that findRecentLocation compares server time zones against.
		location.setText(contact.getText());
		location.setTimeZone(PresenceBean.getOffsetString(contact.getOffset()));
		// The contact's id must be non-null, because intValue() is called on it.
		// updateLocationFromServer removes this key whenever the server location cannot be
		// matched.
		PreferenceUtil.putInt("locationSelected", contact.getId().intValue());
		presence.setLocation(location);
		// Goes through getInstance(), so after reset() the mode is set on the new instance rather
		// than on this one. The mode is also written to preferences.
		PresenceManager.getInstance().setLocationMode(PresenceManager.LocationMode.MANUAL_LOCATION);
	}

	/**
	 * Matching is by text, ignoring case. A repeat moves the existing entry to the front, keeps
	 * its stored id and saves it without trimming. A new entry is put at the front, and the list
	 * is replaced by the database's trimmed result.
	 */
	private void rememberRecentLocation(ContactInfo contact)
	{
		DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
		// When the list has not been loaded yet, it starts empty here and skips the duplicate
		// search.
		if(recentLocations == null)
			recentLocations = new ArrayList<>();
		else
		{
			int existingIndex = -1;
			int index = 0;
			// The loop does not break, so if several entries match, the index of the last one is
			// used.
			for (ContactInfo location : recentLocations)
			{
				if(location.getText() != null && location.getText().equalsIgnoreCase(contact.getText()))
					existingIndex = index;
				index++;
			}
			if(existingIndex != -1)
			{
				// The old record's id is carried onto the incoming contact before it replaces that
				// entry, so the saved record keeps the stored id.
				contact.setId(recentLocations.get(existingIndex).getId());
				recentLocations.remove(existingIndex);
				recentLocations.add(0, contact);
				db.saveLocation(contact);
				return;
			}
		}
		// Example: with five stored entries, adding a sixth puts it at index 0, and trimLocations
		// is asked to keep 5.
		recentLocations.add(0, contact);
		// prune extra location
		recentLocations = db.trimLocations(recentLocations, 5);
	}

	/**
	 * Changes only the local presence; deleteLocation is the call that clears the location on the
	 * server.
	 */
	public void clearLocation()
	{
		presence.setLocation(null);
	}

	/**
	 * recentLocations must already be loaded (non-null). List removal uses the contact's equals.
	 */
	public void removeRecentLocation(ContactInfo contact)
	{
		DatabaseManager db = ((IrisApp)this.context.getApplicationContext()).getDatabase();
		db.deleteLocation(contact);
		recentLocations.remove(contact);
	}
    
    /**
     * Private, so instances come only from getInstance.
     */
    private PresenceManager(Context context)
    {
        this.context = context;
        presenceCache = new Hashtable<>();
    }

    /**
     * Starts one fetch-and-geocode pass per call; it is not a continuous stream of updates. On
     * completion the local "iris_location_updated" broadcast goes out first, then the automatic
     * location is checked. Errors are only logged.
     */
    public void startLocationUpdates(GoogleApiClient apiClient)
    {
        apiClientRef = new WeakReference<>(apiClient);
        locationObservable().subscribe(new io.reactivex.observers.DisposableObserver()
        {
            @Override
            public void onComplete()
            {
                // Sent even when geocoding found no address, because GeocodeTask completes the
                // emitter in either case.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("iris_location_updated"));
                refreshAutomaticLocation(false);
            }

            @Override
            public void onError(Throwable e)
            {
                AppLog.logException("PresenceManager", "Error while fetching location", e);
            }

            @Override
            public void onNext(Object value)
            {
                AppLog.logDebug("PresenceManager", "Location fetched");
            }
        });
    }
    
    /**
     * Creates the instance on first use from the application-wide context that Utils provides.
     */
    public static PresenceManager getInstance()
    {
        if(instance == null)
        {
            instance = new PresenceManager(Utils.getContext());
        }
        
        return instance;
    }

    /**
     * Always replaces the current presence, even with null. The bean is cached only when it has a
     * non-empty JID, under the lower-cased key.
     */
    public void setPresence(PresenceBean presence)
    {
        this.presence = presence;

        if(presence != null && !TextUtils.isEmpty(presence.getJid()))
        {
            presenceCache.put(presence.getJid().toLowerCase(), presence);
        }
    }
    
    public PresenceBean getPresence()
    {
        return presence;
    }

    /**
     * Returns null for a null or empty JID, and for one that has never been cached.
     */
    public PresenceBean getCachedPresence(String jid)
    {
        if (TextUtils.isEmpty(jid))
        {
            return null;
        }

        return presenceCache.get(jid.toLowerCase());
    }
    
    /**
     * Returns null when presence is disabled or the JID is empty. Otherwise it starts a server
     * fetch and returns whatever the cache holds right after starting it, which may be an older
     * bean or null. The fresh result reaches presenceListener when the response arrives.
     */
    public PresenceBean requestPresence(String fromJid, Callback<PresenceInfoResponse> presenceListener)
    {
        if(Utils.isPresenceEnabled() && !TextUtils.isEmpty(fromJid))
        {
            List<String> users = new ArrayList<>();
            users.add(fromJid);
            getCachedPresences(users, presenceListener);
            return presenceCache.get(fromJid.toLowerCase());
        }

        return null;
    }
    
    /**
     * The returned list follows the order of users and skips empty or uncached JIDs. Example: for
     * ["A@x", "b@x"] with only "a@x" cached, it returns one bean.
     */
    public List<PresenceBean> getCachedPresences(List<String> users, final Callback<PresenceInfoResponse> callback)
    {
    	List<PresenceBean> cachedBeans = new ArrayList<>();
        if(users != null && users.size() > 0)
        {
            Iterator<String> iterator = users.iterator();
            while(iterator.hasNext())
            {
                String fromJid = iterator.next();

                if(!TextUtils.isEmpty(fromJid) && presenceCache.containsKey(fromJid.toLowerCase()))
                {
                	cachedBeans.add(presenceCache.get(fromJid.toLowerCase()));
                }
            }
        }

        // Runs even when users is null or empty, so the callback still gets the server's answer
        // for that request.
        fetchPresences(users, callback);

        return cachedBeans;
    }

    /**
     * Every bean in a successful body replaces its cache entry before the callback runs, so the
     * callback can read fresh values from getCachedPresence. A response with no body, or with an
     * empty user list, leaves the cache alone but is still forwarded. A null callback is allowed.
     */
    public void fetchPresences(List<String> users, final Callback<PresenceInfoResponse> callback)
    {
	    HttpManager.getInstance().requestPresence(users, new Callback<PresenceInfoResponse>()
	    {
		    @Override
		    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response)
		    {
			    PresenceInfoResponse presenceInfoResponse = response.body();
			    if(presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0)
			    {
				    ArrayList<PresenceBean> presenceBeans = presenceInfoResponse.getUsers();

				    if(presenceBeans != null)
				    {
					    for(PresenceBean presenceBean : presenceBeans)
					    {
						    // Each returned bean must carry a non-null JID, because it is
						    // lower-cased for the key.
						    presenceCache.put(presenceBean.getJid().toLowerCase(), presenceBean);
					    }

				    }
			    }

			    if(callback != null)
				    callback.onResponse(call, response);
		    }

		    @Override
		    public void onFailure(Call<PresenceInfoResponse> call, Throwable t)
		    {
				if(callback != null)
					callback.onFailure(call, t);
		    }
	    });
    }

	/**
	 * Returns null when presence is disabled. Each contact becomes its JID, or its user id if it
	 * has none; contacts with neither are dropped. Example: {jid "a@x"}, {jid null, userId "u1"}
	 * and {both null} give ["a@x", "u1"].
	 */
	public List<PresenceBean> getPresencesForContacts(final List<ContactRecord> contacts, final Callback<PresenceInfoResponse> listener)
	{
		if(!Utils.isPresenceEnabled())
			return null;
		
		Observable<String> presenceObservable = Observable.fromIterable(contacts).filter(record -> resolveContactJid(record) != null).map(record -> resolveContactJid(record));
		// blockingGet does not wait on I/O here, because fromIterable emits the whole list
		// synchronously.
		List<String> usernames = presenceObservable.toList().blockingGet();
		return getCachedPresences(usernames, listener);
	}
    
    /**
     * Called twice per record, in the filter and again in the map, so it must return the same
     * value both times.
     */
    private static String resolveContactJid(ContactRecord contact) throws Exception
    {
        // A contact without a JID is looked up by its user id instead; one with neither has no presence.
        return contact.getJid() == null ? contact.getUserId() : contact.getJid();
    }

    /**
     * Version 4 uses the V4 request type and version 3 the V3 type. Any other number, including 2
     * or 0, uses the base type.
     */
    public void publishPresence(int presenceVersion, PresenceBean presenceBean, Callback<UMSResponse> callback)
	{
		if(presenceVersion == 4)
			HttpManager.getInstance().showSuperPresence(HttpManager.PresenceType.SuperPresenceV4, presenceBean, callback);
		else if(presenceVersion == 3)
			HttpManager.getInstance().showSuperPresence(HttpManager.PresenceType.SuperPresenceV3, presenceBean, callback);
		else
			HttpManager.getInstance().showSuperPresence(HttpManager.PresenceType.SuperPresence, presenceBean, callback);
	}

	/**
	 * Does nothing, and never calls the callback, until a geocode has produced an address. The
	 * address sent is remembered in pendingLocation so restoreLocation can put it back into the
	 * presence.
	 */
	public void publishLocation(Callback<UMSResponse> callback)
	{
		if(geocodedAddress != null)
		{
			pendingLocation = new PresenceBean.PresenceLocation(geocodedAddress);
			if(pendingLocation == null)
				pendingLocation = new PresenceBean.PresenceLocation();
			HttpManager.getInstance().setSuperPresenceLocation(pendingLocation, callback);
		}
	}

	/**
	 * Sends the record's text together with the offset string built from its offset. The local
	 * presence is not changed.
	 */
	public void publishLocationText(ContactInfo locationRecord, Callback<UMSResponse> callback)
	{
		LocationTextRequest request = new LocationTextRequest();
		request.setText(locationRecord.getText());
		request.setTimeZone(PresenceBean.getOffsetString(locationRecord.getOffset()));
		HttpManager.getInstance().setSuperPresenceLocationText(request, callback);
	}

	/**
	 * Removes only the location part of the presence on the server.
	 */
	public void deleteLocation(Callback<UMSResponse> callback)
	{
		HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeleteLocation, callback);
	}

	public void publishFreeText(String freeText, Callback<UMSResponse> callback)
	{
		HttpManager.getInstance().setSuperPresenceFreeText(freeText, callback);
	}

	public void deleteFreeText(Callback<UMSResponse> callback)
	{
		HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeleteFreeText, callback);
	}

	/**
	 * Only versions 2, 3 and 4 send a request. Any other version sends nothing, and the callback
	 * is never called.
	 */
	public void deletePresence(int version, Callback<UMSResponse> callback)
	{
		if(version == 2)
			HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresence, callback);
		else if(version == 3)
			HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresenceV3, callback);
		else if(version == 4)
			HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresenceV4, callback);
	}

	/**
	 * The static reference is dropped, but this object keeps its state. Callers holding it can
	 * still use it, while getInstance() builds a new one.
	 */
	public void reset()
    {
        instance = null;
    }

    /**
     * Reads the show value (getShowValue), and the priority refines it. Matching ignores case.
     * Example: the internal away value with priority 103 gives the lunch text; with priority 0 it
     * gives the plain away text. A value that matches none of the branches, including null, gives
     * the offline text. The result is always capitalized.
     */
    public static String getStatusText(PresenceBean presence)
    {
	    Context context = Utils.getContext();
	    int priority = presence.getPriority();
	    String showValue = presence.getShowValue();
	    if (context.getString(R.string.internal_status_automatic).equalsIgnoreCase(showValue))
	    {
		    return Utils.capitalize(context.getString(R.string.status_automatic));
	    }
	    else if (context.getString(R.string.internal_status_online).equalsIgnoreCase(showValue))
	    {
		    // A priority of -10 separates the mobile text from the plain online text.
		    if(priority == -10)
			    return Utils.capitalize(context.getString(R.string.status_mobile));
		    else
			    return Utils.capitalize(context.getString(R.string.status_online));
	    }
	    else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(showValue))
	    {
		    // A priority that is not listed falls back to the plain away text.
		    if(priority == -100)
			    return Utils.capitalize(context.getString(R.string.status_away_mobile));
		    else if(priority == 109)
			    return Utils.capitalize(context.getString(R.string.status_vacation));
		    else if(priority == 106)
			    return Utils.capitalize(context.getString(R.string.status_temp_out));
		    else if(priority == 105)
			    return Utils.capitalize(context.getString(R.string.status_out_of_office));
		    else if(priority == 103)
			    return Utils.capitalize(context.getString(R.string.status_lunch));
		    else if(priority == 102)
			    return Utils.capitalize(context.getString(R.string.status_gone_for_day));
		    else if(priority == 101)
			    return Utils.capitalize(context.getString(R.string.status_business_trip));
		    else
		        return Utils.capitalize(context.getString(R.string.status_away));
	    }
	    else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(showValue))
	    {
			// Priorities 80 and 78 share the call text, and 60 and 58 share the meeting text. -75
			// gives the offline call text; any other priority gives busy.
			if(priority == 80 || priority == 78)
				return Utils.capitalize(context.getString(R.string.status_call));
			else if(priority == 60 || priority == 58)
				return Utils.capitalize(context.getString(R.string.status_meeting));
			else if(priority == -75)
				return Utils.capitalize(context.getString(R.string.status_offline_call));
			else if(priority == 107)
				return Utils.capitalize(context.getString(R.string.status_training));
		    else if(priority == 104)
				return Utils.capitalize(context.getString(R.string.status_advance_meeting));
			else if(priority == 108)
				return Utils.capitalize(context.getString(R.string.status_unavailable));
		    else
			    return Utils.capitalize(context.getString(R.string.status_busy));
	    }
	    else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(showValue))
	    {
		    return Utils.capitalize(context.getString(R.string.status_pending));
	    }
		else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(showValue))
	    {
		    return Utils.capitalize(context.getString(R.string.status_unavailable));
	    }
	    else
	    {
		    return Utils.capitalize(context.getString(R.string.status_offline));
	    }
    }
    
    /**
     * The priority is checked before the show string. Example: priority 105 gives the internal
     * away value even if show says busy. After that, display strings are mapped back to internal
     * values. Anything unmatched, including an internal value or null, is returned unchanged.
     */
    public static String getInternalShow(PresenceBean presence)
    {
    	Context context = Utils.getContext();
		int priority = presence.getPriority();
    	if(priority == 109 || priority == 106 || priority == 105 || priority == 103 || priority == 102 || priority == 101)
		{
			return context.getString(R.string.internal_status_away);
		}
		else if(priority == 107 || priority == 104 || priority == 108)
		{
			return context.getString(R.string.internal_status_dnd);
		}
    	else if (context.getString(R.string.status_online).equalsIgnoreCase(presence.getShow()))
	    {
		    return context.getString(R.string.internal_status_online);
	    }
	    else if (context.getString(R.string.status_away).equalsIgnoreCase(presence.getShow()))
	    {
		    return context.getString(R.string.internal_status_away);
	    }
	    else if (context.getString(R.string.status_busy).equalsIgnoreCase(presence.getShow()))
	    {
		    return context.getString(R.string.internal_status_busy);
	    }
	    else
	    {
		    return presence.getShow();
	    }
    }
    
    /**
     * Null gives white, and so does any state other than online, away, busy or DND, such as
     * offline, pending or unavailable.
     */
    public static int getPresenceColor(PresenceBean presence)
    {
    	int presenceColor = Color.WHITE;
    	if(presence == null)
    		return presenceColor;
    	
	    Context context = Utils.getContext();
	    PresenceState presenceType = getPresenceType(presence);
	    // Only these states get a colour; for every other state the white default stays.
	    switch(presenceType)
	    {
	        case PRESENCE_ONLINE:
	            presenceColor = ContextCompat.getColor(context, R.color.SymbolicGreen);
	            break;

	        case PRESENCE_AWAY:
	            presenceColor = ContextCompat.getColor(context, R.color.SymbolicOrange);
	            break;

	        case PRESENCE_BUSY:
	        case PRESENCE_DND:
	            presenceColor = ContextCompat.getColor(context, R.color.SymbolicRed);
	            break;
	    }
	    
	    return presenceColor;
    }
    
    /**
     * Accepts both internal values and display strings, ignoring case, and the first match wins.
     * DND and pending return null on purpose, and so does a null or unknown string, because
     * equalsIgnoreCase(null) is false.
     */
    public static Drawable getStatusIcon(String show)
    {
	    Context context = Utils.getContext();
	    if (context.getString(R.string.internal_status_online).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.available_12);
	    }
	    else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.away_12);
	    }
	    else if (context.getString(R.string.internal_status_busy).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.busy_12);
	    }
	    else if (context.getString(R.string.internal_status_call).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.busy_12);
	    }
	    else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(show))
	    {
		    return null;
	    }
	    else if (context.getString(R.string.internal_status_meeting).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.busy_12);
	    }
	    else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(show))
	    {
		    return null;
	    }

	    else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.busy_12);
	    }
	    
	    else if (context.getString(R.string.status_online).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.available_12);
	    }
	    else if (context.getString(R.string.status_away).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.away_12);
	    }
	    else if (context.getString(R.string.status_busy).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.busy_12);
	    }
	    else if (context.getString(R.string.status_call).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.busy_12);
	    }
	    else if (context.getString(R.string.status_dnd).equalsIgnoreCase(show))
	    {
		    return null;
	    }
	    else if (context.getString(R.string.status_meeting).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.busy_12);
	    }
	    else if (context.getString(R.string.status_pending).equalsIgnoreCase(show))
	    {
		    return null;
	    }
	    else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.busy_12);
	    }
		else if(context.getString(R.string.status_business_trip).equalsIgnoreCase(show))
		{
			return context.getResources().getDrawable(R.drawable.away_12);
		}
	    else if(context.getString(R.string.status_gone_for_day).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.away_12);
	    }
	    else if(context.getString(R.string.status_lunch).equalsIgnoreCase(show))
	    {
		    return context.getResources().getDrawable(R.drawable.away_12);
	    }
	    else if(context.getString(R.string.status_out_of_office).equalsIgnoreCase(show))
		{
			return context.getResources().getDrawable(R.drawable.away_12);
		}
	    else if(context.getString(R.string.status_temp_out).equalsIgnoreCase(show))
		{
			return context.getResources().getDrawable(R.drawable.away_12);
		}
	    else if(context.getString(R.string.status_training).equalsIgnoreCase(show))
		{
			return context.getResources().getDrawable(R.drawable.busy_12);
		}
	    else if(context.getString(R.string.status_vacation).equalsIgnoreCase(show))
		{
			return context.getResources().getDrawable(R.drawable.away_12);
		}
		else if(context.getString(R.string.status_automatic).equalsIgnoreCase(show))
		{
			return context.getResources().getDrawable(R.drawable.automatic_12);
		}
	    
	    return null;
    }
    	
    /**
     * Reads getShow(), not the show value that getStatusText uses. The result is always one of
     * ONLINE, AWAY, BUSY, DND, PENDING, UNAVAILABLE or OFFLINE; call and meeting are folded into
     * BUSY.
     */
    private static PresenceState getPresenceType(PresenceBean presenceBean)
    {
    	if(presenceBean == null)
    		return PresenceState.PRESENCE_OFFLINE;

	    Context context = Utils.getContext();
	    String show = presenceBean.getShow();
		int priority = presenceBean.getPriority();

	    if (context.getString(R.string.internal_status_online).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_ONLINE;
	    }
	    else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_AWAY;
	    }
	    else if (context.getString(R.string.internal_status_busy).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_BUSY;
	    }
	    else if (context.getString(R.string.internal_status_call).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_BUSY;
	    }
	    else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(show))
	    {
		    // A DND presence with priority -75 counts as offline, which is why getPresenceColor
		    // gives it white rather than red.
		    return presenceBean.getPriority() == -75? PresenceState.PRESENCE_OFFLINE : PresenceState.PRESENCE_DND;
	    }
	    else if (context.getString(R.string.internal_status_meeting).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_BUSY;
	    }
	    else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_PENDING;
	    }
	    else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(show))
	    {
		    // Unavailable with priority 108 counts as busy; any other priority stays unavailable.
		    return priority == 108 ? PresenceState.PRESENCE_BUSY :PresenceState.PRESENCE_UNAVAILABLE ;
	    }
	    else if (context.getString(R.string.status_online).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_ONLINE;
	    }
	    else if (context.getString(R.string.status_away).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_AWAY;
	    }
	    else if (context.getString(R.string.status_busy).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_BUSY;
	    }
	    else if (context.getString(R.string.status_call).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_BUSY;
	    }
	    else if (context.getString(R.string.status_dnd).equalsIgnoreCase(show))
	    {
			return presenceBean.getPriority() == -75? PresenceState.PRESENCE_OFFLINE : PresenceState.PRESENCE_DND;
	    }
	    else if (context.getString(R.string.status_meeting).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_BUSY;
	    }
	    else if (context.getString(R.string.status_pending).equalsIgnoreCase(show))
	    {
		    return PresenceState.PRESENCE_PENDING;
	    }
	    else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(show))
	    {
		    return priority == 108 ? PresenceState.PRESENCE_BUSY :PresenceState.PRESENCE_UNAVAILABLE ;
	    }
        else if(context.getString(R.string.status_business_trip).equalsIgnoreCase(show))
        {
            return PresenceState.PRESENCE_AWAY;
        }
        else if(context.getString(R.string.status_gone_for_day).equalsIgnoreCase(show))
        {
            return PresenceState.PRESENCE_AWAY;
        }
        else if(context.getString(R.string.status_lunch).equalsIgnoreCase(show))
        {
            return PresenceState.PRESENCE_AWAY;
        }
        else if(context.getString(R.string.status_out_of_office).equalsIgnoreCase(show))
        {
            return PresenceState.PRESENCE_AWAY;
        }
        else if(context.getString(R.string.status_temp_out).equalsIgnoreCase(show))
        {
            return PresenceState.PRESENCE_AWAY;
        }
        else if(context.getString(R.string.status_training).equalsIgnoreCase(show))
        {
            return PresenceState.PRESENCE_BUSY;
        }
        else if(context.getString(R.string.status_vacation).equalsIgnoreCase(show))
        {
            return PresenceState.PRESENCE_AWAY;
        }

	    // Unknown, empty or null show values all end up here.
	    return PresenceState.PRESENCE_OFFLINE;
    }
    
    /**
     * Returns null for a null bean. The level is applied to the drawable by getModeDrawable, for
     * drawables that change with their level.
     */
    public static Drawable getPresenceDrawable(PresenceBean presenceBean, int level)
    {
        if(presenceBean == null)
        	return null;
        
        PresenceState presenceType = getPresenceType(presenceBean);
        return getModeDrawable(presenceType, level);
    }

	/**
	 * presenceBean must be non-null even when the view is null, because it is read only inside the
	 * view check but the caller passes it regardless. Example: with showTime true and an expiry
	 * set, the text becomes the status, a comma, a space and the formatted expiry time; otherwise
	 * it is the status alone.
	 */
	public void showStatus(TextView preSenceStatusTextView, PresenceBean presenceBean, boolean showTime)
	{
		if(preSenceStatusTextView != null)
		{
			if(showTime && !TextUtils.isEmpty(presenceBean.getExpTime()))
				preSenceStatusTextView.setText(getStatusText(presenceBean) + ", " + DateFormatter.formatExpiryTime(context, presenceBean.getExpTime()));
			else
				preSenceStatusTextView.setText(getStatusText(presenceBean));
		}
	}

    /**
     * Pending, offline, unavailable and any other state not listed leave the drawable null, so the
     * level is set only on a real drawable.
     */
    private static Drawable getModeDrawable(PresenceState presenceType, int level)
    {
        int drawableId = -1;
        Drawable drawable = null;
	    Context context = Utils.getContext();
        switch(presenceType)
        {
            case PRESENCE_ONLINE:
                drawableId = R.drawable.presence_online;
                drawable = ContextCompat.getDrawable(context, drawableId);
                break;

            case PRESENCE_AWAY:
                drawableId = R.drawable.presence_away;
                drawable = ContextCompat.getDrawable(context, drawableId);
                break;

            case PRESENCE_CALL:
                drawableId = R.drawable.presence_incall;
                drawable = ContextCompat.getDrawable(context, drawableId);
                break;

            case PRESENCE_BUSY:
            case PRESENCE_DND:
                drawableId = R.drawable.presence_busy;
                drawable = ContextCompat.getDrawable(context, drawableId);
                break;

            case PRESENCE_MEETING:
                drawableId = R.drawable.presence_inmeeting;
                drawable = ContextCompat.getDrawable(context, drawableId);
                break;
        }
        
        if(drawable != null)
        {
            drawable.setLevel(level);
        }
        
        return drawable;
    }
    
    /**
     * Every state has its own label; a state not listed, such as PRESENCE_UNAVAILABLE, falls to
     * the unavailable label. Unlike getStatusText, the text is not capitalized.
     */
    public static String getPresenceLabel(PresenceState presenceType)
    {
        int resource = -1;
	    Context context = Utils.getContext();
        switch (presenceType)
        {
            case PRESENCE_ONLINE:
                resource = R.string.status_online;
                break;

            case PRESENCE_AWAY:
                resource = R.string.status_away;
                break;

            case PRESENCE_CALL:
                resource = R.string.status_call;
                break;

            case PRESENCE_BUSY:
                resource = R.string.status_busy;
                break;

            case PRESENCE_DND:
                resource = R.string.status_dnd;
                break;

            case PRESENCE_MEETING:
                resource = R.string.status_meeting;
                break;

            case PRESENCE_PENDING:
                resource = R.string.status_pending;
                break;

            case PRESENCE_OFFLINE:
                resource = R.string.status_offline;
                break;

			case PRESENCE_VACATION:
			    resource = R.string.status_vacation;
			    break;

			case PRESENCE_TRAINING:
			    resource = R.string.status_training;
			    break;

			case PRESENCE_TEMP_OUT:
			    resource = R.string.status_temp_out;
			    break;

			case PRESENCE_OUT_OF_OFFICE:
			    resource = R.string.status_out_of_office;
			    break;

			case PRESENCE_LUNCH:
			    resource = R.string.status_lunch;
			    break;

			case PRESENCE_GONE_FOR_DAY:
			    resource = R.string.status_gone_for_day;
			    break;

			case PRESENCE_BUSINESS_TRIP:
			    resource = R.string.status_business_trip;
			    break;

			default:
			    resource = R.string.status_unavailable;
			    break;
        }

        return context.getString(resource);
    }

    /**
     * Returns null when the presence has no location. A non-empty location text with a non-null
     * time zone gets a space and the formatted zone appended, but only when formatting gives
     * something non-empty.
     */
    public String getLocationText(PresenceBean presence)
    {
    	String locationText = null;
        PresenceBean.PresenceLocation location = presence.getLocation();
	    if (location != null)
	    {
		    locationText = location.toString();
		    String timeZone = location.getTimeZone();
		    if (!TextUtils.isEmpty(locationText) && timeZone != null)
		    {
			    String timeText = DateFormatter.formatTimeZone(timeZone, context);
			    if (!TextUtils.isEmpty(timeText))
			    {
				    locationText += " " + timeText;
			    }
		    }
	    }
	    return locationText;
    }
    
    /**
     * On a body without an error, the presence field of this object is replaced by presenceBean;
     * the request itself goes out through getInstance(). The cache is not touched. The listener
     * must be non-null, because it is always called, on success, on an error body and on failure.
     */
    public void setPresenceRemote(int presenceVersion, final PresenceBean presenceBean, final Callback listener)
    {
    	AppLog.logVerbose("PresenceManager", "Setting New Presence");
    	PresenceManager.getInstance().publishPresence(presenceVersion, presenceBean, new Callback<UMSResponse>()
        {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response)
            {
                UMSResponse umsResponse = response.body();
                if (umsResponse != null && !umsResponse.isErrorResponse())
                {
                    // Only success replaces the local presence, so a rejected change leaves the
                    // previous presence in place.
                    presence = presenceBean;
                }
                else
                {
                    AppLog.logDebug("PresenceManager", "Error in set presence : "+response.code() +"::"+response.message());
                }
                listener.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable throwable)
            {
                listener.onFailure(call, throwable);
            }
        });
    }

    /**
     * Delivers the data through onNext, and a missing body or a failed call through onError.
     * onComplete is never called, so the observer stays subscribed until the caller disposes it.
     */
    public void fetchPersonalAssistant(final io.reactivex.observers.DisposableObserver listener)
    {
        AppLog.logVerbose("PresenceManager", "Setting New Presence");
        HttpManager.getInstance().getPersonalAssistantData(new Callback<UMSPersonalAssistantData>()
        {
            @Override
            public void onResponse(Call<UMSPersonalAssistantData> call, Response<UMSPersonalAssistantData> response)
            {
                UMSPersonalAssistantData umsPersonalAssistantData = response.body();
                if (umsPersonalAssistantData != null)
                {
                    listener.onNext(umsPersonalAssistantData);
                }
                else
                {
                    // Reached for a response with no body; errorBody() is expected to be present
                    // in that case.
                    listener.onError(new Exception(response.errorBody().toString()));
                }
            }

            @Override
            public void onFailure(Call<UMSPersonalAssistantData> call, Throwable throwable)
            {
                listener.onError(new Exception(throwable.getMessage()));
            }
        });
    }

    /**
     * On success the listener gets the answer of a fresh user-presence request, not the delete
     * response, so it has to handle that type. An error body forwards the delete response instead.
     * An unsupported version never calls the listener, because deletePresence sends nothing.
     */
    public void deletePresenceRemote(int presenceVersion, final Callback listener)
    {
        getInstance().deletePresence(presenceVersion, new Callback<UMSResponse>()
        {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response)
            {
                UMSResponse umsResponse = response.body();
                if(umsResponse != null && !umsResponse.isErrorResponse())
                {
                    HttpManager.getInstance().getUserPresence(listener);
                    AppLog.logDebug("PresenceManager", "Delete Presence Successful");
                }
                else
                {
                    AppLog.logDebug("PresenceManager", "Error in Delete presence : " + response.code() + "::" + response.message());
                    listener.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable throwable)
            {
                listener.onFailure(call, throwable);
            }
        });
    }

    /**
     * Reads the stored ordinal once and then keeps it. The default is NO_LOCATION's ordinal 0.
     * Example: a stored 2 gives MANUAL_LOCATION. The stored value must be a valid ordinal from 0
     * to 2.
     */
    public LocationMode getLocationMode()
    {
	    if(locationMode == null)
        {
	        locationMode = LocationMode.values()[PreferenceUtil.getInt("locationEnabled",
                    LocationMode.NO_LOCATION.ordinal())];
        }

        return locationMode;
    }

    /**
     * Writes the mode to memory and to preferences together, so a new instance reads the same mode
     * back.
     */
    public void setLocationMode(LocationMode locationMode)
    {
	    this.locationMode = locationMode;
        PreferenceUtil.putInt("locationEnabled", this.locationMode.ordinal());
    }

    /**
     * The fallback used when the fused provider has no last location. If location is off, or
     * neither GPS nor network is enabled, it returns without signalling the emitter, so that
     * subscription never ends.
     */
    private void requestLocationFix(final Emitter callback)
    {
        if(!isLocationProviderEnabled())
        {
            AppLog.logDebug("PresenceManager", "Location service not enabled");
            return;
        }

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean netEnabled = false;

        try
        {
            // Each provider check sits in its own try, so a failure on one still lets the other be
            // checked. A failed check counts as disabled.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ex)
        {
            AppLog.logException("PresenceManager", "Error while checking GPS provider enabled", ex);
        }

        try
        {
            netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch(Exception ex)
        {
            AppLog.logException("PresenceManager", "Error while checking Network provider enabled", ex);
        }

        if(!gpsEnabled && !netEnabled)
            return;

        // Whichever happens first, the first fix or the 60 second timeout, cancels the other. A
        // fix cancels the timer and removes the listener; a timeout removes the listener and
        // signals an error.
        final Timer timer = new Timer();

        final LocationListener locationListener = new LocationListener()
        {
            public void onLocationChanged(Location location)
            {
                AppLog.logDebug("PresenceManager", "Location request on result");
                // The fix is handed to the geocoder before cleanup. Removing updates after the
                // first fix makes this a single-shot request.
                new GeocodeTask(callback).execute(location);
                timer.cancel();
                timer.purge();
                locationManager.removeUpdates(this);
            }

            public void onStatusChanged(String s, int i, Bundle bundle)
            {

            }

            public void onProviderEnabled(String s)
            {

            }

            public void onProviderDisabled(String s)
            {

            }
        };

        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                AppLog.logDebug("PresenceManager", "Location request timeout");
                locationManager.removeUpdates(locationListener);
                timer.cancel();
                // The only path in this method that ends the subscription with an error.
                if(callback != null)
                    callback.onError(new Exception("request time out"));
            }
        }, 60 * 1000);

        AppLog.logDebug("PresenceManager", "Location request");

        // The network provider is used whenever it is enabled, and GPS only otherwise.
        String provider = netEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

        // Zero minimum time and distance ask for the first fix as soon as the provider has one.
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
    }

    /**
     * Both fine and coarse permission must be granted; either one alone gives false.
     */
    private boolean hasLocationPermission()
    {
	    return (ActivityCompat.checkSelfPermission(context,
			    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			    ActivityCompat.checkSelfPermission(context,
					    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Nothing runs until someone subscribes. Each subscription starts its own fetch, geocode and
     * completion.
     */
    public Observable locationObservable()
    {
        return Observable.create(emitter -> fetchLatestLocation(emitter));
    }

    /**
     * Without location permission it returns without signalling, so the subscriber never completes
     * or errors. The last known fix is geocoded directly, and a null fix falls back to a one-off
     * request.
     */
    private void fetchLatestLocation(ObservableEmitter listener) throws Exception
    {
        AppLog.logDebug("PresenceManager", "fetch latest location");

	    if(!hasLocationPermission())
		{
			AppLog.logDebug("PresenceManager", "Location permission not granted");
			return;
		}

        final ObservableEmitter emitter = listener;

	    FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
	    fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener()
	    {
		    @Override
		    public void onSuccess(Object o)
		    {
			    // Tasks on the fused provider deliver the result as Object here, so it is cast to
			    // Location before it is used.
			    handleLocation((Location) o);
		    }

		    public void handleLocation(Location location)
		    {
			    if (location != null)
			    {
				    AppLog.logDebug("PresenceManager", "latest location fetched");
				    new GeocodeTask(emitter).execute(location);
			    }
			    else
			    {
				    requestLocationFix(emitter);
			    }
		    }
	    }).addOnFailureListener(new OnFailureListener()
	    {
		    @Override
		    public void onFailure(@NonNull Exception e)
		    {
			    AppLog.logDebug("PresenceManager", "Error while getting latest location");
			    if (emitter != null)
			    {
				    // The emitter is never null in the path from locationObservable, so failures
				    // end the subscription with the provider's exception.
				    emitter.onError(e);
			    }
		    }
	    });
    }

    /**
     * Returns null until a geocode has set locationString. The id is filled with the default
     * zone's current offset in milliseconds, daylight saving included. Example: a zone at UTC-5
     * gives -18000000.
     */
    public ContactInfo getCurrentLocationRecord()
    {
        if(locationString == null)
            return null;

        ContactInfo locationRecord = new ContactInfo();
        locationRecord.setText(locationString);
        TimeZone timeZone = TimeZone.getDefault();
        locationRecord.setTimeZoneId(timeZone.getID());
        locationRecord.setId(Integer.valueOf(timeZone.getOffset(System.currentTimeMillis())));
        return locationRecord;
    }

    /**
     * Checks only coarse permission and only the network provider. No permission, or an exception,
     * gives false.
     */
    public boolean isLocationProviderEnabled()
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            int checkSelfPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Next check the location service.
            if(checkSelfPermission == PackageManager.PERMISSION_GRANTED)
                return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }
        catch (Exception ex)
        {
	        AppLog.logException("PresenceManager", ex.getLocalizedMessage(), ex);
        }
        return false;
    }

    /**
     * Loads from the database once; a null result becomes an empty list. Later changes go through
     * rememberRecentLocation and removeRecentLocation.
     */
    public List<ContactInfo> getRecentLocations()
    {
        if(recentLocations == null)
        {
			DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
            recentLocations = db.getLocations();
            if(recentLocations == null)
                recentLocations = new ArrayList<>();
        }
        return recentLocations;
    }

	/**
	 * Reads the mode from the current singleton, which differs from this object after reset().
	 */
	public boolean isLocationMode(LocationMode locationMode)
	{
		return getInstance().getLocationMode() == locationMode;
	}

    /**
     * The background step asks for up to 25 addresses and keeps the first one with both a locality
     * and a country name. The main-thread step records its text and completes the emitter. A
     * geocoder exception is logged and treated like finding no address.
     */
    class GeocodeTask extends AsyncTask<Location, Void, PresenceBean.PresenceLocation>
    {
        private final Emitter listener;

        public GeocodeTask(Emitter listener)
        {
            this.listener = listener;
        }

        @Override
        protected PresenceBean.PresenceLocation doInBackground(Location... params)
        {
            Location location = params[0];
            // A null fix produces no address, but onPostExecute still completes the emitter.
            if(location == null)
                return null;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try
            {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 25);
            }
            catch (Exception ex)
            {
	            AppLog.logException("PresenceManager", ex.getMessage(), ex);
            }
            if (addresses != null && addresses.size() > 0)
            {
                for (Address address : addresses)
                {
                    AppLog.logDebug("PresenceManager", "Location::address :" + address.toString());
                    if (!TextUtils.isEmpty(address.getLocality()) && !TextUtils.isEmpty(address.getCountryName()))
                    {
                        // Set on the worker thread before returning, so the address is already
                        // stored when onPostExecute runs.
                        geocodedAddress = address;
                        return new PresenceBean.PresenceLocation(address);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(PresenceBean.PresenceLocation presenceLocation)
        {
            super.onPostExecute(presenceLocation);
            if (presenceLocation != null)
            {
                locationString = presenceLocation.toString();
            }

            if (listener != null)
            {
                // Completes whether or not an address was found, so observers cannot tell success
                // from no match by completion alone.
                listener.onComplete();
            }
        }
    }

	/**
	 * Modes 100 and 101 both fetch subscriber details off the main thread; any other mode does
	 * nothing and returns null. Mode 100 only records whether the session is available, while mode
	 * 101 hands the result to the observer.
	 */
	class XsiFetchTask extends AsyncTask<Void, Void, Object>
    {
		private final io.reactivex.observers.DisposableObserver resultCallback;
		private int mode;
        private UCaaSSubscriberDetails xsiSession;
        /**
         * Stays 0 unless an exception sets it, and that is how fetch decides whether it succeeded.
         */
        private int errorCode;
        private String errorMessage;

        public XsiFetchTask(int mode, UCaaSSubscriberDetails xsiSession, io.reactivex.observers.DisposableObserver callback)
        {
            this.mode = mode;
            this.xsiSession = xsiSession;
	        resultCallback = callback;
        }

        @Override
        protected Object doInBackground(Void... params)
        {
            return fetch(params);
        }

        protected Object fetch(Void... params)
        {
            switch (mode)
            {   
                case 100:
                case 101:
                    {   
						UCaaSSubscriberDetails xsiSession = null;
                        try
                        {
                            // Credentials are passed in to ensure a request manager exists before
                            // the details are fetched.
                            xsiSession = XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).fetchSubscriberDetails();
                        }
                        catch (XsiRequestException ex)
                        {
                            // A request failure keeps the service's own code and message. The
                            // catches below set fixed codes: -2 for unauthorized or missing
                            // credentials, -1 for network problems and -3 for any other such
                            // exception.
                            ServiceResult failureResult = ex.getServiceResult();
                            errorMessage = failureResult.getMessage();
                            errorCode = failureResult.getCode();
                        }
						catch (UnauthorizedXsiException ex)
						{
							errorMessage = ex.getMessage();
							errorCode = -2;
						}
						catch (MissingCredentialsException ex)
						{
							errorMessage = ex.getMessage();
							errorCode = -2;
						}
						catch (NetworkProblemException ex)
						{
							errorMessage = ex.getMessage();
							errorCode = -1;
						}
						catch (XsiException ex)
						{
							errorMessage = ex.getMessage();
							errorCode = -3;
						}

						// xsi session created,
						if(errorCode == 0)
						{
							return xsiSession;
						}
					}

					break;

				default:
					break;
			}
			
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            switch (mode)
            {
                case 100:
                    // Marking the check as done here stops later unforced refreshXsiSession calls
                    // from starting another check.
                    xsiChecked = true;
                    if(result instanceof UCaaSSubscriberDetails)
                        setXsiAvailable(true);
                    else
				        setXsiAvailable(false);
                    break;
                case 101:
                    // A null result means the fetch failed; its message, which may be null, goes
                    // to onError.
                    if(result != null)
                    {
                        if (result instanceof UCaaSSubscriberDetails)
                        {
							if(resultCallback != null)
								resultCallback.onNext(result);
                        }
                    }
                    else
                    {
						// The callback must be non-null in mode 101 when the fetch fails.
						resultCallback.onError(new Exception(errorMessage));
                    }
                    break;
                default:
                    break;
            }
        }
		
		
    }
    
    /****************************************** xsi ***************************************************************/
    public void refreshXsiSession(boolean force)
    {
        // When the personal assistant is unavailable, nothing runs and xsiAvailable keeps its last
        // value.
        if(!org.belrito.iris.util.Utils.isPersonalAssistantAvailable())
            return;
        
        // The check runs on the first call, or whenever it is forced. xsiChecked is set only after
        // a task finishes, so a call made while the first check is still running starts another
        // task.
        if(!xsiChecked || force)
        {
            new XsiFetchTask(100, null, null).execute();
        }
    }

    private void setXsiAvailable(boolean xsiAvailable)
    {
        this.xsiAvailable = xsiAvailable;
    }

    public boolean isXsiAvailable()
    {
        return xsiAvailable;
    }
    
    /**
     * Always false when the personal assistant is unavailable. The listed priorities give false
     * and every other one gives true. Example: 103 gives true, 60 gives false.
     */
    public boolean hasCustomPresence(PresenceBean presence)
    {
        if(!org.belrito.iris.util.Utils.isPersonalAssistantAvailable())
            return false;
        
        int priority = presence.getPriority();
        switch (priority)
        {
            case -128:
            case -100:
            case -75:
            case -30:
            case -10:
            case 0:
            case 58:
            case 60:
            case 78:
            case 80:
            case 98:
            case 100:
                return false;
            default:
                return true;
        }
    }
    
	/**
	 * Codes 101, 102 and 107 give the current date and time; 103, 104 and 106 give one hour from
	 * now; 105, 108 and 109 give a fixed string resource. Any other code gives null.
	 */
	public String getDurationText(int duration)
	{
		switch (duration)
        {
		case 101:
		case 102:
		case 107:
			return DateFormatter.formatDateTime(DateFormatter.now());

        case 103:
        case 104:
        case 106:
			return DateFormatter.formatDateTime(DateFormatter.addMinutes(60, new Date()));

        case 105:
        case 108:
        case 109:
			return context.getString(R.string.presence_nordic_duration_option_1);

        default:
            return null;
        }
    }

    /**
     * Shows the status text only when it is not one of the default statuses.
     */
    public void updateStatusVisibility(TextView tvPresenceMsg, PresenceBean presence)
    {
        // getStatusText returns capitalized text. isDefaultStatus ignores case, so the
        // capitalization does not stop a match.
        String status = PresenceManager.getStatusText(presence);
        if (TextUtils.isEmpty(status) || isDefaultStatus(status))
        {
            tvPresenceMsg.setVisibility(View.GONE);
        }
        else
        {
            tvPresenceMsg.setVisibility(View.VISIBLE);
        }        
    }
    
    /**
     * Only the online, offline, away, busy and pending texts count as default. Example: the
     * capitalized away text matches and is hidden, while the lunch or mobile text stays visible.
     */
    private boolean isDefaultStatus(String status)
    {
	    Context context = Utils.getContext();
	    if (status.equalsIgnoreCase(context.getString(R.string.status_online))   ||
                status.equalsIgnoreCase(context.getString(R.string.status_offline)) ||
                status.equalsIgnoreCase(context.getString(R.string.status_away))    ||
                status.equalsIgnoreCase(context.getString(R.string.status_busy))    ||
                status.equalsIgnoreCase(context.getString(R.string.status_pending)))
        {
            return true;
        }
        return false;
    }

	/**
	 * Null until a geocode has found an address with both a locality and a country.
	 */
	public Address getGeocodedAddress()
	{
		return geocodedAddress;
	}

	/**
	 * The text must match ignoring case. The time zones must also agree: both missing, or the
	 * server's string equal to the offset string built from the location's offset. The first match
	 * in recent order wins. locationResponse must be non-null.
	 */
	public ContactInfo findRecentLocation(String locationResponse, String tzResponse)
	{
		ContactInfo matchedLocation = null;
		for(ContactInfo location : getRecentLocations())
		{
			if(locationResponse.equalsIgnoreCase(location.getText())
					&& ((tzResponse == null && location.getOffset() == null) || (tzResponse != null && location.getOffset() != null && tzResponse.equals(PresenceBean.getOffsetString(location.getOffset())))))
			{
				matchedLocation = location;
				break;
			}
		}
		return matchedLocation;
	}

	/**
	 * Applies the same text and time zone rule as findRecentLocation to the current device
	 * location record, and returns null when there is no record or it does not match.
	 */
	public ContactInfo matchCurrentLocation(String locationResponse, String tzResponse)
	{
		ContactInfo matchedLocation;
		matchedLocation = getInstance().getCurrentLocationRecord();
		if(!(matchedLocation != null && locationResponse.equalsIgnoreCase(matchedLocation.getText())
				&& ((tzResponse == null && matchedLocation.getOffset() == null) ||
				(tzResponse != null && matchedLocation.getOffset() != null && tzResponse.equals(PresenceBean.getOffsetString(matchedLocation.getOffset()))))))
			matchedLocation = null;

		return matchedLocation;
	}

	/**
	 * Skipped in automatic mode and when there is no presence. An empty server location clears the
	 * selection and sets NO_LOCATION. A location that matches a recent or current entry leaves the
	 * mode and selection as they are. An unmatched one clears the selection but sets
	 * MANUAL_LOCATION. Example: the server reports "Paris" with no zone and no recent entry
	 * matches it, so manual mode is set with no selected entry.
	 */
	private void updateLocationFromServer()
    {
        if(getLocationMode() == LocationMode.AUTOMATIC_LOCATION)
            return;

        if(presence != null)
        {
	        String locationResponse = null;
	        String tzResponse = null;
	        if (presence.getLocation() != null)
	        {
		        locationResponse = presence.getLocation().getText();
		        tzResponse = presence.getLocation().getTimeZone();
	        }

	        // Match with the recent locations
	        if(TextUtils.isEmpty(locationResponse))
	        {
		        AppLog.logDebug("PresenceManager", "No Location is set from server");
		        // The selection is removed so no stored recent entry points at a location the
		        // server no longer holds.
		        PreferenceUtil.remove("locationSelected");
		        getInstance().setLocationMode(LocationMode.NO_LOCATION);
	        }
	        else
	        {
		        ContactInfo matchedLocation = findRecentLocation(locationResponse, tzResponse);

		        // Match with the current location
		        if(matchedLocation == null)
		            matchedLocation = matchCurrentLocation(locationResponse, tzResponse);

		        if (matchedLocation == null)
		        {
			        AppLog.logDebug("PresenceManager", "Server location not found");
			        PreferenceUtil.remove("locationSelected");
			        PresenceManager.getInstance().setLocationMode(LocationMode.MANUAL_LOCATION);
		        }
	        }
        }
    }

	/**
	 * Gives methods that read presence without a null check a bean to work with: an offline
	 * placeholder built from the offline label. An existing presence is never replaced.
	 */
	public void ensurePresence()
	{
		if(presence == null)
		{
			presence = new PresenceBean(getPresenceLabel(PresenceState.PRESENCE_OFFLINE));
		}
	}
}
