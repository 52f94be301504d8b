package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.Comparator;

import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.datamodel.db.ContactRecord;

/**
 * A service class to implement a MUC participant comparison
 */
public class MucParticipantComparator implements Comparator {

    /**
     * Scratch fields reused by every compare call, which clears them first.
     */
    private String firstName = null;
    private String lastName = null;
    private String otherFirstName = null;
    private String otherLastName = null;

    /**
     * Standard implementation
     */
    @Override
    public int compare(Object p1, Object p2) {
        // The cast happens outside the try block in compareParticipants, so a non-MUCParticipant
        // argument throws ClassCastException.
        return compareParticipants((MUCParticipant) p1, (MUCParticipant) p2);
    }

    /**
     * Compare the specified contacts to sort by last name or first name, depending upon user preference
     * 
     * @param participant
     * @param otherParticipant
     * @return The comparison value
     */
    public int compareParticipants(MUCParticipant participant, MUCParticipant otherParticipant) {
        // Exceptions are logged, and the current compareValue is returned instead.
        int compareValue = 0;
        try {
            firstName = lastName = otherFirstName = otherLastName = null;
            ContactRecord participantContact = null;

            // Attempt to find the contacts
            if (participant != null) {

                // Set the names in this contacts for sake of comparison
                participantContact = ContactsManager.getInstance().findContactByImpId(participant.getNickname());
                // Names from the matching contact record take priority over the participant's own
                // names. Both are lowercased, so the ordering ignores case.
                if (participantContact != null) {
                    firstName = participantContact.getFirstName();
                    lastName =  participantContact.getLastName();
                    if (!TextUtils.isEmpty(firstName)) {
                        firstName = firstName.toLowerCase();
                    }
                    if (!TextUtils.isEmpty(lastName)) {
                        lastName = lastName.toLowerCase();
                    }
                } else {
                    firstName = participant.getFirstName();
                    lastName = participant.getLastName();
                    if (!TextUtils.isEmpty(firstName)) {
                        firstName = firstName.toLowerCase();
                    }
                    if (!TextUtils.isEmpty(lastName)) {
                        lastName = lastName.toLowerCase();
                    }
                }
            }

            ContactRecord otherParticipantContact = null;

            // Attempt to find the other contacts
            if (otherParticipant != null) {

                // Set the names in this contacts for sake of comparison
                otherParticipantContact = ContactsManager.getInstance().findContactByImpId(otherParticipant.getNickname());
                if (otherParticipantContact != null) {
                    otherFirstName = otherParticipantContact.getFirstName();
                    otherLastName = otherParticipantContact.getLastName();
                    if (!TextUtils.isEmpty(otherFirstName)) {
                        otherFirstName = otherFirstName.toLowerCase();
                    }
                    if (!TextUtils.isEmpty(otherLastName)) {
                        otherLastName = otherLastName.toLowerCase();
                    }
                } else {
                    otherFirstName = otherParticipant.getFirstName();
                    otherLastName = otherParticipant.getLastName();
                    if (!TextUtils.isEmpty(otherFirstName)) {
                        otherFirstName = otherFirstName.toLowerCase();
                    }
                    if (!TextUtils.isEmpty(otherLastName)) {
                        otherLastName = otherLastName.toLowerCase();
                    }
                }
            }
            // Sort by first name
            if (Utils.sortByFirstName) {

                // Swap the first and last names
                if (Utils.isCjkName(firstName, lastName)) {
                    // For CJK names the fields are swapped, so the first-name sort uses the other
                    // field.
                    swapNameFields(true);
                }

                // If the contact has an external id then clear the first name
                if (participantContact != null && !TextUtils.isEmpty(participantContact.getExternalId())) {
                    // A contact with an external id is sorted by its lowercase display name
                    // instead of its first name.
                    firstName = null;
                }

                // Swap the first and last names
                if (Utils.isCjkName(otherFirstName, otherLastName)) {
                    swapNameFields(false);
                }

                // If the contact has an external id then clear the first name
                if (otherParticipantContact != null && !TextUtils.isEmpty(otherParticipantContact.getExternalId())) {
                    otherFirstName = null;
                }

                // If the first name doesn't exist then use the appropriate display name
                if (TextUtils.isEmpty(firstName)) {
                    // Empty names fall back to the contact's lowercase name, otherwise to the
                    // participant display name.
                    firstName = resolveDisplayName(participant, participantContact);
                }

                // If the first name doesn't exist then use the appropriate display name
                if (TextUtils.isEmpty(otherFirstName)) {
                    otherFirstName = resolveDisplayName(otherParticipant, otherParticipantContact);
                }
                // Compare the first name values
                compareValue = firstName.compareTo(otherFirstName);

                // The last name breaks ties. For "Ann Lee" against "ann Kim", both first names are
                // "ann", so "lee" compared with "kim" is positive and Kim sorts first.
                if (compareValue == 0) {

                    // If the last name doesn't exist then use the appropriate display name
                    if (TextUtils.isEmpty(lastName)) {
                        lastName = resolveDisplayName(participant, participantContact);
                    }

                    // If the last name doesn't exist then use the appropriate display name
                    if (TextUtils.isEmpty(otherLastName)) {
                        otherLastName = resolveDisplayName(otherParticipant, otherParticipantContact);
                    }
                    compareValue = lastName.compareTo(otherLastName);
                }
            } else {

                // If the contact has an external id then clear the last name
                if (participantContact != null && !TextUtils.isEmpty(participantContact.getExternalId())) {
                    // In last-name mode a contact with an external id uses its display name as the
                    // last name.
                    lastName = null;
                }

                // If the contact has an external id then clear the last name
                if (otherParticipantContact != null && !TextUtils.isEmpty(otherParticipantContact.getExternalId())) {
                    otherLastName = null;
                }

                // If the last name doesn't exist then use the appropriate display name
                if (TextUtils.isEmpty(lastName)) {
                    lastName = resolveDisplayName(participant, participantContact);
                }

                // If the last name doesn't exist then use the appropriate display name
                if (TextUtils.isEmpty(otherLastName)) {
                    otherLastName = resolveDisplayName(otherParticipant, otherParticipantContact);
                }

                // Compare the last name values
                compareValue = lastName.compareTo(otherLastName);

                if (compareValue == 0) {

                    // If the first name doesn't exist then use the appropriate display name
                    if (TextUtils.isEmpty(firstName)) {
                        firstName = resolveDisplayName(participant, participantContact);
                    }

                    // If the first name doesn't exist then use the appropriate display name
                    if (TextUtils.isEmpty(otherFirstName)) {
                        otherFirstName = resolveDisplayName(otherParticipant, otherParticipantContact);
                    }
                    compareValue = firstName.compareTo(otherFirstName);
                }
            }
        } catch (Exception exc) {
            AppLog.logException("MucParticipantComparator", exc.getMessage(), exc);
        }
        return compareValue;
    }

    /**
     * A contact record, when present, takes priority over the participant's own display name.
     */
    private String resolveDisplayName(MUCParticipant participant, ContactRecord contactRecord) {
        if (contactRecord != null) {
            return Utils.getLowerCaseName(contactRecord);
        }
        return Utils.getParticipantDisplayName(participant);
    }

    /**
     * Service method for swapping first/last name fields
     * 
     * @param main
     *            A flag to indicate whether to replace the main name fields or the other field
     */
    private void swapNameFields(boolean main) {
        // true swaps the first participant's fields, and false swaps the other participant's.
        if (main) {
            String tempName = firstName;
            firstName = lastName;
            lastName = tempName;
        } else {
            String tempName = otherFirstName;
            otherFirstName = otherLastName;
            otherLastName = tempName;
        }
    }
}
