/*
 * Checks DeviceUtil's getters against values that Robolectric's shadows or the application supply.
 * It also checks that the UUID is made once and kept in the "dallevan" shared preferences, that
 * the current time string is written in GMT+8, and that a landscape qualifier is seen.
 */
package cn.dallevan.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHelper.init(app);
    }

    @Test
    public void gettersReadTheDevice() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow values must come back unchanged through the getters.
        shadowOf(tm).setDeviceId("861234567890123");
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setSimOperatorName("ExampleTel");
        assertEquals("861234567890123", DeviceUtil.getIMEI());
        assertEquals("460001234567890", DeviceUtil.getIMSI());
        assertEquals("ExampleTel", DeviceUtil.getSimOperatorName());
        assertEquals(android.os.Build.MODEL, DeviceUtil.getModel());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, DeviceUtil.getDeviceWidth());
        // The install id must be firstInstallTime written as a decimal string.
        assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime),
                DeviceUtil.getInstallId());
    }

    @Test
    public void uuidIsMadeOnceAndKept() {
        // 36 characters is the length of a hyphenated UUID string. A second call and the stored
        // preference must both return the same value.
        String uuid = DeviceUtil.getUUID();
        assertEquals(36, uuid.length());
        assertEquals(uuid, DeviceUtil.getUUID());
        assertEquals(uuid, app.getSharedPreferences("dallevan", Context.MODE_PRIVATE).getString("uuid", null));
    }

    @Test
    public void currentTimeIsInUtcPlus8() throws Exception {
        // Parsing the string as GMT+8 must land within 5 s of now. In any other zone, the parse
        // would be off by whole hours.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        long shown = format.parse(DeviceUtil.getCurrentTime()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 5000);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeIsSeen() {
        assertTrue(DeviceUtil.isScreenL());
    }
}
