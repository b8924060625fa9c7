/*
 * Stand-in for the native wallet and signing library, which cannot be had here. Each JNI entry point
 * hands its arguments to the static method of the same name in NativeWalletStub.java (the three
 * close methods to its one close), which does the work with BouncyCastle.
 */
#include <jni.h>

/* Looks up the stub's method; on failure a Java exception is pending and the entry returns 0. */
static jmethodID stub(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "NativeWalletStub");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define FORWARD(Type, jtype, name, sig, ...) \
    jclass cls; \
    jmethodID m = stub(env, &cls, name, sig); \
    return m ? (*env)->CallStatic##Type##Method(env, cls, m, __VA_ARGS__) : (jtype) 0;

#define STR "Ljava/lang/String;"

static void closeHandle(JNIEnv *env, jlong handle) {
    jclass cls;
    jmethodID m = stub(env, &cls, "close", "(J)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, handle);
}

JNIEXPORT jlong JNICALL Java_syvelia_wallet_Wallet_openFile(JNIEnv *env, jclass c, jstring path, jstring password, jintArray outStat) {
    FORWARD(Long, jlong, "openFile", "(" STR STR "[I)J", path, password, outStat)
}

JNIEXPORT void JNICALL Java_syvelia_wallet_Wallet_close(JNIEnv *env, jclass c, jlong handle) {
    closeHandle(env, handle);
}

JNIEXPORT jint JNICALL Java_syvelia_wallet_Wallet_getCertsNumber(JNIEnv *env, jclass c, jlong handle) {
    FORWARD(Int, jint, "getCertsNumber", "(J)I", handle)
}

JNIEXPORT jlong JNICALL Java_syvelia_wallet_Wallet_getAddress(JNIEnv *env, jclass c, jlong handle, jlong netId) {
    FORWARD(Long, jlong, "getAddress", "(JJ)J", handle, netId)
}

JNIEXPORT jlong JNICALL Java_syvelia_wallet_Wallet_getEncKey(JNIEnv *env, jclass c, jlong handle) {
    FORWARD(Long, jlong, "getEncKey", "(J)J", handle)
}

JNIEXPORT jlong JNICALL Java_syvelia_wallet_Wallet_createNative(JNIEnv *env, jclass c, jstring path, jstring name,
        jstring signType, jstring seed, jstring password, jboolean restore, jboolean overRide) {
    FORWARD(Long, jlong, "createNative", "(" STR STR STR STR STR "ZZ)J", path, name, signType, seed, password, restore, overRide)
}

JNIEXPORT void JNICALL Java_syvelia_wallet_WalletAddress_close(JNIEnv *env, jclass c, jlong handle) {
    closeHandle(env, handle);
}

JNIEXPORT jstring JNICALL Java_syvelia_wallet_WalletAddress_toStringNative(JNIEnv *env, jclass c, jlong handle) {
    FORWARD(Object, jstring, "toStringNative", "(J)" STR, handle)
}

JNIEXPORT jlong JNICALL Java_syvelia_wallet_WalletAddress_fromEncKeyNative(JNIEnv *env, jclass c, jlong key, jlong netId) {
    FORWARD(Long, jlong, "fromEncKeyNative", "(JJ)J", key, netId)
}

JNIEXPORT jlong JNICALL Java_syvelia_crypto_EncKey_fromSeedNative(JNIEnv *env, jclass c, jstring signType, jstring seed) {
    FORWARD(Long, jlong, "fromSeedNative", "(" STR STR ")J", signType, seed)
}

JNIEXPORT void JNICALL Java_syvelia_crypto_EncKey_close(JNIEnv *env, jclass c, jlong handle) {
    closeHandle(env, handle);
}

JNIEXPORT jstring JNICALL Java_syvelia_crypto_EncKey_getTypeNative(JNIEnv *env, jclass c, jlong handle) {
    FORWARD(Object, jstring, "getTypeNative", "(J)" STR, handle)
}

JNIEXPORT jobjectArray JNICALL Java_syvelia_crypto_Signer_signNative(JNIEnv *env, jclass c, jlong key, jbyteArray data) {
    FORWARD(Object, jobjectArray, "signNative", "(J[B)[[B", key, data)
}
