package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

    @Before
    public void restart() throws Exception {
        Utils.setContext(RuntimeEnvironment.getApplication());
        newProcess();
    }

    /** The next start builds the store again from its files, as a new process would. */
    private static void newProcess() throws Exception {
        Field instance = PreferenceUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Settings written through the callers' names before and after login are read back under the
     * names other callers use, after a restart too; the profile is stored encrypted.
     */
    @Test
    public void settingsSurviveAndMeetUnderTheCallersNames() throws Exception {
        PreferenceUtil.setString("uServerAdd", "xsi.example.com");
        PreferenceUtil.getInstance().saveLoginToken("ann@example.com", "pw-1", 0, -1, null);
        PreferenceUtil.put("KEY_LAST_MH_SYNC", 1234L);
        PreferenceUtil.write("PROFILE_DATA", "{\"firstName\":\"Ann\"}");
        PreferenceUtil.putString("uPhoneNo", "613 555-0100");
        PreferenceUtil.put("landing_page", 2);

        newProcess();

        assertEquals("xsi.example.com", PreferenceUtil.getString("uServerAdd", null));
        assertEquals("ann@example.com", PreferenceUtil.getString("uName", null));
        assertEquals(1234L, PreferenceUtil.getLastSyncTime());
        assertEquals("{\"firstName\":\"Ann\"}", PreferenceUtil.getSecureString("PROFILE_DATA", null));
        assertNotEquals("{\"firstName\":\"Ann\"}", RuntimeEnvironment.getApplication()
                .getSharedPreferences("ann@example.com_IRIS", Context.MODE_PRIVATE).getString("PROFILE_DATA", null));
        assertEquals("6135550100", PreferenceUtil.getMobileNumber(null));
        assertEquals(2, PreferenceUtil.getInt("landing_page", -1));
        assertEquals("pw-1", PreferenceUtil.getLoginToken());
    }
}
