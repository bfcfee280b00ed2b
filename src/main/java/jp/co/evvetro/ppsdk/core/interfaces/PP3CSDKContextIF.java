package jp.co.evvetro.ppsdk.core.interfaces;

import android.content.Context;

/**
 * What the SDK's parts and its libraries get from the SDK: the application context and the accessors and
 * managers the SDK holds. Kotlin callers use both getter and property forms.
 */
public interface PP3CSDKContextIF {
    Context getApplicationContext();

    PP3CRemoteConfigAccessorIF getRemoteConfigAccessor();

    PP3CSharePreferenceAccessorIF getSharePreferenceAccessor();

    PP3CLogDBAccessorIF getLogDBAccessor();

    PP3CLogSenderManagerIF getLogSenderManager();

    PP3CPPSdkStateAccessorIF getPpsdkStateAccessor();

    PP3CTaskManagerIF getTaskManager();

    PP3CUserDataAccessorIF getUserDataAccessor();

    PP3CS3ResourceAccessorIF getS3ResourceAccessor();

    PP3CS3ResourceManagerIF getS3ResourceManager();

    PP3CAppSettingAccessorIF getAppSettingAccessor();

    PP3CNetworkAccessorIF getNetworkAccessor();

    PP3CDebugLogGeneratorIF getDebugLogGenerator();

    PP3CDetectNoticeManagerIF getDetectNoticeManager();

    PP3CUserDataManagerIF getUserDataManager();
}
