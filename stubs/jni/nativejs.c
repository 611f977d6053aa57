/*
 * Stand-in for the engine's native library libnativejs.so, which is not in the repo and is not
 * rebuilt. It implements every native method the Java side declares, plainly:
 * - constructors and nativeCreateJSContext return fresh non-zero handles;
 * - nativeExecuteScript calls up into standin.ScriptEvaluator (stubs/java), which evaluates the
 *   script with Mozilla Rhino, one scope per context handle, and returns the result or the
 *   error's message;
 * - NativeBufferUtil allocates and frees direct buffers, and _call hands one to the current
 *   callback;
 * - a native that must answer Java returns the plain neutral value (false, -1, null), except
 *   native_stringToMD5Value, which the cache's file names need (it asks StringUtil);
 * - NJTimer's natives fire and shift the pending fire times that standin.Timers keeps per timer
 *   handle, and nativeFireAndGetNextFireTime answers the earliest time left there;
 * - every native prints one line, [native] Class.method(args), through standin.NativeCalls,
 *   which keeps the lines for the tests.
 * It does not interpret the engine's script API and never calls the Java methods the real
 * engine calls.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "com_talritia_audio_android_PlayerManager.h"
#include "com_talritia_filesystem_android_FileManager.h"
#include "com_talritia_filesystem_android_loader_FileNativeLoader.h"
#include "com_talritia_loader_datauri_DataURIManager.h"
#include "com_talritia_loader_datauri_DataURINativeLoader.h"
#include "com_talritia_nativejs_NativeJS.h"
#include "com_talritia_nativejs_module_app_NJApp.h"
#include "com_talritia_nativejs_module_billing_NJBilling.h"
#include "com_talritia_nativejs_module_camera_NJCamera.h"
#include "com_talritia_nativejs_module_common_NJCommon.h"
#include "com_talritia_nativejs_module_console_NJConsole.h"
#include "com_talritia_nativejs_module_cookie_NJCookie.h"
#include "com_talritia_nativejs_module_devtools_NJDevTools.h"
#include "com_talritia_nativejs_module_devtools_inspector_server_WebsocketServer.h"
#include "com_talritia_nativejs_module_file_NJFile.h"
#include "com_talritia_nativejs_module_google_analytics_NJGoogleAnalytics.h"
#include "com_talritia_nativejs_module_local_notification_NJLocalNotification.h"
#include "com_talritia_nativejs_module_location_NJLocation.h"
#include "com_talritia_nativejs_module_media_assets_NJMediaAssets.h"
#include "com_talritia_nativejs_module_nativeui_NJNativeUI.h"
#include "com_talritia_nativejs_module_push_NJPush.h"
#include "com_talritia_nativejs_module_script_NJScript.h"
#include "com_talritia_nativejs_module_sensor_NJSensor.h"
#include "com_talritia_nativejs_module_social_NJSocial.h"
#include "com_talritia_nativejs_module_socket_NJSocket.h"
#include "com_talritia_nativejs_module_sound_NJSound.h"
#include "com_talritia_nativejs_module_storage_NJStorage.h"
#include "com_talritia_nativejs_module_timer_NJTimer.h"
#include "com_talritia_nativejs_module_video_NJVideo.h"
#include "com_talritia_nativejs_module_view_NJView.h"
#include "com_talritia_nativejs_module_webview_NJWebview.h"
#include "com_talritia_nativejs_module_xhr_NJXhr.h"
#include "com_talritia_net_http_loader_HttpLoaderManager.h"
#include "com_talritia_net_http_loader_HttpNativeLoader.h"
#include "com_talritia_net_websocket_WebSocketManager.h"
#include "com_talritia_storage_keyvalue_KeyValueStorageManager.h"
#include "com_talritia_util_NativeBufferUtil.h"

static jint last_handle = 0;

static jint next_handle(void)
{
	return __sync_add_and_fetch(&last_handle, 1);
}

static void put_string(JNIEnv *env, char **p, char *end, jstring s)
{
	if (s == NULL) {
		*p += snprintf(*p, end - *p, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	*p += snprintf(*p, end - *p, "\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void put_object(JNIEnv *env, char **p, char *end, jobject o)
{
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	if (o != NULL && !(*env)->IsInstanceOf(env, o, string_class)) {
		jclass object_class = (*env)->FindClass(env, "java/lang/Object");
		jmethodID to_string = (*env)->GetMethodID(env, object_class, "toString", "()Ljava/lang/String;");
		jobject text = (*env)->CallObjectMethod(env, o, to_string);
		put_string(env, p, end, (jstring) text);
		(*env)->DeleteLocalRef(env, text);
		(*env)->DeleteLocalRef(env, object_class);
	} else {
		put_string(env, p, end, (jstring) o);
	}
	(*env)->DeleteLocalRef(env, string_class);
}

static void put_buffer(JNIEnv *env, char **p, char *end, jobject buffer)
{
	if (buffer == NULL) {
		*p += snprintf(*p, end - *p, "null");
		return;
	}
	const unsigned char *bytes = (*env)->GetDirectBufferAddress(env, buffer);
	jlong length = (*env)->GetDirectBufferCapacity(env, buffer);
	*p += snprintf(*p, end - *p, "ByteBuffer[%lld]\"", (long long) length);
	for (jlong i = 0; bytes != NULL && i < length && i < 48 && *p < end - 1; i++) {
		*p += snprintf(*p, end - *p, "%c", (bytes[i] >= 32 && bytes[i] < 127) ? bytes[i] : '.');
	}
	*p += snprintf(*p, end - *p, length > 48 ? "...\"" : "\"");
}

static void put_array(JNIEnv *env, char **p, char *end, char code, jarray array)
{
	if (array == NULL) {
		*p += snprintf(*p, end - *p, "null");
		return;
	}
	jsize length = (*env)->GetArrayLength(env, array);
	*p += snprintf(*p, end - *p, "[");
	for (jsize i = 0; i < length && *p < end - 1; i++) {
		if (i > 0) *p += snprintf(*p, end - *p, ", ");
		if (code == 'f') {
			jfloat v;
			(*env)->GetFloatArrayRegion(env, (jfloatArray) array, i, 1, &v);
			*p += snprintf(*p, end - *p, "%g", v);
		} else if (code == 'd') {
			jdouble v;
			(*env)->GetDoubleArrayRegion(env, (jdoubleArray) array, i, 1, &v);
			*p += snprintf(*p, end - *p, "%g", v);
		} else {
			jobject element = (*env)->GetObjectArrayElement(env, (jobjectArray) array, i);
			put_object(env, p, end, element);
			(*env)->DeleteLocalRef(env, element);
		}
	}
	*p += snprintf(*p, end - *p, "]");
}

/*
 * Hands "[native] name(args)" to standin.NativeCalls, which prints it and keeps it for the tests;
 * each character of codes tells one argument's type.
 */
