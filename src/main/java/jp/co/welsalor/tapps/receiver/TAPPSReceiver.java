/*
 * Schedules another try at handing over the push member id when a RETRY_TLSC broadcast arrives.
 * The time of the try is the current time plus R.integer.tlsc_retry_minutes. TlscUtil turns that
 * time into a schedule time and sets the alarm.
 */
package jp.co.welsalor.tapps.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import app.util.TlscUtil;
import jp.co.welsalor.tapps.R;

/**
 * Hears TlscUtil's RETRY_TLSC broadcast, sent when the push member id could not be handed to the
 * push SDK, and sets the alarm that starts SetTlscValueService for the next try.
 */
public class TAPPSReceiver extends BroadcastReceiver {

    public static final String ACTION_RETRY_TLSC = "jp.co.welsalor.tapps.util.RETRY_TLSC";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (!ACTION_RETRY_TLSC.equals(intent.getAction())) {
            return;
        }
        Calendar at = Calendar.getInstance();
        // Calendar.add carries over into the hour and day: with 5 minutes, 10:58:30 becomes
        // 11:03:30. Only the hour, minute and second are handed on.
        at.add(Calendar.MINUTE, context.getResources().getInteger(R.integer.tlsc_retry_minutes));
        long time = TlscUtil.computeScheduleTime(
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
        // Request code 0 matches the one that SetTlscValueService passes to cancelTlscAlarm.
        TlscUtil.scheduleTlsc(context, time, 0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
