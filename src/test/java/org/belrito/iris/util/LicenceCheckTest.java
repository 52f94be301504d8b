/*
 * Checks that the session manager's licence check throws an XsiException while the primary user's
 * services lack the audio client service, and passes once that service is added, after which the
 * brand name reads as the audio brand.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.iris.calls.XsiSessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.bell.btcmobile.R;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    /** Login is refused until the server assigns the user the licensed client service. */
    @Test
    public void refusesAUserWithoutTheLicensedService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utils.setContext(app);
        XsiSessionManager.initialize(app);
        CallSettingsData user = new CallSettingsData();
        user.getServices().add("Voice Messaging User");
        XsiSessionManager.getInstance().setPrimaryUser(user);
        try {
            XsiSessionManager.getInstance().checkLicense();
            fail("an unlicensed user passed the licence check");
        } catch (XsiException e) {
            // The refusal is recognised by its message, which must equal the app's
            // licence-not-available string.
            assertEquals(app.getString(R.string.license_not_available), e.getMessage());
        }

        // With the licensed service added to the user's list, checkLicense must now return
        // normally; any exception here fails the test.
        user.getServices().add("BroadTouch Business Communicator Mobile - Audio");
        XsiSessionManager.getInstance().checkLicense();
        assertEquals(SettingsUtils.BRAND_AUDIO, SettingsUtils.getInstance().getBrandName(false, true));
    }
}
