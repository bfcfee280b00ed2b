package jp.co.evvetro.ppsdk.core.interfaces;

/** The SDK's state: working, loading its remote config, or stopped. */
public enum PP3CPPSdkState {
    WORK,
    LOADING,
    STOP
}
