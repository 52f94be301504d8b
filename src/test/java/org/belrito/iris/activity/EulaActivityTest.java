/*
 * Drives EulaActivity and then IrisTourActivity by hand under Robolectric. Each step clicks
 * continue, checks the stored preference or the intent the shadow recorded, and builds the next
 * activity from that intent.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ca.bell.btcmobile.R;

import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first-start screens SplashActivity opens: accepting the terms is remembered and leads to the
 * welcome screen, which hands back to the splash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

    @Test
    public void acceptingTheTermsLeadsThroughTheWelcomeToTheSplash() {
        Utils.setContext(RuntimeEnvironment.getApplication());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        eula.findViewById(R.id.continueBtn).performClick();

        // The default true comes back only when nothing is stored, so false proves the click wrote
        // the EULA flag as false.
        assertFalse(PreferenceUtil.getBoolean("EULA", true));
        assertTrue(eula.isFinishing());
        // Robolectric records started activities instead of launching them, so the next screen is
        // read from the shadow and built by hand.
        Intent tour = shadowOf(eula).getNextStartedActivity();
        assertEquals(IrisTourActivity.class.getName(), tour.getComponent().getClassName());

        // Built from the recorded intent, so the welcome screen gets whatever EulaActivity put
        // into it.
        IrisTourActivity welcome = Robolectric.buildActivity(IrisTourActivity.class, tour).setup().get();
        welcome.findViewById(R.id.continueBtn).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
