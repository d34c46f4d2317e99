/*
 * Stand-in for libtbproxy, the native streaming proxy that ProxyService loads. It serves nothing:
 * it keeps the running state and logs the cache folder it was given. See README.md.
 */
#include <jni.h>
#include <stdio.h>

static int running = 0;

JNIEXPORT void JNICALL Java_com_welriza_plugin_ProxyService_startProxy(JNIEnv *env, jclass cls, jstring cacheDir)
{
    const char *path = (*env)->GetStringUTFChars(env, cacheDir, NULL);
    running = 1;
    fprintf(stderr, "tbproxy: started, cache folder %s\n", path);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, cacheDir, path);
}

JNIEXPORT void JNICALL Java_com_welriza_plugin_ProxyService_stopProxy(JNIEnv *env, jclass cls)
{
    running = 0;
    fprintf(stderr, "tbproxy: stopped\n");
    fflush(stderr);
}
