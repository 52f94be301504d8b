/*
 * Main-thread runnable that shows the same contact-storage error toast when the upload started by
 * ContactXmlHandler does not succeed, reaching the context through the handler's task.
 */
package org.belrito.iris.calls;

import android.widget.Toast;

import ca.bell.btcmobile.R;

class StorageErrorToast implements Runnable {
    final ContactXmlHandler handler;

    StorageErrorToast(ContactXmlHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Toast.makeText(handler.task.manager.context,
                handler.task.manager.context.getString(R.string.set_contact_storage_error), Toast.LENGTH_LONG).show();
    }
}
