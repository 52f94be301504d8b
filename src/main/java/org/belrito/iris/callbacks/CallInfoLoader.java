/*
 * Looks up caller names for the calling library. The number is normalized and resolved through
 * CallingModuleManager's directory search, and the first match's display, first and last names are
 * passed to the listener. Numbers that are empty after normalization, or that the UC configuration
 * treats as URLs, return without a lookup, so the listener is not called for them.
 */
package org.belrito.iris.callbacks;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;

import com.belrito.android.util.AppLog;

import org.belrito.iris.util.Utils;

import java.util.ArrayList;

public class CallInfoLoader implements com.belrito.android.common.feature.CallInfoLoader {
    @Override
    public void loadCallInfo(String originalNumber, final CallInfoUpdateListener listener) {

        AppLog.logDebug("CallInfoLoader", "phone number " + originalNumber);
        String phoneNumber = originalNumber;
        // Separators are stripped only from numbers PhoneNumberUtils accepts as global; others are
        // searched as given.
        if (PhoneNumberUtils.isGlobalPhoneNumber(originalNumber)) {
            phoneNumber = PhoneNumberUtils.stripSeparators(originalNumber);
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        // The controller must be a CallController, since its UC configuration decides whether the
        // number is a URL.
        CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();
        boolean isUrl = controller.getUCConfiguration().isUrl(phoneNumber);
        if (!isUrl) {
            CallingModuleManager provider = CallingModuleManager.getInstance();
            provider.resolveContact(phoneNumber, new DirectorySearchListener() {

                @Override
                public void onSearchCompleted(ArrayList<ChatContact> contacts, String searchString) {
                    // With no match, all three names stay null and the listener is still called
                    // with nulls, so the call screen gets an answer either way.
                    String displayName = null;
                    String firstName = null;
                    String lastName = null;
                    if (contacts != null && contacts.size() > 0) {
                        ChatContact contact = contacts.get(0);
                        if (contact != null) {
                            displayName = contact.getDisplayName();
                            firstName = contact.getFirstName();
                            lastName = contact.getLastName();
                            // Stored and UCaaS directory contacts hold first and last name only: the call is named by them
                            displayName = TextUtils.isEmpty(displayName) ? Utils.getFullName(firstName, lastName) : displayName;
                        } else {
                            AppLog.logDebug("CallInfoLoader", "contact Info is null for number : " + searchString);
                        }
                    } else {
                        AppLog.logDebug("CallInfoLoader", "Unable to find Contact Info for search string : " + searchString);
                    }
                    AppLog.logDebug("CallInfoLoader", "DisplayName: " + displayName + " FirstName : " + firstName + " LastName: "
                            + lastName);
                    listener.onCallInfoUpdated(displayName, firstName, lastName);
                }

                @Override
                public void onSearchUpdated(ArrayList<ChatContact> contacts, String searchString, DirectoryType pagingInfo, int totalResults) {

                }

                // Nothing happens here, so the listener gets no callback when the search fails.
                @Override
                public void onSearchFailed(XsiException exception) {

                }
            }, true);
        }
    }
}
