/*
 * Runs when the alarm fires. It hands the saved member id to the push SDK again, or cancels the
 * alarm when no member id is saved.
 */
package jp.co.welsalor.tapps.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.util.CryptoUtil;
import app.util.TlscUtil;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import storage.PreferenceStore;

/**
 * Started by the alarm that TlscUtil.scheduleTlsc sets: hands the logged-in member's id (the
 * stored TLSC, decrypted) to the push SDK again. Success cancels the alarm
 * (TlscUtil.registerPushMember); failure asks TAPPSReceiver for another try.
 */
public class SetTlscValueService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The empty default stands for no stored TLSC, and that case cancels the alarm instead of
        // trying again.
        String tlsc = PreferenceStore.getPreferences(this).getString("TLSC", "");
        if (!tlsc.isEmpty()) {
            String memberId = CryptoUtil.decrypt(tlsc);
            PPSDKManager.sharedManager(this).setPushMemberId(memberId);
            // After the id is set, registerPushMember decides the outcome; false schedules another
            // try through retryTlsc with the same member id.
            if (!TlscUtil.registerPushMember(this)) {
                TlscUtil.retryTlsc(this, memberId);
            }
        } else {
            TlscUtil.cancelTlscAlarm(this, 0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // Stops only for this start's id, so a newer start still running is not cut off.
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface; all work happens in onStartCommand.
        return null;
    }
}
