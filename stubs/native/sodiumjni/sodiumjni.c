/*
 * Stand-in for libsodium-jni's native half (libsodiumjni.so), which is not served for this machine: the
 * org.libsodium.jni.SodiumJNI methods that the app's Sodium calls reach, over Debian's libsodium.
 * Array lengths come from the Java side, as in libsodium-jni.
 */
#include <jni.h>
#include <sodium.h>

#define FN(name) Java_org_libsodium_jni_SodiumJNI_##name

JNIEXPORT jint JNICALL FN(sodium_1init)(JNIEnv *env, jclass cls) {
    return sodium_init();
}

JNIEXPORT void JNICALL FN(randombytes_1buf)(JNIEnv *env, jclass cls, jbyteArray buf, jint size) {
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    randombytes_buf(b, (size_t) size);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
}

JNIEXPORT void JNICALL FN(sodium_1increment)(JNIEnv *env, jclass cls, jbyteArray n, jint len) {
    jbyte *b = (*env)->GetByteArrayElements(env, n, NULL);
    sodium_increment((unsigned char *) b, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, n, b, 0);
}

JNIEXPORT jint JNICALL FN(crypto_1secretbox_1macbytes)(JNIEnv *env, jclass cls) {
    return (jint) crypto_secretbox_macbytes();
}

JNIEXPORT jint JNICALL FN(crypto_1secretbox_1easy)(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src,
                                                    jint len, jbyteArray nonce, jbyteArray key) {
    jbyte *c = (*env)->GetByteArrayElements(env, dst, NULL);
    jbyte *m = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *n = (*env)->GetByteArrayElements(env, nonce, NULL);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    int r = crypto_secretbox_easy((unsigned char *) c, (unsigned char *) m, (unsigned long long) len,
                                  (unsigned char *) n, (unsigned char *) k);
    (*env)->ReleaseByteArrayElements(env, dst, c, 0);
    (*env)->ReleaseByteArrayElements(env, src, m, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, nonce, n, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL FN(crypto_1secretbox_1open_1easy)(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src,
                                                          jint len, jbyteArray nonce, jbyteArray key) {
    jbyte *m = (*env)->GetByteArrayElements(env, dst, NULL);
    jbyte *c = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *n = (*env)->GetByteArrayElements(env, nonce, NULL);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    int r = crypto_secretbox_open_easy((unsigned char *) m, (unsigned char *) c, (unsigned long long) len,
                                       (unsigned char *) n, (unsigned char *) k);
    (*env)->ReleaseByteArrayElements(env, dst, m, 0);
    (*env)->ReleaseByteArrayElements(env, src, c, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, nonce, n, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL FN(crypto_1pwhash_1scryptsalsa208sha256_1ll)(JNIEnv *env, jclass cls,
        jbyteArray passwd, jint passwdlen, jbyteArray salt, jint saltlen, jint N, jint r, jint p,
        jbyteArray buf, jint buflen) {
    jbyte *pw = (*env)->GetByteArrayElements(env, passwd, NULL);
    jbyte *s = (*env)->GetByteArrayElements(env, salt, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, buf, NULL);
    int ret = crypto_pwhash_scryptsalsa208sha256_ll((const uint8_t *) pw, (size_t) passwdlen,
                                                    (const uint8_t *) s, (size_t) saltlen,
                                                    (uint64_t) N, (uint32_t) r, (uint32_t) p,
                                                    (uint8_t *) out, (size_t) buflen);
    (*env)->ReleaseByteArrayElements(env, buf, out, 0);
    (*env)->ReleaseByteArrayElements(env, salt, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, passwd, pw, JNI_ABORT);
    return ret;
}
