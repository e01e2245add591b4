/* Stand-in for the game's native engine (libgame.so): runs the game thread's loop and
   logs, through android.util.Log with the tag "game", each call that reaches it. No game. */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static volatile int stopped, paused, drawn;

static void logi(JNIEnv *env, const char *message)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, message));
}

static void touch(JNIEnv *env, const char *what, jint id, jfloat x, jfloat y)
{
	char message[80];
	snprintf(message, sizeof message, "touch %s %d %.0f %.0f", what, id, x, y);
	logi(env, message);
}

#define APP(name) JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_##name
#define BILLING(name) JNIEXPORT void JNICALL Java_com_telvinix_AlabamaSmithPompeiiHD_InAppBilling_##name

/* loops handleEvents() and render() about 60 times a second until stop() */
JNIEXPORT void JNICALL Java_com_telvinix_sf_GameThread_runGame(JNIEnv *env, jobject thread)
{
	jclass type = (*env)->GetObjectClass(env, thread);
	jmethodID handleEvents = (*env)->GetMethodID(env, type, "handleEvents", "()V");
	jmethodID render = (*env)->GetMethodID(env, type, "render", "()V");
	paused = drawn = 0;
	logi(env, "start");
	while (!stopped && !(*env)->ExceptionCheck(env))
	{
		(*env)->CallVoidMethod(env, thread, handleEvents);
		if (!paused && !(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, thread, render);
		usleep(16000);
	}
	stopped = 0;
	if (!(*env)->ExceptionCheck(env))
		logi(env, "stopped");
}

APP(appDraw)(JNIEnv *env, jclass c)
{
	if (!drawn)
		logi(env, "first frame");
	drawn = 1;
}
APP(pause)(JNIEnv *env, jclass c) { paused = 1; logi(env, "pause"); }
APP(resume)(JNIEnv *env, jclass c) { paused = drawn = 0; logi(env, "resume"); }
APP(stop)(JNIEnv *env, jclass c) { stopped = 1; logi(env, "stop"); }
APP(onBackButton)(JNIEnv *env, jclass c) { logi(env, "back"); }
APP(onMenuButton)(JNIEnv *env, jclass c) { logi(env, "menu"); }
APP(onSearchButton)(JNIEnv *env, jclass c) { logi(env, "search"); }
APP(onTouchBegin)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { touch(env, "begin", id, x, y); }
APP(onTouchMove)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { touch(env, "move", id, x, y); }
APP(onTouchEnd)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { touch(env, "end", id, x, y); }

BILLING(onBillingSupported)(JNIEnv *env, jclass c) { logi(env, "billing supported"); }
BILLING(onPurchaseEvent)(JNIEnv *env, jclass c, jstring item, jint event)
{
	const char *name = item ? (*env)->GetStringUTFChars(env, item, NULL) : NULL;
	char message[160];
	snprintf(message, sizeof message, "purchase %s event %d", name ? name : "(none)", event);
	if (name)
		(*env)->ReleaseStringUTFChars(env, item, name);
	logi(env, message);
}
