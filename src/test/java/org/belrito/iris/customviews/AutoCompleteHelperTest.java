package org.belrito.iris.customviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.LoginCredentials;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Recipients of a new chat, as NewChatFragment wires its field: typed text is searched, the
 * matches fill the drop-down, and picking one makes it a chip.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCompleteHelperTest {

    @Test
    public void aPickedSuggestionBecomesARecipient() throws Exception {
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        XsiSessionManager.getInstance().setLoginCredentials(new LoginCredentials("alice@example.com", "secret", "http://127.0.0.1", "/xsi", false));
        ContactRecord ann = new ContactRecord();
        ann.setContactId("ann-1");
        ann.setImpId("ann@example.com");
        ann.setJid("ann@example.com");
        ann.setFirstName("Ann");
        ann.setLastName("Lee");
        app.getDatabase().saveContact(ann);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.fragment_new_chat);
        ContactsCompletionView to = activity.findViewById(R.id.to);
        to.setEditingEnabled(false);
        AutoCompleteHelper<AutoCompleteTextView> helper = new AutoCompleteHelper<>(app, to, 3);
        helper.init(null, activity.getWindow().getDecorView());
        helper.search("Ann", 5);
        for (int i = 0; i < 300 && helper.getContacts().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals("ann@example.com", helper.getContacts().get(0).getJid());

        to.append("Ann");
        to.performCompletion();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann@example.com", to.getObjects().get(0).getJid());
    }
}
