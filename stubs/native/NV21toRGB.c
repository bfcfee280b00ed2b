/*
 * Stand-in for libNV21toRGB (class LegacyCameraDriver): converts an NV21 camera frame to RGB
 * (3 bytes a pixel), scaled to the size set up (nearest pixel).
 */
#include <jni.h>

#define CLASS(name) Java_com_zennolor_lightid_sdk_embedded_internal_controller_driver_cameradriver_LegacyCameraDriver_##name

static int src_w, src_h, dst_w, dst_h;

JNIEXPORT void JNICALL CLASS(setUpConverter)(JNIEnv *env, jclass clazz, jint sw, jint sh, jint dw, jint dh) {
    src_w = sw;
    src_h = sh;
    dst_w = dw;
    dst_h = dh;
}

static unsigned char clamp(int v) {
    return (unsigned char) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

JNIEXPORT jbyteArray JNICALL CLASS(convertToRGB)(JNIEnv *env, jclass clazz, jbyteArray nv21) {
    if (src_w <= 0 || src_h <= 0 || dst_w <= 0 || dst_h <= 0
            || (*env)->GetArrayLength(env, nv21) < src_w * src_h * 3 / 2) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, dst_w * dst_h * 3);
    jbyte *in = (*env)->GetByteArrayElements(env, nv21, NULL);
    jbyte *rgb = (*env)->GetByteArrayElements(env, out, NULL);
    for (int j = 0; j < dst_h; j++) {
        int sy = j * src_h / dst_h;
        for (int i = 0; i < dst_w; i++) {
            int sx = i * src_w / dst_w;
            int y = (unsigned char) in[sy * src_w + sx];
            int uv = src_w * src_h + (sy / 2) * src_w + (sx & ~1);
            int v = (unsigned char) in[uv] - 128;
            int u = (unsigned char) in[uv + 1] - 128;
            jbyte *px = rgb + (j * dst_w + i) * 3;
            px[0] = (jbyte) clamp(y + (int) (1.402f * v));
            px[1] = (jbyte) clamp(y - (int) (0.344f * u + 0.714f * v));
            px[2] = (jbyte) clamp(y + (int) (1.772f * u));
        }
    }
    (*env)->ReleaseByteArrayElements(env, nv21, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, rgb, 0);
    return out;
}

JNIEXPORT void JNICALL CLASS(cleanUpConverter)(JNIEnv *env, jclass clazz) {
    src_w = src_h = dst_w = dst_h = 0;
}
