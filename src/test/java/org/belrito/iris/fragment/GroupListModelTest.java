/*
 * Shows the GroupListModel dialog on a bare AppCompatActivity for a contact who belongs to one of
 * two stored groups, and checks the rows it lists, the check mark a tap flips, and the toast a
 * failed save leaves. The database is filled through the app's own DatabaseManager after the login
 * is set on XsiSessionManager, and the contact reaches the dialog as the contact info
 * ContactsManager builds from the stored record. The list fills in later, so the test polls the
 * looper and walks the dialog's views to find it.
 */
package org.belrito.iris.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.LoginCredentials;

import java.util.List;

import org.belrito.iris.app.DemoSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The groups chooser as the contact profile opens it: every group is listed, the contact's own
 * checked, and a tap flips one; a save that the contact storage server does not take is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListModelTest {

    /**
     * Only id and name are set; membership is written separately through replaceGroupMembers.
     */
    private static Group group(String id, String name) {
        Group group = new Group();
        group.setId(id);
        group.setName(name);
        return group;
    }

    @Test
    public void listsTheGroupsWithTheContactsCheckedAndFlipsThem() throws Exception {
        // The permission and login are set before getDatabase is called, the same order the
        // database tests use to pick the user's file.
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        XsiSessionManager.getInstance().setLoginCredentials(new LoginCredentials("alice@example.com", "secret", "http://127.0.0.1", "/xsi", false));
        DatabaseManager db = app.getDatabase();
        ContactRecord ann = new ContactRecord();
        ann.setContactId("ann-1");
        ann.setImpId("ann@example.com");
        ann.setJid("ann@example.com");
        ann.setDisplayName("Ann Lee");
        db.saveContact(ann);
        Group team = group("g1", "Team");
        db.saveGroup(team);
        db.saveGroup(group("g2", "Family"));
        // Membership is written for the record read back by address, tying Ann to Team only, while
        // Family stays without her.
        db.replaceGroupMembers(db.findContact("ann@example.com"), List.of(team));

        AppCompatActivity profile = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GroupListModel chooser = new GroupListModel();
        Bundle args = new Bundle();
        // The dialog reads its contact from the "contact" argument, set before show.
        args.putSerializable("contact", ContactsManager.getInstance().toContactInfo(db.findContact("ann@example.com")));
        chooser.setArguments(args);
        chooser.show(profile.getSupportFragmentManager(), GroupListModel.TAG);
        // One idle lets the show transaction commit so getDialog returns the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = chooser.getDialog();
        RecyclerView list = null;
        // Polls at most 200 rounds of 10 ms, about two seconds, searching the views afresh each
        // round until the list exists with both rows; if it never does, the assertions below fail.
        for (int i = 0; i < 200 && (list == null || list.getChildCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            list = find((View) dialog.findViewById(android.R.id.content));
        }

        // One row per stored group, Team and Family.
        assertEquals(2, list.getChildCount());
        // A visible check mark marks the contact's own group.
        assertEquals(View.VISIBLE, row(list, "Team").findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, row(list, "Family").findViewById(R.id.check).getVisibility());
        row(list, "Team").performClick();
        // Idling a second lets the click's handling run before the row is read again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The tap flipped Team off, so its check is now hidden.
        assertEquals(View.GONE, row(list, "Team").findViewById(R.id.check).getVisibility());
        // No contact storage server answers here: the save fails, and says so.
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failure arrives after the click, so the test waits for a toast before reading it.
        DemoSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_process), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Matches a row by its label's text; returns null when no row carries the name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first RecyclerView found under the given view, or null
     * if there is none.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
