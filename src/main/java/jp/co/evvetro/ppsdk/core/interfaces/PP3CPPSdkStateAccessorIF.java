package jp.co.evvetro.ppsdk.core.interfaces;

/** Reads the SDK's current state. */
public interface PP3CPPSdkStateAccessorIF {
    PP3CPPSdkState getPPSdkState();
}