static void say(JNIEnv *env, const char *name, const char *codes, ...)
{
	size_t size = 65536;
	char *line = malloc(size);
	char *p = line, *end = line + size - 8;
	va_list args;
	va_start(args, codes);
	p += snprintf(p, end - p, "[native] %s(", name);
	for (const char *c = codes; *c && p < end - 1; c++) {
		if (c != codes) p += snprintf(p, end - p, ", ");
		switch (*c) {
		case 'I': p += snprintf(p, end - p, "%d", va_arg(args, jint)); break;
		case 'J': p += snprintf(p, end - p, "%lld", (long long) va_arg(args, jlong)); break;
		case 'Z': p += snprintf(p, end - p, va_arg(args, int) ? "true" : "false"); break;
		case 'F': case 'D': p += snprintf(p, end - p, "%g", va_arg(args, double)); break;
		case 'S': put_string(env, &p, end, va_arg(args, jstring)); break;
		case 'B': put_buffer(env, &p, end, va_arg(args, jobject)); break;
		case 'O': put_object(env, &p, end, va_arg(args, jobject)); break;
		default: put_array(env, &p, end, *c, va_arg(args, jarray)); break;
		}
	}
	va_end(args);
	if (p > end) p = end;
	strcpy(p, ")");
	jclass cls = (*env)->FindClass(env, "standin/NativeCalls");
	jmethodID mid = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, "record", "(Ljava/lang/String;)V");
	if (mid != NULL) {
		jstring text = (*env)->NewStringUTF(env, line);
		(*env)->CallStaticVoidMethod(env, cls, mid, text);
		(*env)->DeleteLocalRef(env, text);
	} else {
		(*env)->ExceptionClear(env);
		printf("%s\n", line);
		fflush(stdout);
	}
	if (cls != NULL) (*env)->DeleteLocalRef(env, cls);
	free(line);
}

