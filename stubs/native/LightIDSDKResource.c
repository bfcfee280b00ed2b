/*
 * Stand-in for the light-ID SDK's native key source libLightIDSDKResource (class
 * com.zennolor.lightid.sdk.embedded.Authenticator). The real library holds the SDK's initial
 * vectors; this one holds none: both calls answer null, so no licence session gets a usable key.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_zennolor_lightid_sdk_embedded_Authenticator_getEncryptIVA(JNIEnv *env, jclass clazz) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_zennolor_lightid_sdk_embedded_Authenticator_getEncryptIVF(JNIEnv *env, jclass clazz) {
    return NULL;
}
