/*
 * Stand-in for libWMDecoder (class WMNativeCore): the frame-ID (watermark) decoder. It decodes
 * the signal of lightid_signal.h (sync 0x5A) from the whole frames it is given and answers a
 * WMResult: protocol 0, progress 0..1, status bit 0x1 a packet in this frame, 0x4 the whole ID;
 * the ID is "<frame ID>:<branch>" as the frame carries it.
 */
#include <jni.h>
#include "lightid_signal.h"

#define CLASS(name) Java_com_zennolor_lightid_sdk_embedded_internal_controller_driver_coremoduledriver_WMNativeCore_##name
#define RESULT "com/zennolor/lightid/sdk/embedded/internal/controller/driver/coremoduledriver/WMResult"

static signal_state state;

JNIEXPORT void JNICALL CLASS(init)(JNIEnv *env, jclass clazz) {
    signal_reset(&state);
}

JNIEXPORT void JNICALL CLASS(uninit)(JNIEnv *env, jclass clazz) {
    signal_reset(&state);
}

JNIEXPORT jobject JNICALL CLASS(setImage)(JNIEnv *env, jclass clazz, jbyteArray frame, jint width, jint height,
        jlong time) {
    if (frame == NULL || (*env)->GetArrayLength(env, frame) < width * height) {
        return NULL;
    }
    jbyte *pixels = (*env)->GetByteArrayElements(env, frame, NULL);
    unsigned int bits;
    int status = 0;
    if (signal_read((const unsigned char *) pixels, width, 0, 0, width, height, &bits)
            && signal_take(&state, bits, 0x5A) >= 0) {
        status |= 0x1;
        if (signal_complete(&state)) {
            status |= 0x4;
        }
    }
    (*env)->ReleaseByteArrayElements(env, frame, pixels, JNI_ABORT);

    jclass resultClass = (*env)->FindClass(env, RESULT);
    jobject result = (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultClass, "protocol", "I"), 0);
    (*env)->SetFloatField(env, result, (*env)->GetFieldID(env, resultClass, "progress", "F"),
            signal_progress(&state) / 100.0f);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultClass, "status", "I"), status);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, resultClass, "id", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, (status & 0x4) ? state.data : ""));
    return result;
}
