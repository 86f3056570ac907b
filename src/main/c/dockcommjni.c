/*
 * libdockcommjni: the native side of DockCommJni and BatteryManagerNative.
 *
 * The lapdock's driver shows its HID channel as attribute files, one value per file, in the
 * folder named by DOCKCOMM_LAPDOCK; the charger's threshold is the file named by
 * DOCKCOMM_CHARGE_THRESHOLD. While the channel is open, a thread watches the values that the
 * lapdock changes on its side and hands each change to DockCommJni.onDockCommMessage.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define LAPDOCK_DIR "/sys/class/lapdock/lapdock0"
#define CHARGE_THRESHOLD "/sys/class/power_supply/battery/charge_threshold"
#define WATCH_PERIOD_US 100000

static JavaVM *jvm;
static jclass jni_class;
static jmethodID on_message;
static jobject service_ref;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t watcher;
static volatile int hid_open;

/* Message types of onDockCommMessage, and the file each one watches. */
static const char *watched[] = { NULL, "power_level", "power_type", "brightness" };
static int last_value[4];

static const char *setting(const char *name, const char *def)
{
	const char *value = getenv(name);
	return value != NULL && value[0] != '\0' ? value : def;
}

static void lapdock_path(char *path, size_t size, const char *attr)
{
	snprintf(path, size, "%s/%s", setting("DOCKCOMM_LAPDOCK", LAPDOCK_DIR), attr);
}

static int read_text(const char *path, char *buf, size_t size)
{
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return -1;
	size_t n = fread(buf, 1, size - 1, f);
	fclose(f);
	while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r' || buf[n - 1] == ' '))
		n--;
	buf[n] = '\0';
	return n > 0 ? 0 : -1;
}

static int read_int(const char *path)
{
	char buf[32];
	char *end;
	if (read_text(path, buf, sizeof(buf)) < 0)
		return -1;
	long value = strtol(buf, &end, 10);
	return *end == '\0' ? (int) value : -1;
}

static int write_int(const char *path, int value)
{
	FILE *f = fopen(path, "w");
	if (f == NULL)
		return -1;
	int rc = fprintf(f, "%d\n", value) > 0 ? 0 : -1;
	if (fclose(f) != 0)
		rc = -1;
	return rc;
}

static int read_attr(const char *attr)
{
	char path[4096];
	lapdock_path(path, sizeof(path), attr);
	return read_int(path);
}

/* Writes an attribute of the open channel; a watched value the phone writes is not reported back. */
static int write_attr(const char *attr, int value)
{
	char path[4096];
	int rc = -1;
	lapdock_path(path, sizeof(path), attr);
	pthread_mutex_lock(&lock);
	if (hid_open) {
		rc = write_int(path, value);
		for (int type = 1; type <= 3; type++)
			if (rc == 0 && strcmp(watched[type], attr) == 0)
				last_value[type] = value;
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

static void *watch_lapdock(void *unused)
{
	JNIEnv *env;
	(void) unused;
	if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	while (hid_open) {
		for (int type = 1; type <= 3; type++) {
			pthread_mutex_lock(&lock);
			int value = read_attr(watched[type]);
			int changed = hid_open && value >= 0 && value != last_value[type];
			if (changed)
				last_value[type] = value;
			jobject ref = changed ? (*env)->NewLocalRef(env, service_ref) : NULL;
			pthread_mutex_unlock(&lock);
			if (ref != NULL) {
				(*env)->CallStaticVoidMethod(env, jni_class, on_message, ref, type, value);
				if ((*env)->ExceptionCheck(env)) {
					(*env)->ExceptionDescribe(env);
					(*env)->ExceptionClear(env);
				}
				(*env)->DeleteLocalRef(env, ref);
			}
		}
		usleep(WATCH_PERIOD_US);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void close_hid(void)
{
	pthread_mutex_lock(&lock);
	int was_open = hid_open;
	hid_open = 0;
	pthread_mutex_unlock(&lock);
	if (was_open)
		pthread_join(watcher, NULL);
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_initNative(JNIEnv *env, jobject thiz, jobject ref)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetStaticMethodID(env, cls, "onDockCommMessage", "(Ljava/lang/Object;II)V");
	if (method == NULL)
		return -1;
	(*env)->GetJavaVM(env, &jvm);
	pthread_mutex_lock(&lock);
	if (jni_class != NULL)
		(*env)->DeleteGlobalRef(env, jni_class);
	if (service_ref != NULL)
		(*env)->DeleteGlobalRef(env, service_ref);
	jni_class = (*env)->NewGlobalRef(env, cls);
	on_message = method;
	service_ref = (*env)->NewGlobalRef(env, ref);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_openHidNative(JNIEnv *env, jobject thiz)
{
	char path[4096];
	close_hid();
	lapdock_path(path, sizeof(path), "version");
	if (access(path, R_OK) != 0)
		return 0;
	pthread_mutex_lock(&lock);
	for (int type = 1; type <= 3; type++)
		last_value[type] = read_attr(watched[type]);
	hid_open = 1;
	if (pthread_create(&watcher, NULL, watch_lapdock, NULL) != 0)
		hid_open = 0;
	pthread_mutex_unlock(&lock);
	return hid_open;
}

JNIEXPORT void JNICALL
Java_com_motorola_dockcomm_DockCommJni_closeHidNative(JNIEnv *env, jobject thiz)
{
	close_hid();
}

JNIEXPORT jstring JNICALL
Java_com_motorola_dockcomm_DockCommJni_getVersionNative(JNIEnv *env, jobject thiz)
{
	char path[4096], version[256];
	lapdock_path(path, sizeof(path), "version");
	if (!hid_open || read_text(path, version, sizeof(version)) < 0)
		return NULL;
	return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_getDockTypeNative(JNIEnv *env, jobject thiz)
{
	return read_attr("dock_type");
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_getPowerTypeNative(JNIEnv *env, jobject thiz)
{
	return hid_open ? read_attr("power_type") : -1;
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_getPowerLevelNative(JNIEnv *env, jobject thiz)
{
	return hid_open ? read_attr("power_level") : -1;
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_getBrightnessNative(JNIEnv *env, jobject thiz)
{
	return hid_open ? read_attr("brightness") : -1;
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_setBrightnessNative(JNIEnv *env, jobject thiz, jint level)
{
	return write_attr("brightness", level);
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_setTrackpadNative(JNIEnv *env, jobject thiz, jboolean on)
{
	return write_attr("trackpad", on ? 1 : 0);
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_setTrackClicktapNative(JNIEnv *env, jobject thiz, jboolean on)
{
	return write_attr("clicktap", on ? 1 : 0);
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_DockCommJni_setTrackpointerNative(JNIEnv *env, jobject thiz, jboolean on)
{
	return write_attr("trackpointer", on ? 1 : 0);
}

JNIEXPORT jint JNICALL
Java_com_motorola_dockcomm_BatteryManagerNative_setBatteryThresholdNative(JNIEnv *env, jclass cls, jint level)
{
	return write_int(setting("DOCKCOMM_CHARGE_THRESHOLD", CHARGE_THRESHOLD), level);
}
