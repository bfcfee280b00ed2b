/*
 * Checks that PPLoggerCfgManager stores its switches, intervals, auth key and user data, and reads
 * them back after its shared instance is dropped.
 */
package jp.evvetro.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPLoggerCfgManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void writesAndReadsItsConfigurationBackFromStorage() {
        PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(app);
        // Defaults: the app's switches (ppsdk_legacy.xml) and the built-in intervals.
        assertTrue(cfg.getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE));
        assertFalse(cfg.getSysValue("vl_beacon"));
        assertEquals(1440, cfg.getCfgInterval("vl_user_interval"));

        // No explicit save is called between these setters and the release below.
        cfg.setSysValue("vl_beacon", true);
        cfg.setCfgInterval("vl_user_interval", 60);
        cfg.setAppAuthKey("key-1");
        cfg.setUserData("app_value", "P9");

        // releaseManager drops the shared instance. The next getManager builds a new one that can
        // only know these values from storage.
        PPLoggerCfgManager.releaseManager();
        PPLoggerCfgManager reloaded = PPLoggerCfgManager.getManager(app);
        assertTrue(reloaded.getSysValue("vl_beacon"));
        assertEquals(60, reloaded.getCfgInterval("vl_user_interval"));
        assertEquals("key-1", reloaded.getAppAuthKey());
        assertEquals("P9", reloaded.getUserData("app_value"));
    }
}
