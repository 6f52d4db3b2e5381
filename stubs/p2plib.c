/*
 * Stand-in for the vendor's native P2P library (libp2plib.so), which can't be had here.
 * It contacts no server: openP2P looks the uid up in the environment variable P2P_TUNNELS
 * ("uid=port,uid=port"), the loopback port where that camera's tunnel ends, and reports it a
 * little later, on a thread of its own, through P2PLib.p2pStatusChangedCallback(uid, port), or -1
 * for an unknown uid. Built by the pom into target/native/libp2plib.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static JavaVM *jvm;
static jclass p2p_class; /* global reference: FindClass on a new thread would use the system loader */

struct report {
	char uid[128];
	int port;
};

static void remember(JNIEnv *env, jclass cls)
{
	if (jvm == NULL)
		(*env)->GetJavaVM(env, &jvm);
	if (p2p_class == NULL)
		p2p_class = (*env)->NewGlobalRef(env, cls);
}

static int tunnel_port(const char *uid)
{
	const char *tunnels = getenv("P2P_TUNNELS");
	size_t n = strlen(uid);
	while (tunnels != NULL && *tunnels) {
		if (strncmp(tunnels, uid, n) == 0 && tunnels[n] == '=')
			return atoi(tunnels + n + 1);
		tunnels = strchr(tunnels, ',');
		if (tunnels != NULL)
			tunnels++;
	}
	return -1;
}

static void *report_status(void *arg)
{
	struct report *r = arg;
	JNIEnv *env;
	usleep(200 * 1000);
	if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) == JNI_OK) {
		jmethodID cb = (*env)->GetStaticMethodID(env, p2p_class, "p2pStatusChangedCallback", "(Ljava/lang/String;I)V");
		jstring uid = (*env)->NewStringUTF(env, r->uid);
		(*env)->CallStaticVoidMethod(env, p2p_class, cb, uid, r->port);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionDescribe(env);
		(*jvm)->DetachCurrentThread(jvm);
	}
	free(r);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_dorvivel_camlib_P2PLib_initP2PLib(JNIEnv *env, jclass cls, jstring p2p1_server,
		jstring p2p2_server_host, jint p2p2_server_port, jint local_port)
{
	remember(env, cls);
	return 0;
}

JNIEXPORT void JNICALL Java_com_dorvivel_camlib_P2PLib_deinitIpcamLib(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_dorvivel_camlib_P2PLib_openP2P(JNIEnv *env, jclass cls, jstring juid)
{
	pthread_t thread;
	struct report *r = calloc(1, sizeof(struct report));
	const char *uid = (*env)->GetStringUTFChars(env, juid, NULL);
	remember(env, cls);
	strncpy(r->uid, uid, sizeof(r->uid) - 1);
	(*env)->ReleaseStringUTFChars(env, juid, uid);
	r->port = tunnel_port(r->uid);
	if (pthread_create(&thread, NULL, report_status, r) != 0) {
		free(r);
		return -1;
	}
	pthread_detach(thread);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dorvivel_camlib_P2PLib_closeP2P(JNIEnv *env, jclass cls, jstring juid)
{
	return 0;
}
