/*
 * Stand-in for libArthur, the app's native engine (renderer and navigation core), which is not
 * rebuilt here. It implements every native method of hr.zalritro.arthur.common.Natives, keeps only
 * the state the Java side reads back, and logs each call with its arguments through
 * android.util.Log under the tag "libArthur", so a run shows what the Java side handed the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define HTTP_STATE_LOADING 3 /* HttpCallback.HTTP_STATE_LOADING */

static jboolean is_initialized, software_forced, in_background;
static jlong last_window;

/* The log line of one call, grown as arguments are added. */
typedef struct { char *s; size_t n, cap; } Line;

static void put(Line *l, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int len = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (l->n + len + 1 > l->cap) {
		l->cap = (l->n + len + 1) * 2;
		l->s = realloc(l->s, l->cap);
	}
	va_start(ap, fmt);
	vsnprintf(l->s + l->n, len + 1, fmt, ap);
	va_end(ap);
	l->n += len;
}

/* Starts an argument: a separator unless it is the first one. */
static void arg(Line *l, const char *name)
{
	put(l, "%s%s=", l->s[l->n - 1] == '(' ? "" : ", ", name);
}

static void str(JNIEnv *env, Line *l, const char *name, jstring s)
{
	arg(l, name);
	if (s == NULL) {
		put(l, "null");
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	put(l, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* An object is shown by its class name. */
static void obj(JNIEnv *env, Line *l, const char *name, jobject o)
{
	if (o == NULL) {
		arg(l, name);
		put(l, "null");
		return;
	}
	jclass c = (*env)->GetObjectClass(env, o);
	jclass cc = (*env)->GetObjectClass(env, c);
	jmethodID getName = (*env)->GetMethodID(env, cc, "getName", "()Ljava/lang/String;");
	jstring n = (*env)->CallObjectMethod(env, c, getName);
	str(env, l, name, n);
	(*env)->DeleteLocalRef(env, n);
	(*env)->DeleteLocalRef(env, cc);
	(*env)->DeleteLocalRef(env, c);
}

/* Bytes as text; other than printable ASCII is written as \xNN so the line stays valid text. */
static void text(Line *l, const jbyte *p, jint len)
{
	for (jint i = 0; i < len; i++) {
		unsigned char c = (unsigned char) p[i];
		if (c >= 0x20 && c < 0x7f)
			put(l, "%c", c);
		else
			put(l, "\\x%02x", c);
	}
}

/* Logs an int or long array element by element. */
#define ARRAY(l, name, a, Type, ctype, fmt)                                       \
	do {                                                                           \
		arg(l, name);                                                              \
		if (a == NULL) {                                                           \
			put(l, "null");                                                        \
			break;                                                                 \
		}                                                                          \
		jsize count = (*env)->GetArrayLength(env, a);                              \
		ctype *e = (*env)->Get##Type##ArrayElements(env, a, NULL);                 \
		put(l, "[");                                                               \
		for (jsize i = 0; i < count; i++)                                          \
			put(l, i ? ", " fmt : fmt, e[i]);                                      \
		put(l, "]");                                                               \
		(*env)->Release##Type##ArrayElements(env, a, e, JNI_ABORT);                \
	} while (0)

#define I(name, v) (arg(&l, name), put(&l, "%d", (int) (v)))
#define J(name, v) (arg(&l, name), put(&l, "%lld", (long long) (v)))
#define D(name, v) (arg(&l, name), put(&l, "%.10g", (double) (v)))
#define Z(name, v) (arg(&l, name), put(&l, "%s", (v) ? "true" : "false"))
#define S(name, v) str(env, &l, name, v)
#define O(name, v) obj(env, &l, name, v)

#define NATIVE(ret, name, ...) \
	JNIEXPORT ret JNICALL Java_hr_zalritro_arthur_common_Natives_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define BEGIN(name) Line l = {0}; put(&l, "%s(", #name)
#define END() (put(&l, ")"), done(env, &l))

/* Hands the line to android.util.Log.i("libArthur", line). */
static void done(JNIEnv *env, Line *l)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "libArthur");
	jstring msg = (*env)->NewStringUTF(env, l->s);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
	free(l->s);
}

NATIVE(void, createResources, jlong displayID, jint width)
{ BEGIN(createResources); J("displayID", displayID); I("width", width); END(); }

NATIVE(void, clearResources, jlong displayID)
{ BEGIN(clearResources); J("displayID", displayID); END(); }

NATIVE(jboolean, key, jlong displayID, jint code, jint modifiers, jboolean down)
{
	BEGIN(key); J("displayID", displayID); I("code", code); I("modifiers", modifiers); Z("down", down); END();
	return JNI_TRUE;
}

NATIVE(void, touchEvent, jlong displayID, jint mode, jlongArray id_list, jintArray px_list, jintArray py_list, jint count)
{
	BEGIN(touchEvent); J("displayID", displayID); I("mode", mode);
	ARRAY(&l, "id_list", id_list, Long, jlong, "%lld");
	ARRAY(&l, "px_list", px_list, Int, jint, "%d");
	ARRAY(&l, "py_list", py_list, Int, jint, "%d");
	I("count", count); END();
}

NATIVE(void, sizeChanged, jlong displayID, jint width, jint height, jint ncp)
{ BEGIN(sizeChanged); J("displayID", displayID); I("width", width); I("height", height); I("ncp", ncp); END(); }

NATIVE(jboolean, webViewCheckUrl, jstring url, jlong displayID)
{
	BEGIN(webViewCheckUrl); S("url", url); J("displayID", displayID); END();
	return JNI_TRUE;
}

NATIVE(jlong, createWindow, jint x, jint y, jint w, jint h, jint multithread)
{
	jlong id = __atomic_add_fetch(&last_window, 1, __ATOMIC_SEQ_CST);
	BEGIN(createWindow); I("x", x); I("y", y); I("w", w); I("h", h); I("multithread", multithread);
	put(&l, ") = %lld", (long long) id); /* the new id follows the arguments */
	done(env, &l);
	return id;
}

NATIVE(void, destroyWindow, jlong id)
{ BEGIN(destroyWindow); J("id", id); END(); }

NATIVE(void, setGpsStatus, jboolean enabled)
{ BEGIN(setGpsStatus); Z("enabled", enabled); END(); }

NATIVE(void, setLocation, jdouble lon, jdouble lat, jlong timeMsec, jfloat accuracy, jfloat speed, jfloat bearing,
		jdouble altitude, jfloat heading_accuracy)
{
	BEGIN(setLocation); D("lon", lon); D("lat", lat); J("timeMsec", timeMsec); D("accuracy", accuracy);
	D("speed", speed); D("bearing", bearing); D("altitude", altitude); D("heading_accuracy", heading_accuracy); END();
}

NATIVE(void, nmeaStringReceived, jstring message)
{ BEGIN(nmeaStringReceived); S("message", message); END(); }

NATIVE(void, initHttpWrapper, jobject wrapper)
{ BEGIN(initHttpWrapper); O("wrapper", wrapper); END(); }

NATIVE(void, initBilling, jobject billing)
{ BEGIN(initBilling); O("billing", billing); END(); }

NATIVE(void, setInfoResult, jboolean error, jstring language, jstring currency, jstring note, jstring accont,
		jdouble total_min, jstring product_id)
{
	BEGIN(setInfoResult); Z("error", error); S("language", language); S("currency", currency); S("note", note);
	S("accont", accont); D("total_min", total_min); S("product_id", product_id); END();
}

NATIVE(void, setPaymentResult, jboolean error, jstring notification, jstring subscription, jstring product_id,
		jstring purchase_token)
{
	BEGIN(setPaymentResult); Z("error", error); S("notification", notification); S("subscription", subscription);
	S("product_id", product_id); S("purchase_token", purchase_token); END();
}

NATIVE(void, carStateChanged, jint a, jint b)
{ BEGIN(carStateChanged); I("a", a); I("b", b); END(); }

NATIVE(void, dispatchState, jlong self, jshort state, jbyteArray buffer, jint len)
{
	BEGIN(dispatchState); J("self", self); I("state", state);
	arg(&l, "buffer");
	if (buffer == NULL) {
		put(&l, "null");
	} else if (state == HTTP_STATE_LOADING) {
		jbyte *p = (*env)->GetByteArrayElements(env, buffer, NULL);
		jsize size = (*env)->GetArrayLength(env, buffer);
		text(&l, p, len < size ? len : size);
		(*env)->ReleaseByteArrayElements(env, buffer, p, JNI_ABORT);
	} else {
		put(&l, "byte[%d]", (int) (*env)->GetArrayLength(env, buffer));
	}
	I("len", len); END();
}

NATIVE(void, forceSoftwareRendering, jboolean software)
{
	software_forced = software;
	BEGIN(forceSoftwareRendering); Z("software", software); END();
}

NATIVE(jboolean, isBackground)
{
	BEGIN(isBackground); END();
	return in_background;
}

NATIVE(jint, init, jstring first, jstring second, jstring third)
{
	BEGIN(init); S("first", first); S("second", second); S("third", third); END();
	is_initialized = JNI_TRUE;
	return 0;
}

NATIVE(void, finishRestore)
{ BEGIN(finishRestore); END(); }

NATIVE(jint, paintFrame, jlong displayID, jobject target)
{
	BEGIN(paintFrame); J("displayID", displayID); O("target", target); END();
	return 0;
}

NATIVE(jboolean, prepareFrame, jlong displayID)
{
	BEGIN(prepareFrame); J("displayID", displayID); END();
	return JNI_TRUE;
}

NATIVE(void, exit)
{ is_initialized = JNI_FALSE; BEGIN(exit); END(); }

NATIVE(jboolean, isSoftwareRenderingForced)
{
	BEGIN(isSoftwareRenderingForced); END();
	return software_forced;
}

NATIVE(void, initWrapper, jobject wrapper)
{ BEGIN(initWrapper); O("wrapper", wrapper); END(); }

NATIVE(void, clearWrapper)
{ BEGIN(clearWrapper); END(); }

NATIVE(jboolean, initialized)
{
	BEGIN(initialized); END();
	return is_initialized;
}

NATIVE(jint, background, jboolean inBackground)
{
	in_background = inBackground;
	BEGIN(background); Z("inBackground", inBackground); END();
	return 0;
}

NATIVE(jint, backgroundFrame)
{ BEGIN(backgroundFrame); END(); return 0; }

NATIVE(jint, activateState)
{ BEGIN(activateState); END(); return 0; }

NATIVE(jint, processInputs)
{ BEGIN(processInputs); END(); return 0; }

NATIVE(void, processRequest, jstring name, jstring value, jlong handle)
{ BEGIN(processRequest); S("name", name); S("value", value); J("handle", handle); END(); }

NATIVE(jboolean, allowScreenChange)
{ BEGIN(allowScreenChange); END(); return JNI_TRUE; }

NATIVE(void, setNetworkState, jint network_state)
{ BEGIN(setNetworkState); I("network_state", network_state); END(); }

NATIVE(void, setBatteryLevel, jint level)
{ BEGIN(setBatteryLevel); I("level", level); END(); }

NATIVE(void, startSatellites, jint interval_ms)
{ BEGIN(startSatellites); I("interval_ms", interval_ms); END(); }

NATIVE(void, endSatellites)
{ BEGIN(endSatellites); END(); }

NATIVE(void, satelliteData, jboolean flag, jfloat f1, jfloat f2, jint n, jfloat f3)
{ BEGIN(satelliteData); Z("flag", flag); D("f1", f1); D("f2", f2); I("n", n); D("f3", f3); END(); }

NATIVE(void, setMessagingDeviceToken, jint result, jstring token)
{ BEGIN(setMessagingDeviceToken); I("result", result); S("token", token); END(); }
