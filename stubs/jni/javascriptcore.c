/*
 * Stand-in for the native library libJavaScriptCore.so, which is not in the repo and is not
 * rebuilt. eval calls up into standin.ScriptEvaluator (stubs/java), which evaluates the script
 * with Mozilla Rhino in one scope per JavaScriptCore object; init and dispatchFromMainThread
 * hand one line each to standin.NativeCalls, which prints it.
 */
#include <jni.h>

#include "com_talritia_jsc_JavaScriptCore.h"

static void say(JNIEnv *env, const char *line)
{
	jclass cls = (*env)->FindClass(env, "standin/NativeCalls");
	if (cls == NULL) {
		return; /* NoClassDefFoundError is pending */
	}
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "record", "(Ljava/lang/String;)V");
	if (mid != NULL) {
		jstring text = (*env)->NewStringUTF(env, line);
		(*env)->CallStaticVoidMethod(env, cls, mid, text);
		(*env)->DeleteLocalRef(env, text);
	}
	(*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_talritia_jsc_JavaScriptCore_init(JNIEnv *env, jobject self)
{
	say(env, "[native] JavaScriptCore.init()");
}

JNIEXPORT void JNICALL Java_com_talritia_jsc_JavaScriptCore_dispatchFromMainThread(JNIEnv *env, jobject self)
{
	say(env, "[native] JavaScriptCore.dispatchFromMainThread()");
}

JNIEXPORT jstring JNICALL Java_com_talritia_jsc_JavaScriptCore_eval(JNIEnv *env, jobject self, jstring js)
{
	jclass cls = (*env)->FindClass(env, "standin/ScriptEvaluator");
	if (cls == NULL) {
		return NULL; /* NoClassDefFoundError is pending */
	}
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "eval",
			"(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
	if (mid == NULL) {
		(*env)->DeleteLocalRef(env, cls);
		return NULL; /* NoSuchMethodError is pending */
	}
	jobject result = (*env)->CallStaticObjectMethod(env, cls, mid, self, js);
	(*env)->DeleteLocalRef(env, cls);
	return (jstring) result;
}
