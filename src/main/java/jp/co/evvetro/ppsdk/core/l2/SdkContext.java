package jp.co.evvetro.ppsdk.core.l2;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.evvetro.ppsdk.core.consts.PP3CConst;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNoticeManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF;
import jp.co.evvetro.ppsdk.core.l2.accessor.AppSettingAccessor;
import jp.co.evvetro.ppsdk.core.l2.accessor.LogDBAccessor;
import jp.co.evvetro.ppsdk.core.l2.accessor.PPSdkStateAccessor;
import jp.co.evvetro.ppsdk.core.l2.accessor.RemoteConfigAccessor;
import jp.co.evvetro.ppsdk.core.l2.accessor.SharePreferenceAccessor;
import jp.co.evvetro.ppsdk.core.l2.accessor.UserDataAccessor;
import jp.co.evvetro.ppsdk.core.l2.debuglog.DebugLogGenerator;
import jp.co.evvetro.ppsdk.core.l2.s3resourcemanager.S3ResourceManager;
import jp.co.evvetro.ppsdk.core.l2.task.TaskManager;
import jp.co.evvetro.ppsdk.core.logsendmanager.LogSendManager;
import jp.co.evvetro.ppsdk.core.network.NetworkAccessor;
import jp.co.evvetro.ppsdk.core.s3access.S3ResourceAccessor;

/**
 * The SDK's objects: what the controller and the libraries use (PP3CSDKContextIF) and the SDK's own
 * functions the controller updates.
 */
public class SdkContext implements PP3CSDKContextIF {
    private final Context applicationContext;
    private final SharePreferenceAccessor sharePreferenceAccessor;
    private final AppSettingAccessor appSettingAccessor;
    private final UserDataAccessor userDataAccessor;
    private final RemoteConfigAccessor remoteConfigAccessor;
    private final PPSdkStateAccessor ppsdkStateAccessor;
    private final LogDBAccessor logDBAccessor;
    private final NetworkAccessor networkAccessor;
    private final TaskManager taskManager;
    private final S3ResourceAccessor s3ResourceAccessor;
    private final LogSendManager logSenderManager;
    private final DebugLogGenerator debugLogGenerator;
    private final S3ResourceManager s3ResourceManager;
    private final DetectNoticeManager detectNoticeManager;
    private final UserDataManager userDataManager;
    private final SharedPreferences permissionPrefsAccessor;
    private final LocationManager locationManager;
    private final WifiLogger wifiLogger;
    private final UserLogger userLogger;
    private final NoticeManager noticeManager;
    private final SdkFunction locationService;
    private final SdkFunction sensorManager;
    private final StateObserver stateObserver;
    private final LocationUpdater locationUpdater;
    private final SdkStateUpdater sdkStateUpdater;

    public SdkContext(Context context) {
        applicationContext = context.getApplicationContext();
        PP3CConst.load(applicationContext);
        sharePreferenceAccessor = new SharePreferenceAccessor(applicationContext);
        appSettingAccessor = new AppSettingAccessor(applicationContext);
        userDataAccessor = new UserDataAccessor(applicationContext);
        remoteConfigAccessor = new RemoteConfigAccessor(applicationContext);
        ppsdkStateAccessor = new PPSdkStateAccessor(appSettingAccessor, remoteConfigAccessor);
        logDBAccessor = new LogDBAccessor(applicationContext);
        networkAccessor = new NetworkAccessor(userDataAccessor::getUuid);
        taskManager = new TaskManager(applicationContext);
        s3ResourceAccessor = new S3ResourceAccessor(this);
        logSenderManager = new LogSendManager(this);
        debugLogGenerator = new DebugLogGenerator(this);
        s3ResourceManager = new S3ResourceManager(this);
        detectNoticeManager = new DetectNoticeManager();
        userDataManager = new UserDataManager(applicationContext);
        permissionPrefsAccessor = applicationContext.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.permission",
                Context.MODE_PRIVATE);
        locationManager = new LocationManager(applicationContext);
        wifiLogger = new WifiLogger(this);
        userLogger = new UserLogger(this);
        noticeManager = new NoticeManager(this);
        locationService = new SdkFunction(this);
        sensorManager = new SdkFunction(this);
        stateObserver = new StateObserver(this);
        locationUpdater = new LocationUpdater(this, locationManager);
        sdkStateUpdater = new SdkStateUpdater(this);
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public PP3CRemoteConfigAccessorIF getRemoteConfigAccessor() {
        return remoteConfigAccessor;
    }

    @Override
    public PP3CSharePreferenceAccessorIF getSharePreferenceAccessor() {
        return sharePreferenceAccessor;
    }

    @Override
    public PP3CLogDBAccessorIF getLogDBAccessor() {
        return logDBAccessor;
    }

    @Override
    public PP3CLogSenderManagerIF getLogSenderManager() {
        return logSenderManager;
    }

    @Override
    public PP3CPPSdkStateAccessorIF getPpsdkStateAccessor() {
        return ppsdkStateAccessor;
    }

    @Override
    public TaskManager getTaskManager() {
        return taskManager;
    }

    @Override
    public PP3CUserDataAccessorIF getUserDataAccessor() {
        return userDataAccessor;
    }

    @Override
    public PP3CS3ResourceAccessorIF getS3ResourceAccessor() {
        return s3ResourceAccessor;
    }

    @Override
    public PP3CS3ResourceManagerIF getS3ResourceManager() {
        return s3ResourceManager;
    }

    @Override
    public AppSettingAccessor getAppSettingAccessor() {
        return appSettingAccessor;
    }

    @Override
    public PP3CNetworkAccessorIF getNetworkAccessor() {
        return networkAccessor;
    }

    @Override
    public PP3CDebugLogGeneratorIF getDebugLogGenerator() {
        return debugLogGenerator;
    }

    @Override
    public PP3CDetectNoticeManagerIF getDetectNoticeManager() {
        return detectNoticeManager;
    }

    @Override
    public PP3CUserDataManagerIF getUserDataManager() {
        return userDataManager;
    }

    public SharedPreferences getPermissionPrefsAccessor() {
        return permissionPrefsAccessor;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public WifiLogger getWifiLogger() {
        return wifiLogger;
    }

    public UserLogger getUserLogger() {
        return userLogger;
    }

    public NoticeManager getNoticeManager() {
        return noticeManager;
    }

    public SdkFunction getLocationService() {
        return locationService;
    }

    public SdkFunction getSensorManager() {
        return sensorManager;
    }

    public StateObserver getStateObserver() {
        return stateObserver;
    }

    public LocationUpdater getLocationUpdater() {
        return locationUpdater;
    }

    public SdkStateUpdater getSdkStateUpdater() {
        return sdkStateUpdater;
    }
}
