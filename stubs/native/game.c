/*
 * Stand-in for the game's native library (libgame.so, the Cocos2d-x C++ side).
 * Each native method of com.welririx.fantasyTown.FantasyTown logs its name and arguments
 * through android.util.Log under the tag "game", so a run or a test reads what the game was told.
 * nativeGetGenId returns the last value handed to nativeUpdateGenId.
 */
#include <jni.h>
#include <stdio.h>

static jint genId = 0;

static void say(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
}

/* Copies a Java string into buf, or "null" for a null one. */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;
	if (s == NULL)
		return "null";
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

static void sayString(JNIEnv *env, const char *name, jstring a)
{
	char sa[1024], line[1100];
	snprintf(line, sizeof line, "%s(%s)", name, utf(env, a, sa, sizeof sa));
	say(env, line);
}

static void sayInt(JNIEnv *env, const char *name, jint value)
{
	char line[128];
	snprintf(line, sizeof line, "%s(%d)", name, (int) value);
	say(env, line);
}

#define FN(name) Java_com_welririx_fantasyTown_FantasyTown_##name

JNIEXPORT void JNICALL FN(nativeCopyFinish)(JNIEnv *env, jclass c, jint index) { sayInt(env, "nativeCopyFinish", index); }
JNIEXPORT void JNICALL FN(nativeInitFinish)(JNIEnv *env, jclass c) { say(env, "nativeInitFinish()"); }
JNIEXPORT void JNICALL FN(nativeLoginSuccess)(JNIEnv *env, jclass c, jstring uin, jstring token)
{
	char su[512], st[512], line[1100];
	snprintf(line, sizeof line, "nativeLoginSuccess(%s, %s)", utf(env, uin, su, sizeof su), utf(env, token, st, sizeof st));
	say(env, line);
}
JNIEXPORT void JNICALL FN(nativeLogout)(JNIEnv *env, jclass c) { say(env, "nativeLogout()"); }
JNIEXPORT void JNICALL FN(nativePayByBillNum)(JNIEnv *env, jclass c, jstring bill) { sayString(env, "nativePayByBillNum", bill); }
JNIEXPORT void JNICALL FN(nativePaySuccess)(JNIEnv *env, jclass c) { say(env, "nativePaySuccess()"); }
JNIEXPORT void JNICALL FN(nativeGetUID)(JNIEnv *env, jclass c, jstring uid) { sayString(env, "nativeGetUID", uid); }
JNIEXPORT void JNICALL FN(nativeSetLoginBtnState)(JNIEnv *env, jclass c, jboolean enable) { say(env, enable ? "nativeSetLoginBtnState(true)" : "nativeSetLoginBtnState(false)"); }
JNIEXPORT void JNICALL FN(nativeExitGame)(JNIEnv *env, jclass c) { say(env, "nativeExitGame()"); }
JNIEXPORT void JNICALL FN(nativeUnZipDataFinish)(JNIEnv *env, jclass c) { say(env, "nativeUnZipDataFinish()"); }
JNIEXPORT void JNICALL FN(nativeGetClipStr)(JNIEnv *env, jclass c, jstring clip) { sayString(env, "nativeGetClipStr", clip); }
JNIEXPORT jint JNICALL FN(nativeGetGenId)(JNIEnv *env, jclass c) { sayInt(env, "nativeGetGenId", genId); return genId; }
JNIEXPORT void JNICALL FN(nativeUpdateGenId)(JNIEnv *env, jclass c, jint id) { genId = id; sayInt(env, "nativeUpdateGenId", id); }

JNIEXPORT void JNICALL FN(nativeGetVersion)(JNIEnv *env, jclass c, jstring versionName, jint versionCode, jstring packageName)
{
	char sv[512], sp[512], line[1100];
	snprintf(line, sizeof line, "nativeGetVersion(%s, %d, %s)", utf(env, versionName, sv, sizeof sv), (int) versionCode, utf(env, packageName, sp, sizeof sp));
	say(env, line);
}
