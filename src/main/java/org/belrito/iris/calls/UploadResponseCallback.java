/*
 * Receives the result of the contact-storage upload started in ContactXmlHandler.endDocument. A
 * non-null body that is not an error counts as success: the handler is marked succeeded, the
 * edited record goes to the cache and the database, and the uploaded XML replaces the local copy.
 * Both outcomes end by notifying storageLock to wake the waiting parse thread.
 */
package org.belrito.iris.calls;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.response.UMSResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.Utils;

class UploadResponseCallback implements Callback<UMSResponse> {
    final ContactXmlHandler handler;
    final DatabaseManager dbManager;
    final String xml;

    UploadResponseCallback(ContactXmlHandler handler, DatabaseManager dbManager, String xml) {
        this.handler = handler;
        this.dbManager = dbManager;
        this.xml = xml;
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
        UMSResponse uploadResponse = response.body();
        if (uploadResponse != null && !uploadResponse.isErrorResponse()) {
            // succeeded is set before the notify below, so the woken thread sees it when it reads
            // the flag.
            handler.succeeded = true;
            ContactRecord contactRecord = handler.task.record;
            ContactsManager.getInstance().updateCacheEntry(contactRecord);
            dbManager.saveContact(handler.task.record);
            Utils.saveContactStorage(xml.getBytes());
            AppLog.logDebug("ContactsManager", "Successfully set Contact Storage");
        } else {
            // Retrofit gives a null body for non-2xx responses, so those responses also land here
            // with their code and message logged.
            AppLog.logDebug("ContactsManager", "Error setting Contact Storage : " + response.code() + "::" + response.message());
        }
        synchronized (handler.task.manager.storageLock) {
            handler.task.manager.storageLock.notify();
        }
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        AppLog.logException("ContactsManager", t.getMessage(), t);
        // Without this notify, the thread waiting in endDocument would stay blocked after a
        // transport failure.
        synchronized (handler.task.manager.storageLock) {
            handler.task.manager.storageLock.notify();
        }
    }
}
