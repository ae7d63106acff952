/*
 * Stand-in for the native engine librooneyj, which is not rebuilt here.
 * Each native method of the Java side only says its call and arguments through android.util.Log
 * under the tag "rooneyj" (a byte array by its length and sender), so that a run shows, and a test
 * reads, what the engine received. It does nothing else. Helper's login calls return a fixed
 * stand-in login and password as NUL-terminated C strings.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *format, ...) {
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        return;
    }
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "rooneyj");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* says a call with one string argument (null as "(null)") */
static void sayString(JNIEnv *env, const char *name, jstring value, const char *rest) {
    const char *chars = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
    say(env, "%s %s%s", name, chars == NULL ? "(null)" : chars, rest);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static jbyteArray cString(JNIEnv *env, const char *value) {
    jsize length = (jsize) strlen(value) + 1;
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) value);
    return bytes;
}

/* com.test.RooneyJActivity */
JNIEXPORT void JNICALL Java_com_test_RooneyJActivity_nativeWebViewSceneTo(JNIEnv *env, jclass c, jint url, jint context) {
    say(env, "nativeWebViewSceneTo %d %d", url, context);
}

JNIEXPORT void JNICALL Java_com_test_RooneyJActivity_nativeSetCurrentMc(JNIEnv *env, jclass c, jint mc) {
    say(env, "nativeSetCurrentMc %d", mc);
}

JNIEXPORT void JNICALL Java_com_test_RooneyJActivity_nativeWebViewSetDisable(JNIEnv *env, jclass c, jboolean enabled) {
    say(env, "nativeWebViewSetDisable %s", enabled ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_test_RooneyJActivity_nativeDidRegisterForRemoteNotificationsWithDeviceToken(JNIEnv *env, jclass c, jstring token) {
    sayString(env, "nativeDidRegisterForRemoteNotificationsWithDeviceToken", token, "");
}

JNIEXPORT void JNICALL Java_com_test_RooneyJActivity_nativeDidReceiveRemoteNotification(JNIEnv *env, jclass c, jstring uri) {
    sayString(env, "nativeDidReceiveRemoteNotification", uri, "");
}

JNIEXPORT void JNICALL Java_com_test_RooneyJActivity_nativeConnectResponceError(JNIEnv *env, jclass c, jint startId) {
    say(env, "nativeConnectResponceError %d", startId);
}

/* com.test.GLRenderer */
JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeInitialize(JNIEnv *env, jobject o, jint type) {
    say(env, "nativeInitialize %d", type);
}

JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeMain(JNIEnv *env, jobject o, jint event) {
    say(env, "nativeMain %d", event);
}

JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeAddTouchEvent(JNIEnv *env, jobject o, jint state, jint x, jint y, jint id) {
    say(env, "nativeAddTouchEvent %d %d %d %d", state, x, y, id);
}

JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeGestureBegin(JNIEnv *env, jobject o) {
    say(env, "nativeGestureBegin");
}

JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeGestureEnd(JNIEnv *env, jobject o) {
    say(env, "nativeGestureEnd");
}

JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeGestureScale(JNIEnv *env, jobject o, jfloat scale) {
    say(env, "nativeGestureScale %.3f", scale);
}

JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeSendTaskData(JNIEnv *env, jobject o, jbyteArray data, jint sender, jint error) {
    say(env, "nativeSendTaskData length=%d sender=%d error=%d",
        data == NULL ? -1 : (*env)->GetArrayLength(env, data), sender, error);
}

JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeSendTextureData(JNIEnv *env, jobject o, jint imageId, jint texId,
        jint width, jint height, jint texWidth, jint texHeight, jfloat scale, jint queued, jint sender) {
    say(env, "nativeSendTextureData %d %d %d %d %d %d %.3f %d %d",
        imageId, texId, width, height, texWidth, texHeight, scale, queued, sender);
}

JNIEXPORT void JNICALL Java_com_test_GLRenderer_nativeCleanup(JNIEnv *env, jobject o) {
    say(env, "nativeCleanup");
}

/* com.test.EditTextWrapper */
JNIEXPORT void JNICALL Java_com_test_EditTextWrapper_nativeIMEComplete(JNIEnv *env, jobject o, jstring text, jint id) {
    char rest[32];
    snprintf(rest, sizeof rest, " %d", id);
    sayString(env, "nativeIMEComplete", text, rest);
}

/* com.test.Helper: the engine holds the player's login */
JNIEXPORT jbyteArray JNICALL Java_com_test_Helper_getLoginId(JNIEnv *env, jclass c) {
    say(env, "getLoginId");
    return cString(env, "standin-login");
}

JNIEXPORT jbyteArray JNICALL Java_com_test_Helper_getLoginPass(JNIEnv *env, jclass c) {
    say(env, "getLoginPass");
    return cString(env, "standin-pass");
}
