/*
 * Stand-in for the game's native library (libgame): the natives that the Java side calls.
 * Each callback writes one line, its name and arguments, to android.util.Log under the tag "game".
 * The server settings are read from Java system properties: solritro.host (default
 * localhost:8443), solritro.http.user and solritro.http.password; auth is required when a user is set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void game_log(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

static void game_log_text(JNIEnv *env, const char *name, jstring text)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
    size_t size = strlen(name) + strlen(chars) + 2;
    char *line = malloc(size);
    snprintf(line, size, "%s %s", name, chars);
    game_log(env, line);
    free(line);
    if (text)
        (*env)->ReleaseStringUTFChars(env, text, chars);
}

static jstring property(JNIEnv *env, const char *key, const char *fallback)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, fallback));
}

#define ACTIVITY(name) Java_com_solritro_util_SolritroCocos2dxActivity_##name
#define SERVER(name) Java_com_solritro_util_ServerUtils_##name

JNIEXPORT void JNICALL ACTIVITY(nativeOnWebViewFinishedCallback)(JNIEnv *env, jclass cls, jint status, jstring response)
{
    char name[32];
    snprintf(name, sizeof name, "webViewFinished %d", status);
    game_log_text(env, name, response);
}

JNIEXPORT void JNICALL ACTIVITY(nativePopScene)(JNIEnv *env, jclass cls) { game_log(env, "popScene"); }
JNIEXPORT void JNICALL ACTIVITY(nativeHomeScene)(JNIEnv *env, jclass cls) { game_log(env, "homeScene"); }
JNIEXPORT void JNICALL ACTIVITY(nativeSettingsScene)(JNIEnv *env, jclass cls) { game_log(env, "settingsScene"); }
JNIEXPORT void JNICALL ACTIVITY(nativeOnWebViewConfigured)(JNIEnv *env, jclass cls) { game_log(env, "webViewConfigured"); }
JNIEXPORT void JNICALL ACTIVITY(nativeOnDismissClicked)(JNIEnv *env, jclass cls) { game_log(env, "dismissClicked"); }

JNIEXPORT void JNICALL ACTIVITY(nativeGoogleAuthCallback)(JNIEnv *env, jclass cls, jstring encoded)
{
    game_log_text(env, "googleAuthCallback", encoded);
}

JNIEXPORT void JNICALL ACTIVITY(nativeOrientationChange)(JNIEnv *env, jclass cls, jint flag, jint width, jint height)
{
    char line[64];
    snprintf(line, sizeof line, "orientationChange %d %d %d", flag, width, height);
    game_log(env, line);
}

JNIEXPORT void JNICALL ACTIVITY(nativeOnImagePickedCallback)(JNIEnv *env, jclass cls, jboolean success)
{
    game_log(env, success ? "imagePicked true" : "imagePicked false");
}

JNIEXPORT jstring JNICALL SERVER(nativeGetHost)(JNIEnv *env, jclass cls)
{
    return property(env, "solritro.host", "localhost:8443");
}

JNIEXPORT jstring JNICALL SERVER(nativeGetHttpUser)(JNIEnv *env, jclass cls)
{
    return property(env, "solritro.http.user", "");
}

JNIEXPORT jstring JNICALL SERVER(nativeGetHttpPwd)(JNIEnv *env, jclass cls)
{
    return property(env, "solritro.http.password", "");
}

JNIEXPORT jboolean JNICALL SERVER(nativeRequiresHttpAuth)(JNIEnv *env, jclass cls)
{
    return (*env)->GetStringLength(env, SERVER(nativeGetHttpUser)(env, cls)) > 0;
}
