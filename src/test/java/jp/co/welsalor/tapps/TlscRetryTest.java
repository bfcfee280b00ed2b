/*
 * Checks that a member id the push SDK did not keep is handed over again. An empty id makes
 * TlscUtil schedule an alarm whose operation starts SetTlscValueService. Running that service with
 * a sealed id stored under "TLSC" then gives the id to the SDK and cancels the alarm. The service
 * is started with the alarm's own saved intent, so the test covers what the alarm would deliver.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.util.TlscUtil;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.welsalor.tapps.service.SetTlscValueService;
import storage.PreferenceStore;

/** Job 4's retry: a member id the push SDK did not take is handed to it again by the alarm's service. */
@RunWith(RobolectricTestRunner.class)
public class TlscRetryTest {

    @Test
    public void failedHandOverIsRetriedByTheAlarmService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the push SDK kept no id: TlscUtil asks TAPPSReceiver for a retry, which sets the alarm
        PPSDKManager.sharedManager(app).setPushMemberId("");
        TlscUtil.retryTlsc(app, "");
        // The retry passes through a receiver on the main looper. Without idling it, no alarm is
        // scheduled yet and getNextScheduledAlarm returns null.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SetTlscValueService.class.getName(), service.getComponent().getClassName());

        // the alarm's service hands the logged-in member's id over and, done, cancels the alarm
        PreferenceStore.getPreferences(app).edit().putString("TLSC", PageTestSupport.sealTlsc("member-0777")).commit();
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(SetTlscValueService.class, service).create().startCommand(0, 1);
        assertEquals("member-0777", PPSDKManager.sharedManager(app).getPushMemberId());
        assertNull(alarms.getNextScheduledAlarm());
    }
}
