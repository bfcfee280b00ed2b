/*
 * Stand-in for libZebraChecker (class ZebraChecker): the stripe ("zebra") check that a frame-ID
 * screen is really in view before frame IDs are decoded. Along the middle row of the check region
 * (width/height/left/top ratios: params 0-3) it counts crossings of the middle luminance threshold
 * (param 20); a frame with at least 8 is a zebra frame and adds 100 points. The check completes at
 * the full points (param 23); a frame without zebra marks the latest result as zero.
 */
#include <jni.h>

#define CLASS(name) Java_com_zennolor_lightid_sdk_embedded_internal_controller_driver_coremoduledriver_ZebraChecker_##name

static int points;
static int frames;

JNIEXPORT void JNICALL CLASS(ndestructZebraChecker)(JNIEnv *env, jclass clazz) {
    points = 0;
    frames = 0;
}

JNIEXPORT jint JNICALL CLASS(ninitZebraChecker)(JNIEnv *env, jclass clazz, jint width, jint height,
        jfloatArray params, jint count) {
    if (width <= 0 || height <= 0 || count < 24) {
        return -1;
    }
    points = 0;
    frames = 0;
    return 0;
}

JNIEXPORT void JNICALL CLASS(ncheckZebra)(JNIEnv *env, jclass clazz, jobject image, jfloatArray params, jint count,
        jobject result) {
    jclass imageClass = (*env)->GetObjectClass(env, image);
    jclass resultClass = (*env)->GetObjectClass(env, result);
    jbyteArray data = (jbyteArray) (*env)->GetObjectField(env, image,
            (*env)->GetFieldID(env, imageClass, "image", "[B"));
    int width = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, imageClass, "width", "I"));
    int height = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, imageClass, "height", "I"));
    int stride = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, imageClass, "yRowStride", "I"));
    if (stride <= 0) {
        stride = width;
    }
    float p[32] = {0};
    (*env)->GetFloatArrayRegion(env, params, 0, count < 32 ? count : 32, p);

    int crossings = 0;
    if (data != NULL && (*env)->GetArrayLength(env, data) >= stride * height) {
        int left = (int) (width * p[2]);
        int top = (int) (height * p[3]);
        int w = (int) (width * p[0]);
        int h = (int) (height * p[1]);
        int row = top + h / 2;
        jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
        int previous = -1;
        for (int col = left; col < left + w && col < width; col++) {
            int bright = ((unsigned char) pixels[(long) row * stride + col]) > p[20];
            if (previous >= 0 && bright != previous) {
                crossings++;
            }
            previous = bright;
        }
        (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
    }
    frames++;
    jbyte status = (jbyte) 0x80;
    if (crossings >= 8) {
        points += 100;
    } else {
        status |= 0x1;
    }
    int progress = p[23] > 0 ? (int) (points * 100 / p[23]) : 0;
    if (progress >= 100) {
        progress = 100;
        status |= 0x20;
    }
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultClass, "checkedFrameCount", "I"), frames);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultClass, "progress", "I"), progress);
    (*env)->SetByteField(env, result, (*env)->GetFieldID(env, resultClass, "processStatus", "B"), status);
}
