/*
 * Stand-in for libLightIDCoreModuleInterface (class IDCoreModuleDriver): the light-ID decoder.
 * It decodes the signal of lightid_signal.h from the frames it is given and reports it through
 * IDCoreModuleDecodeResultInfo: decodeStatus bit 0x1 a packet in this frame, 0x4 the whole ID,
 * progress in percent, the packet count and the data part length (8 bits). It holds no key:
 * ngetHKI leaves the key and initial vector empty, and the decoder takes any parameter data.
 */
#include <jni.h>
#include "lightid_signal.h"

#define CLASS(name) Java_com_zennolor_lightid_sdk_embedded_internal_controller_driver_coremoduledriver_IDCoreModuleDriver_##name

static signal_state state;
static int initialized;
static int frame_width, frame_height;
static int scope_x, scope_y, scope_w, scope_h;

JNIEXPORT void JNICALL CLASS(ngetHKI)(JNIEnv *env, jclass clazz, jobjectArray keyAndIv) {
}

static jint init(int width, int height, int x, int y, int w, int h) {
    if (width <= 0 || height <= 0) {
        return 3;
    }
    frame_width = width;
    frame_height = height;
    scope_x = x;
    scope_y = y;
    scope_w = w;
    scope_h = h;
    signal_reset(&state);
    initialized = 1;
    return 0;
}

JNIEXPORT jint JNICALL CLASS(ninit)(JNIEnv *env, jclass clazz, jint lut, jint cameraType, jint rotation,
        jstring model, jbyteArray param, jint paramSize, jfloat iso, jint width, jint height) {
    return init(width, height, 0, 0, width, height);
}

JNIEXPORT jint JNICALL CLASS(ninitWithSetRegion)(JNIEnv *env, jclass clazz, jint lut, jint cameraType,
        jint rotation, jstring model, jbyteArray param, jint paramSize, jfloat iso, jint width, jint height,
        jint x, jint y, jint w, jint h) {
    return init(width, height, x, y, w, h);
}

JNIEXPORT void JNICALL CLASS(ndestruct)(JNIEnv *env, jclass clazz) {
    initialized = 0;
    signal_reset(&state);
}

JNIEXPORT jfloat JNICALL CLASS(ncalcRecommendedISO)(JNIEnv *env, jclass clazz, jbyteArray frame, jint width,
        jint height, jfloat iso) {
    jsize length = (*env)->GetArrayLength(env, frame);
    long pixels = (long) width * height;
    if (pixels <= 0 || pixels > length || iso <= 0) {
        return iso;
    }
    jbyte *y = (*env)->GetByteArrayElements(env, frame, NULL);
    long sum = 0;
    for (long i = 0; i < pixels; i++) {
        sum += (unsigned char) y[i];
    }
    (*env)->ReleaseByteArrayElements(env, frame, y, JNI_ABORT);
    long mean = sum / pixels;
    if (mean < 1) {
        mean = 1;
    }
    /* Aim at a mean luminance of 128. */
    float recommended = iso * 128.0f / (float) mean;
    if (recommended < 50.0f) recommended = 50.0f;
    if (recommended > 3200.0f) recommended = 3200.0f;
    return recommended;
}

JNIEXPORT void JNICALL CLASS(ndecodeFrame)(JNIEnv *env, jobject self, jbyteArray frame, jfloat iso, jobject info,
        jint x, jint y, jint w, jint h, jint flipped) {
    jclass infoClass = (*env)->GetObjectClass(env, info);
    jlong status = 0;
    if (initialized && (*env)->GetArrayLength(env, frame) >= frame_width * frame_height) {
        if (w <= 0 || h <= 0) {
            x = scope_x;
            y = scope_y;
            w = scope_w;
            h = scope_h;
        }
        if (x >= 0 && y >= 0 && x + w <= frame_width && y + h <= frame_height) {
            jbyte *pixels = (*env)->GetByteArrayElements(env, frame, NULL);
            unsigned int bits;
            if (signal_read((const unsigned char *) pixels, frame_width, x, y, w, h, &bits)
                    && signal_take(&state, bits, 0xA5) >= 0) {
                status |= 0x1;
                if (signal_complete(&state)) {
                    status |= 0x4;
                    jstring id = (*env)->NewStringUTF(env, state.data);
                    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, infoClass, "id", "Ljava/lang/String;"), id);
                }
            }
            (*env)->ReleaseByteArrayElements(env, frame, pixels, JNI_ABORT);
        }
    }
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, infoClass, "decodeStatus", "J"), status);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "progress", "I"), signal_progress(&state));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "packetDivisionSize", "I"), state.count);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "packetDatapartLength", "I"), 8);
}

JNIEXPORT void JNICALL CLASS(nsetDECtime)(JNIEnv *env, jclass clazz, jlong timestamp, jlong status, jint progress) {
}

JNIEXPORT void JNICALL CLASS(nstartLogging)(JNIEnv *env, jclass clazz, jstring dir) {
}

JNIEXPORT void JNICALL CLASS(nstopLogging)(JNIEnv *env, jclass clazz) {
}
