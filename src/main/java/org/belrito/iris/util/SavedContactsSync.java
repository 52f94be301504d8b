/*
 * Fills a local cache of directory contacts from the server, page by page, up to a configured
 * limit and at most once per cache interval. checkAndSync decides from the last recorded sync
 * time, and startSync sends the first request on a background thread with this object as the
 * listener. Each onSearchUpdated page updates per-type totals and counts, adds results up to
 * contactLimit and requests the next page. If the combined total exceeds the limit, the whole sync
 * is abandoned. On completion, or on failure within the limit, the collected contacts are saved
 * and the sync time and flag are recorded.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.XsiSessionManager;

public class SavedContactsSync implements DirectorySearchListener  {
    /**
     * The most contacts the cache may hold: a resource default, replaced by the config value when
     * that parses.
     */
    public int contactLimit;
    /**
     * Seconds between syncs; checkAndSync multiplies it by 1000 to compare with milliseconds.
     */
    public long cacheInterval;
    /**
     * The 1-based start index of the next page, or -1 when the current type has no more pages.
     */
    private int nextIndex = 0;
    /**
     * The number of contacts added to collectedContacts, never above contactLimit.
     */
    private int collectedCount = 0;
    /**
     * Sum of the latest totals reported for each type; compared with contactLimit.
     */
    private int totalAvailable = 0;

    /**
     * Total record counts as last reported by the server for each directory type.
     */
    private int enterpriseTotal = 0;
    private int groupCommonTotal = 0;
    private int personalTotal = 0;
    private int enterpriseCommonTotal = 0;

    /**
     * Records received so far for each paged type; personal contacts arrive in one page and have
     * no counter.
     */
    private int enterpriseFetched = 0;
    private int groupCommonFetched = 0;
    private int enterpriseCommonFetched = 0;


    /**
     * Each callback checks this activity and does nothing once it is finishing or destroyed.
     */
    private HomeScreenActivity activity;

    private ArrayList<ChatContact> collectedContacts = new ArrayList<ChatContact>();

    public SavedContactsSync(HomeScreenActivity activity) {
        //Initialize
        this.activity = activity;
        // Resource values are the defaults; config strings override them below.
        contactLimit = activity.getResources().getInteger(R.integer.savedContactCachelimit);
        cacheInterval = activity.getResources().getInteger(R.integer.savedContactCacheInterval);
        final ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
        if (configDetailsBean != null) {
            // The limit is parsed first. A bad limit throws before the interval is read, so the
            // interval keeps its resource value.
            try {
                if (!TextUtils.isEmpty(configDetailsBean.getSavedContactCachedLimit())) {
                    contactLimit = Integer.parseInt(configDetailsBean.getSavedContactCachedLimit());
                }
                if (!TextUtils.isEmpty(configDetailsBean.getSavedContactCacheInterval())) {
                    cacheInterval = Long.parseLong(configDetailsBean.getSavedContactCacheInterval());
                }
            } catch (final Exception e) {
                AppLog.logException("SyncDirectorySavedContacts", "Error while parse", e);
            }
        }

    }

    /**
     * The home screen's start of the sync check.
     */
    public void start() {
        checkAndSync();
    }

    public void checkAndSync() {
        long lastSyncTime = PreferenceUtil.getSavedEnterpriseContactSyncTime();

        // Example: with an interval of 3600 s, a sync starts once more than 3,600,000 ms have
        // passed since the last one. A stored 0 means the contacts were never synced.
        if (System.currentTimeMillis() - lastSyncTime > cacheInterval * 1000L || lastSyncTime == 0) {
            startSync(0);
            // This runs right after the fetch thread is started, not after the fetch finishes.
            ContactsManager.getInstance().clearContacts();
        }
    }

    public void startSync(int startIndex) {
        // Without login credentials no sync starts and no time is recorded, so the next check
        // tries again.
        if (XsiSessionManager.getInstance().getLoginCredentials() == null) {
            return;
        }
        // Emptied so that a previous run's results are not saved again.
        collectedContacts.clear();
        final int start = startIndex;
        Thread t = new Thread(() -> {
            // Asks for all contacts (*) with no type filter, starting at start; results come back
            // through this object's listener methods.
            ContactsManager.getInstance().fetchContactsFromServer("*", null, SavedContactsSync.this, start, false);

        });
        t.start();
    }

    @Override public void onSearchCompleted(final ArrayList<ChatContact> resultList, final String query) {
        AppLog.logDebug("SyncDirectorySavedContacts", "onSearchCompleted " + query);
        // Once the activity is going away, nothing is saved or recorded.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // An empty collection records no sync time, so the next check tries again.
        if (collectedContacts != null && collectedContacts.size() > 0) {

            // Saving runs on its own thread; the time and flag below are written without waiting
            // for it.
            final Thread searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ContactsManager.getInstance().saveContactInfosToDb(collectedContacts);
                }
            });
            searchThread.start();
            PreferenceUtil.setUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
            PreferenceUtil.setUserBoolean("savedEnterpriseContactSynced", true);
        }
    }

    @Override
    public void onSearchUpdated(ArrayList<ChatContact> resultList, String query, DirectoryType listItemType, int total) {


        AppLog.logDebug("SyncDirectorySavedContacts", "onSearchUpdated " + query);

        AppLog.logDebug("SyncDirectorySavedContacts", "total available records in current type : " +total);

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final int currentReuslt = resultList.size();

        if (listItemType != null) {

            AppLog.logDebug("SyncDirectorySavedContacts", "onSearchUpdated Type " + listItemType.toString());
            switch (listItemType) {
                case ENTERPRISE:
                    enterpriseTotal = total;
                    enterpriseFetched = enterpriseFetched + currentReuslt;

                    // Indexes are 1-based. After 50 of 120 records the next start is 51; after all
                    // 120 it would be 121, past the total, so -1 ends this type.
                    nextIndex = enterpriseFetched + 1;

                    if (nextIndex > enterpriseTotal) {
                        nextIndex = -1;
                    }
                    break;
                case PERSONAL:
                    personalTotal = total;
                    // Personal contacts come in a single response, so no further page is
                    // requested.
                    nextIndex = -1;
                    break;
                case GROUP_COMMON:
                    groupCommonTotal = total;
                    groupCommonFetched = groupCommonFetched + currentReuslt;

                    nextIndex = groupCommonFetched + 1;

                    if (nextIndex > groupCommonTotal) {
                        nextIndex = -1;
                    }
                    break;
                case ENTERPRISE_COMMON:
                    enterpriseCommonTotal = total;
                    enterpriseCommonFetched = enterpriseCommonFetched + currentReuslt;

                    nextIndex = enterpriseCommonFetched + 1;

                    if (nextIndex > enterpriseCommonTotal) {
                        nextIndex = -1;
                    }
                    break;
                default:
                    break;
            }

        } else {
            // A null type is the UCaaS case and is counted as enterprise.
            AppLog.logDebug("SyncDirectorySavedContacts", "type is null (ucaas) " + query);
            enterpriseTotal = total;
            enterpriseFetched = enterpriseFetched + currentReuslt;

            nextIndex = enterpriseFetched + 1;

            if (nextIndex > enterpriseTotal) {
                nextIndex = -1;
            }

        }

        // Types not reported yet still hold 0 and add nothing.
        totalAvailable = enterpriseTotal + personalTotal + groupCommonTotal + enterpriseCommonTotal;

        // Over the limit the sync gives up entirely: the time is recorded so the next try waits a
        // full interval, the flag is set to false and the cache is cleared.
        if (totalAvailable > contactLimit) {
            AppLog.logDebug("SyncDirectorySavedContacts", "Available records is more than the limit");
            PreferenceUtil.setUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
            PreferenceUtil.setUserBoolean("savedEnterpriseContactSynced", false);
            ContactsManager.getInstance().clearContacts();

            collectedContacts.clear();
            return;
        }

        AppLog.logDebug("SyncDirectorySavedContacts", "Search result size :  " + resultList.size());

        // Example: limit 100, 90 already collected, a page of 20: only the first 10 are added and
        // collectedCount becomes 100.
        if (collectedCount + resultList.size() <= contactLimit) {
            collectedContacts.addAll(resultList);
            collectedCount += resultList.size();
        } else {

            final int toBeAddedCount = contactLimit - collectedCount;
            collectedContacts.addAll(resultList.subList(0, toBeAddedCount));
            collectedCount += toBeAddedCount;
        }

        if (nextIndex != -1) {

            // Paging stops once the limit is reached; saving then waits for onSearchCompleted.
            if (collectedCount >= contactLimit) {
                return;
            }

            AppLog.logDebug("SyncDirectorySavedContacts", "Making request to get next records :  " + nextIndex);
            // UCaaS requests send no type list; otherwise only this page's type is fetched
            // further.
            if (Utils.isUcaasMode()) {
                ContactsManager.getInstance().fetchContactsFromServer("*", null, this, nextIndex, false);
            } else {
                List<DirectoryType> listItemTypes = new ArrayList<DirectoryType>();
                listItemTypes.add(listItemType);
                ContactsManager.getInstance().fetchContactsFromServer("*", listItemTypes, this, nextIndex, false);
            }
        } else {
            // Reset for the next type or the next run.
            nextIndex = 0;
        }

    }

    @Override public void onSearchFailed(XsiException exception) {
        AppLog.logDebug("SyncDirectorySavedContacts", "onSearchFailed");
        // The time is recorded even on failure, so the next attempt waits a full interval.
        PreferenceUtil.setUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());


        // Over the limit nothing is saved. Within it, any partial collection is saved and the
        // contacts are marked as synced.
        if (totalAvailable > contactLimit) {
            PreferenceUtil.setUserBoolean("savedEnterpriseContactSynced", false);
        } else {
            if (collectedContacts != null && collectedContacts.size() > 0) {

                final Thread searchThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContactsManager.getInstance().saveContactInfosToDb(collectedContacts);
                    }
                });
                searchThread.start();

                PreferenceUtil.setUserBoolean("savedEnterpriseContactSynced", true);
            }

        }

    }



}
