/*
 * Stand-in for the native game engine, libgame, which is not part of this project. It holds every
 * native method of com.raldanex.lib.GameBridge, and each only prints one line to stderr with its
 * name and arguments (objects as null or not). It renders, plays and ticks nothing.
 */
#include <jni.h>
#include <stdio.h>

#define OBJ(o) ((o) ? "not null" : "null")
#define NO_ARGS(name) \
    JNIEXPORT void JNICALL Java_com_raldanex_lib_GameBridge_##name(JNIEnv *env, jclass cls) { \
        fprintf(stderr, "engine: " #name "()\n"); \
    }

NO_ARGS(a)
NO_ARGS(b)
NO_ARGS(h)
NO_ARGS(j)
NO_ARGS(o)
NO_ARGS(p)
NO_ARGS(w)

JNIEXPORT void JNICALL Java_com_raldanex_lib_GameBridge_e(JNIEnv *env, jclass cls, jobject surface,
        jint texture, jobject surfaceTexture) {
    fprintf(stderr, "engine: e(%s, %d, %s)\n", OBJ(surface), texture, OBJ(surfaceTexture));
}

JNIEXPORT void JNICALL Java_com_raldanex_lib_GameBridge_i(JNIEnv *env, jclass cls, jobject context,
        jint width, jint height, jfloat density, jfloat xdpi, jfloat ydpi) {
    fprintf(stderr, "engine: i(%s, %d, %d, %g, %g, %g)\n", OBJ(context), width, height, density, xdpi, ydpi);
}

JNIEXPORT void JNICALL Java_com_raldanex_lib_GameBridge_m(JNIEnv *env, jclass cls, jint x, jint y,
        jint keyCode, jint type, jint action) {
    fprintf(stderr, "engine: m(%d, %d, %d, %d, %d)\n", x, y, keyCode, type, action);
}
