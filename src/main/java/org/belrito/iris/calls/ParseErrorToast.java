/*
 * Main-thread runnable that shows the contact-storage error toast, using the task's manager
 * context, when reading or parsing the stored XML fails.
 */
package org.belrito.iris.calls;

import android.widget.Toast;

import ca.bell.btcmobile.R;

class ParseErrorToast implements Runnable {
    final ContactStorageTask task;

    ParseErrorToast(ContactStorageTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.manager.context,
                task.manager.context.getString(R.string.set_contact_storage_error), Toast.LENGTH_LONG).show();
    }
}