/* Calls a static String method of a Java class with (int, String) or (String) arguments. */
static jstring call_up(JNIEnv *env, const char *class_name, const char *method, const char *signature, ...)
{
	jclass cls = (*env)->FindClass(env, class_name);
	if (cls == NULL) {
		return NULL; /* NoClassDefFoundError is pending */
	}
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, method, signature);
	if (mid == NULL) {
		(*env)->DeleteLocalRef(env, cls);
		return NULL; /* NoSuchMethodError is pending */
	}
	va_list args;
	va_start(args, signature);
	jobject result = (*env)->CallStaticObjectMethodV(env, cls, mid, args);
	va_end(args);
	(*env)->DeleteLocalRef(env, cls);
	return (jstring) result;
}

JNIEXPORT void JNICALL Java_com_talritia_audio_android_PlayerManager_native_1shareInstance(JNIEnv *env, jobject self)
{
	say(env, "PlayerManager.native_shareInstance", "");
}

JNIEXPORT void JNICALL Java_com_talritia_filesystem_android_FileManager_native_1shareManager(JNIEnv *env, jobject self)
{
	say(env, "FileManager.native_shareManager", "");
}

JNIEXPORT void JNICALL Java_com_talritia_filesystem_android_loader_FileNativeLoader_native_1loader_1onCallback(JNIEnv *env, jobject self, jint a0, jobject a1)
{
	say(env, "FileNativeLoader.native_loader_onCallback", "IB", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_filesystem_android_loader_FileNativeLoader_native_1loader_1onReadyToUseLocalFile(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "FileNativeLoader.native_loader_onReadyToUseLocalFile", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_loader_datauri_DataURIManager_native_1shareManager(JNIEnv *env, jobject self)
{
	say(env, "DataURIManager.native_shareManager", "");
}

JNIEXPORT void JNICALL Java_com_talritia_loader_datauri_DataURINativeLoader_native_1loader_1onCallback(JNIEnv *env, jobject self, jint a0)
{
	say(env, "DataURINativeLoader.native_loader_onCallback", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_loader_datauri_DataURINativeLoader_native_1loader_1onReadyToUseLocalFile(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "DataURINativeLoader.native_loader_onReadyToUseLocalFile", "IS", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_NativeJS_nativeCreateJSContext(JNIEnv *env, jobject self)
{
	say(env, "NativeJS.nativeCreateJSContext", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_NativeJS_nativeBuildJSContext(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NativeJS.nativeBuildJSContext", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_NativeJS_nativeDestroyJSContext(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NativeJS.nativeDestroyJSContext", "I", a0);
	call_up(env, "standin/ScriptEvaluator", "dispose", "(I)Ljava/lang/String;", a0);
}

JNIEXPORT jstring JNICALL Java_com_talritia_nativejs_NativeJS_nativeExecuteScript(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NativeJS.nativeExecuteScript", "IS", a0, a1);
	return call_up(env, "standin/ScriptEvaluator", "eval", "(ILjava/lang/String;)Ljava/lang/String;", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJApp.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJApp.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJApp.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJApp.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeNotifyMessage(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJApp.nativeNotifyMessage", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeNotifyHandleOpenURL(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJApp.nativeNotifyHandleOpenURL", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeNotifyReceiveNotification(JNIEnv *env, jobject self, jint a0, jobjectArray a1)
{
	say(env, "NJApp.nativeNotifyReceiveNotification", "Ia", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeNotifyEnterForeground(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJApp.nativeNotifyEnterForeground", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeNotifyEnterBackground(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJApp.nativeNotifyEnterBackground", "I", a0);
}

JNIEXPORT jboolean JNICALL Java_com_talritia_nativejs_module_app_NJApp_nativeNotifyHardwareButtonAction(JNIEnv *env, jobject self, jint a0, jstring a1, jstring a2)
{
	say(env, "NJApp.nativeNotifyHardwareButtonAction", "ISS", a0, a1, a2);
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_billing_NJBilling_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJBilling.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_billing_NJBilling_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJBilling.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_billing_NJBilling_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJBilling.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_billing_NJBilling_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJBilling.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_billing_NJBilling_nativeNotifyResponseProductDetails(JNIEnv *env, jobject self, jint a0, jint a1, jobjectArray a2)
{
	say(env, "NJBilling.nativeNotifyResponseProductDetails", "IIa", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_billing_NJBilling_nativeNotifyErrorPurchase(JNIEnv *env, jobject self, jint a0, jint a1, jint a2)
{
	say(env, "NJBilling.nativeNotifyErrorPurchase", "III", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_billing_NJBilling_nativeNotifyCompletePurchase(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
	say(env, "NJBilling.nativeNotifyCompletePurchase", "IIS", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_camera_NJCamera_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJCamera.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_camera_NJCamera_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJCamera.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_camera_NJCamera_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJCamera.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_camera_NJCamera_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJCamera.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_camera_NJCamera_nativeOnTakePictureSuccess(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2, jint a3, jint a4)
{
	say(env, "NJCamera.nativeOnTakePictureSuccess", "IIBII", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_camera_NJCamera_nativeOnTakePictureFailed(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
	say(env, "NJCamera.nativeOnTakePictureFailed", "IIS", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_common_NJCommon_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJCommon.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_common_NJCommon_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJCommon.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_common_NJCommon_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJCommon.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_common_NJCommon_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJCommon.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_console_NJConsole_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJConsole.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_console_NJConsole_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJConsole.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_console_NJConsole_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJConsole.nativeInitJs", "II", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_cookie_NJCookie_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJCookie.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_cookie_NJCookie_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJCookie.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_cookie_NJCookie_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJCookie.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_cookie_NJCookie_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJCookie.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_devtools_NJDevTools_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJDevTools.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_NJDevTools_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJDevTools.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_NJDevTools_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJDevTools.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_NJDevTools_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJDevTools.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_inspector_server_WebsocketServer_nativeShareClass(JNIEnv *env, jclass cls)
{
	say(env, "WebsocketServer.nativeShareClass", "");
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_inspector_server_WebsocketServer_nativeNotifyRecieveMessage(JNIEnv *env, jobject self, jint a0)
{
	say(env, "WebsocketServer.nativeNotifyRecieveMessage", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_inspector_server_WebsocketServer_nativeWebsocketServer_1onOpen(JNIEnv *env, jobject self, jint a0)
{
	say(env, "WebsocketServer.nativeWebsocketServer_onOpen", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_inspector_server_WebsocketServer_nativeWebsocketServer_1onClose(JNIEnv *env, jobject self, jint a0)
{
	say(env, "WebsocketServer.nativeWebsocketServer_onClose", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_inspector_server_WebsocketServer_nativeWebsocketServer_1onError(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "WebsocketServer.nativeWebsocketServer_onError", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_devtools_inspector_server_WebsocketServer_nativeWebsocketServer_1onMessage(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "WebsocketServer.nativeWebsocketServer_onMessage", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_file_NJFile_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJFile.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_file_NJFile_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJFile.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_file_NJFile_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJFile.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_file_NJFile_nativeNotifyUnzipAsyncSucceed(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJFile.nativeNotifyUnzipAsyncSucceed", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_file_NJFile_nativeNotifyUnzipAsyncFailed(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJFile.nativeNotifyUnzipAsyncFailed", "II", a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_talritia_nativejs_module_file_NJFile_nativeUnzipFromNative(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJFile.nativeUnzipFromNative", "II", a0, a1);
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_file_NJFile_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJFile.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_google_1analytics_NJGoogleAnalytics_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJGoogleAnalytics.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_google_1analytics_NJGoogleAnalytics_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJGoogleAnalytics.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_google_1analytics_NJGoogleAnalytics_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJGoogleAnalytics.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_google_1analytics_NJGoogleAnalytics_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJGoogleAnalytics.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_local_1notification_NJLocalNotification_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJLocalNotification.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_local_1notification_NJLocalNotification_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJLocalNotification.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_local_1notification_NJLocalNotification_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJLocalNotification.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_local_1notification_NJLocalNotification_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJLocalNotification.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_location_NJLocation_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJLocation.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_location_NJLocation_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJLocation.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_location_NJLocation_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJLocation.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_location_NJLocation_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJLocation.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_location_NJLocation_nativeSetURLInternal(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJLocation.nativeSetURLInternal", "IS", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_media_1assets_NJMediaAssets_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJMediaAssets.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_media_1assets_NJMediaAssets_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJMediaAssets.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_media_1assets_NJMediaAssets_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJMediaAssets.nativeInitJs", "II", a0, a1);
}

/* The engine reads each PhotoInfo's fields: one line a photo, in the order of its fields. */
static void say_photos(JNIEnv *env, jobjectArray photos)
{
	jsize length = photos == NULL ? 0 : (*env)->GetArrayLength(env, photos);
	for (jsize i = 0; i < length; i++) {
		jobject o = (*env)->GetObjectArrayElement(env, photos, i);
		jclass cls = (*env)->GetObjectClass(env, o);
		jobject id = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, "uniqId", "Ljava/lang/String;"));
		jobject name = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, "fileName", "Ljava/lang/String;"));
		jobject album = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, "albumName", "Ljava/lang/String;"));
		say(env, "NJMediaAssets.PhotoInfo", "SJJISSDD", id,
			(*env)->GetLongField(env, o, (*env)->GetFieldID(env, cls, "dateTimestamp", "J")),
			(*env)->GetLongField(env, o, (*env)->GetFieldID(env, cls, "size", "J")),
			(*env)->GetIntField(env, o, (*env)->GetFieldID(env, cls, "orientation", "I")),
			name, album,
			(*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, cls, "latitude", "D")),
			(*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, cls, "longitude", "D")));
		(*env)->DeleteLocalRef(env, id);
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, album);
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteLocalRef(env, o);
	}
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_media_1assets_NJMediaAssets_nativeOnPhotosSucceed(JNIEnv *env, jobject self, jint a0, jint a1, jobjectArray a2)
{
	say(env, "NJMediaAssets.nativeOnPhotosSucceed", "IIa", a0, a1, a2);
	say_photos(env, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_media_1assets_NJMediaAssets_nativeOnPhotosFailed(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
	say(env, "NJMediaAssets.nativeOnPhotosFailed", "IIS", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_media_1assets_NJMediaAssets_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJMediaAssets.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_nativeui_NJNativeUI_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJNativeUI.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_nativeui_NJNativeUI_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJNativeUI.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_nativeui_NJNativeUI_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJNativeUI.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_nativeui_NJNativeUI_nativeNotifyUserResponse(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
	say(env, "NJNativeUI.nativeNotifyUserResponse", "IIS", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_nativeui_NJNativeUI_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJNativeUI.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_push_NJPush_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJPush.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_push_NJPush_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJPush.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_push_NJPush_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJPush.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_push_NJPush_nativeNotifyCompleteRegister(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
	say(env, "NJPush.nativeNotifyCompleteRegister", "IIS", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_push_NJPush_nativeNotifyErrorRegister(JNIEnv *env, jobject self, jint a0, jint a1, jint a2)
{
	say(env, "NJPush.nativeNotifyErrorRegister", "III", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_push_NJPush_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJPush.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_script_NJScript_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJScript.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_script_NJScript_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJScript.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_script_NJScript_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJScript.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_script_NJScript_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJScript.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_sensor_NJSensor_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJSensor.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_sensor_NJSensor_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJSensor.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_sensor_NJSensor_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJSensor.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_sensor_NJSensor_nativeNotifyChange(JNIEnv *env, jobject self, jint a0, jint a1, jdoubleArray a2)
{
	say(env, "NJSensor.nativeNotifyChange", "IId", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_sensor_NJSensor_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJSensor.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_social_NJSocial_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJSocial.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_social_NJSocial_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJSocial.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_social_NJSocial_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJSocial.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_social_NJSocial_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJSocial.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_social_NJSocial_nativeNotifyPostFinished(JNIEnv *env, jobject self, jint a0, jint a1, jint a2, jboolean a3)
{
	say(env, "NJSocial.nativeNotifyPostFinished", "IIIZ", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_socket_NJSocket_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJSocket.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_socket_NJSocket_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJSocket.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_socket_NJSocket_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJSocket.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_socket_NJSocket_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJSocket.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_sound_NJSound_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJSound.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_sound_NJSound_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJSound.nativeInitJs", "II", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_sound_NJSound_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJSound.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_sound_NJSound_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJSound.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_storage_NJStorage_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJStorage.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_storage_NJStorage_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJStorage.nativeInitJs", "II", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_storage_NJStorage_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJStorage.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_storage_NJStorage_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJStorage.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_timer_NJTimer_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJTimer.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_timer_NJTimer_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJTimer.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_timer_NJTimer_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJTimer.nativeReset", "I", a0);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_timer_NJTimer_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJTimer.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT jlong JNICALL Java_com_talritia_nativejs_module_timer_NJTimer_nativeFireAndGetNextFireTime(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJTimer.nativeFireAndGetNextFireTime", "I", a0);
	jclass cls = (*env)->FindClass(env, "standin/Timers");
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "fire", "(I)J");
	jlong next = (*env)->CallStaticLongMethod(env, cls, mid, a0);
	(*env)->DeleteLocalRef(env, cls);
	return next;
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_timer_NJTimer_nativeOffsetNextFire(JNIEnv *env, jobject self, jint a0, jlong a1)
{
	say(env, "NJTimer.nativeOffsetNextFire", "IJ", a0, a1);
	jclass cls = (*env)->FindClass(env, "standin/Timers");
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "offset", "(IJ)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, a0, a1);
	(*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_video_NJVideo_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJVideo.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_video_NJVideo_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJVideo.nativeInitJs", "II", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_video_NJVideo_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJVideo.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_video_NJVideo_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJVideo.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_video_NJVideo_nativeNotifyOnLoaded(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJVideo.nativeNotifyOnLoaded", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_video_NJVideo_nativeNotifyOnError(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJVideo.nativeNotifyOnError", "IS", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJView.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeInitialize(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJView.nativeInitialize", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJView.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJView.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJView.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativePrepare(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJView.nativePrepare", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeRender(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJView.nativeRender", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeNotifyDrawFrame(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJView.nativeNotifyDrawFrame", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeNotifyResize(JNIEnv *env, jobject self, jint a0, jint a1, jint a2)
{
	say(env, "NJView.nativeNotifyResize", "III", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeNotifyTouch(JNIEnv *env, jobject self, jint a0, jint a1, jfloatArray a2)
{
	say(env, "NJView.nativeNotifyTouch", "IIf", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_view_NJView_nativeNotifyOrientationChange(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJView.nativeNotifyOrientationChange", "II", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_webview_NJWebview_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJWebview.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_webview_NJWebview_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJWebview.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_webview_NJWebview_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJWebview.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_webview_NJWebview_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJWebview.nativeInitJs", "II", a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_talritia_nativejs_module_webview_NJWebview_nativeNotifyStartLoading(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJWebview.nativeNotifyStartLoading", "IS", a0, a1);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_webview_NJWebview_nativeNotifyError(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJWebview.nativeNotifyError", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_webview_NJWebview_nativeNotifyFinishedLoading(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJWebview.nativeNotifyFinishedLoading", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_webview_NJWebview_nativeNotifyOnMessage(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "NJWebview.nativeNotifyOnMessage", "IS", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_talritia_nativejs_module_xhr_NJXhr_nativeConstructor(JNIEnv *env, jobject self)
{
	say(env, "NJXhr.nativeConstructor", "");
	return next_handle();
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_xhr_NJXhr_nativeInstallTo(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJXhr.nativeInstallTo", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_xhr_NJXhr_nativeInitJs(JNIEnv *env, jobject self, jint a0, jint a1)
{
	say(env, "NJXhr.nativeInitJs", "II", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_nativejs_module_xhr_NJXhr_nativeReset(JNIEnv *env, jobject self, jint a0)
{
	say(env, "NJXhr.nativeReset", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpLoaderManager_native_1shareManager(JNIEnv *env, jobject self)
{
	say(env, "HttpLoaderManager.native_shareManager", "");
}

JNIEXPORT jstring JNICALL Java_com_talritia_net_http_loader_HttpLoaderManager_native_1stringToMD5Value(JNIEnv *env, jclass cls, jstring a0)
{
	say(env, "HttpLoaderManager.native_stringToMD5Value", "S", a0);
	return call_up(env, "com/talritia/util/StringUtil", "toMD5Value", "(Ljava/lang/String;)Ljava/lang/String;", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpNativeLoader_native_1destroy(JNIEnv *env, jobject self, jint a0)
{
	say(env, "HttpNativeLoader.native_destroy", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpNativeLoader_native_1onStart(JNIEnv *env, jobject self, jint a0)
{
	say(env, "HttpNativeLoader.native_onStart", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpNativeLoader_native_1onProgress(JNIEnv *env, jobject self, jint a0, jlong a1, jlong a2)
{
	say(env, "HttpNativeLoader.native_onProgress", "IJJ", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpNativeLoader_native_1onRecieveHeaders(JNIEnv *env, jobject self, jint a0, jstring a1, jint a2)
{
	say(env, "HttpNativeLoader.native_onRecieveHeaders", "ISI", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpNativeLoader_native_1onResponse(JNIEnv *env, jobject self, jint a0, jobject a1)
{
	say(env, "HttpNativeLoader.native_onResponse", "IB", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpNativeLoader_native_1onReadyToUseLocalFile(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "HttpNativeLoader.native_onReadyToUseLocalFile", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpNativeLoader_native_1onError(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "HttpNativeLoader.native_onError", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_net_http_loader_HttpNativeLoader_native_1onAbort(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "HttpNativeLoader.native_onAbort", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_net_websocket_WebSocketManager_nativeWebSocket_1onOpen(JNIEnv *env, jobject self, jint a0)
{
	say(env, "WebSocketManager.nativeWebSocket_onOpen", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_net_websocket_WebSocketManager_nativeWebSocket_1onMessage(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "WebSocketManager.nativeWebSocket_onMessage", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_net_websocket_WebSocketManager_nativeWebSocket_1onError(JNIEnv *env, jobject self, jint a0, jstring a1)
{
	say(env, "WebSocketManager.nativeWebSocket_onError", "IS", a0, a1);
}

JNIEXPORT void JNICALL Java_com_talritia_net_websocket_WebSocketManager_nativeWebSocket_1onClose(JNIEnv *env, jobject self, jint a0)
{
	say(env, "WebSocketManager.nativeWebSocket_onClose", "I", a0);
}

JNIEXPORT void JNICALL Java_com_talritia_net_websocket_WebSocketManager_native_1shareManager(JNIEnv *env, jobject self)
{
	say(env, "WebSocketManager.native_shareManager", "");
}

JNIEXPORT void JNICALL Java_com_talritia_storage_keyvalue_KeyValueStorageManager_native_1shareManager(JNIEnv *env, jobject self)
{
	say(env, "KeyValueStorageManager.native_shareManager", "");
}

JNIEXPORT void JNICALL Java_com_talritia_util_NativeBufferUtil__1call(JNIEnv *env, jclass cls, jlong a0)
{
	say(env, "NativeBufferUtil._call", "J", a0);
	jfieldID field = (*env)->GetStaticFieldID(env, cls, "currentCallback", "Lcom/talritia/util/NativeBufferUtil$Callback;");
	jobject callback = (*env)->GetStaticObjectField(env, cls, field);
	jobject buffer = Java_com_talritia_util_NativeBufferUtil__1allocateDirect(env, cls, a0);
	if (callback != NULL) {
		jclass callback_class = (*env)->GetObjectClass(env, callback);
		jmethodID mid = (*env)->GetMethodID(env, callback_class, "callback", "(Ljava/nio/ByteBuffer;)V");
		(*env)->CallVoidMethod(env, callback, mid, buffer);
		(*env)->DeleteLocalRef(env, callback_class);
	}
	free((*env)->GetDirectBufferAddress(env, buffer));
}

JNIEXPORT jobject JNICALL Java_com_talritia_util_NativeBufferUtil__1allocateDirect(JNIEnv *env, jclass cls, jlong a0)
{
	say(env, "NativeBufferUtil._allocateDirect", "J", a0);
	void *memory = calloc(a0 > 0 ? a0 : 1, 1);
	return (*env)->NewDirectByteBuffer(env, memory, a0);
}

JNIEXPORT void JNICALL Java_com_talritia_util_NativeBufferUtil__1releaseDirect(JNIEnv *env, jclass cls, jobject a0)
{
	say(env, "NativeBufferUtil._releaseDirect", "B", a0);
	free((*env)->GetDirectBufferAddress(env, a0));
}
