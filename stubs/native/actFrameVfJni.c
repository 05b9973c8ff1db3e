/*
 * Stand-in for the native VF drawing engine (libactFrameVfJniHelloCrayon): not the engine.
 * Only the natives that the Java code calls; each logs one line, its name and arguments,
 * through android.util.Log.i with tag "VF", and does nothing else.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define VF(name) JNICALL Java_com_dorronor_hellocrayon_actFrameVfJni_##name

static void vfLog(JNIEnv *env, const char *fmt, ...)
{
	char line[2048];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof(line), fmt, ap);
	va_end(ap);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "VF"), (*env)->NewStringUTF(env, line));
}

/* Logs a call with string arguments: name(s1, s2, ...<tail>, where tail closes the line */
static void vfLogStrings(JNIEnv *env, const char *name, int count, jstring *args, const char *tail)
{
	char line[2048];
	int len = snprintf(line, sizeof(line), "%s(", name);
	for (int n = 0; n < count; n++) {
		const char *s = (*env)->GetStringUTFChars(env, args[n], NULL);
		len += snprintf(line + len, sizeof(line) - len, "%s%s", n ? ", " : "", s);
		(*env)->ReleaseStringUTFChars(env, args[n], s);
	}
	vfLog(env, "%s%s", line, tail);
}

void VF(onInit)(JNIEnv *env, jclass c, jstring apk, jstring data, jstring ext, jstring app, jint width, jint height)
{
	jstring args[] = { apk, data, ext, app };
	char size[32];
	snprintf(size, sizeof(size), ", %d, %d)", width, height);
	vfLogStrings(env, "onInit", 4, args, size);
}

void VF(onDestroy)(JNIEnv *env, jclass c) { vfLog(env, "onDestroy()"); }
void VF(onPause)(JNIEnv *env, jclass c) { vfLog(env, "onPause()"); }
void VF(onResume)(JNIEnv *env, jclass c) { vfLog(env, "onResume()"); }
void VF(onFrame)(JNIEnv *env, jclass c) { vfLog(env, "onFrame()"); }
void VF(onButtonBack)(JNIEnv *env, jclass c) { vfLog(env, "onButtonBack()"); }

void VF(onTouchUp)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id, jint pen, jfloat p)
{
	vfLog(env, "onTouchUp(%g, %g, %d, %d, %g)", x, y, id, pen, p);
}

void VF(onTouchDown)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id, jint pen, jfloat p)
{
	vfLog(env, "onTouchDown(%g, %g, %d, %d, %g)", x, y, id, pen, p);
}

void VF(onTouchMove)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id, jint pen, jfloat p)
{
	vfLog(env, "onTouchMove(%g, %g, %d, %d, %g)", x, y, id, pen, p);
}

void VF(onCallbackIAPRequest)(JNIEnv *env, jclass c) { vfLog(env, "onCallbackIAPRequest()"); }
void VF(onCallbackIAPItemPurchased)(JNIEnv *env, jclass c) { vfLog(env, "onCallbackIAPItemPurchased()"); }
void VF(onCallbackIAPItemStateChange)(JNIEnv *env, jclass c) { vfLog(env, "onCallbackIAPItemStateChange()"); }

void VF(onGetIAPItemPrice)(JNIEnv *env, jclass c, jstring price)
{
	vfLogStrings(env, "onGetIAPItemPrice", 1, &price, ")");
}

void VF(onCallbackMessageBox)(JNIEnv *env, jclass c, jint button) { vfLog(env, "onCallbackMessageBox(%d)", button); }
void VF(onCallbackPopupMenuSelect)(JNIEnv *env, jclass c, jint index) { vfLog(env, "onCallbackPopupMenuSelect(%d)", index); }

void VF(onCallbackPickImageFile)(JNIEnv *env, jclass c, jstring path)
{
	vfLogStrings(env, "onCallbackPickImageFile", 1, &path, ")");
}

void VF(onCallbackSaveImage)(JNIEnv *env, jclass c, jint button) { vfLog(env, "onCallbackSaveImage(%d)", button); }
