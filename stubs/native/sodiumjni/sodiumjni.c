/*
 * Stand-in for libsodium-jni's native half (libsodiumjni.so), which no registry serves for this machine: the JNI
 * functions of org.libsodium.jni.SodiumJNI that the app calls (and sodium_init, which NaCl calls on load), over
 * Debian's libsodium. Built by the Maven build like the app's own JNI libraries.
 */
#include <jni.h>
#include <sodium.h>

#define F(name) Java_org_libsodium_jni_SodiumJNI_##name

JNIEXPORT jint JNICALL F(sodium_1init)(JNIEnv *env, jclass cls) {
    return sodium_init();
}

JNIEXPORT jbyteArray JNICALL F(sodium_1version_1string)(JNIEnv *env, jclass cls) {
    const char *v = sodium_version_string();
    jsize n = 0;
    while (v[n]) n++;
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) v);
    return out;
}

JNIEXPORT void JNICALL F(randombytes_1buf)(JNIEnv *env, jclass cls, jbyteArray buf, jint size) {
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    randombytes_buf(b, (size_t) size);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
}

JNIEXPORT void JNICALL F(sodium_1increment)(JNIEnv *env, jclass cls, jbyteArray n, jint len) {
    jbyte *b = (*env)->GetByteArrayElements(env, n, NULL);
    sodium_increment((unsigned char *) b, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, n, b, 0);
}

JNIEXPORT jint JNICALL F(crypto_1secretbox_1macbytes)(JNIEnv *env, jclass cls) {
    return (jint) crypto_secretbox_macbytes();
}

static jint box(JNIEnv *env, jbyteArray out, jbyteArray in, jint len, jbyteArray nonce, jbyteArray key, int open) {
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    jbyte *i = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *n = (*env)->GetByteArrayElements(env, nonce, NULL);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    int r = open
        ? crypto_secretbox_open_easy((unsigned char *) o, (unsigned char *) i, (unsigned long long) len, (unsigned char *) n, (unsigned char *) k)
        : crypto_secretbox_easy((unsigned char *) o, (unsigned char *) i, (unsigned long long) len, (unsigned char *) n, (unsigned char *) k);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, nonce, n, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return r;
}

JNIEXPORT jint JNICALL F(crypto_1secretbox_1easy)(JNIEnv *env, jclass cls, jbyteArray c, jbyteArray m, jint mlen, jbyteArray n, jbyteArray k) {
    return box(env, c, m, mlen, n, k, 0);
}

JNIEXPORT jint JNICALL F(crypto_1secretbox_1open_1easy)(JNIEnv *env, jclass cls, jbyteArray m, jbyteArray c, jint clen, jbyteArray n, jbyteArray k) {
    return box(env, m, c, clen, n, k, 1);
}

JNIEXPORT jint JNICALL F(crypto_1pwhash_1scryptsalsa208sha256_1ll)(JNIEnv *env, jclass cls, jbyteArray passwd, jint passwdlen,
        jbyteArray salt, jint saltlen, jint N, jint r, jint p, jbyteArray buf, jint buflen) {
    jbyte *pw = (*env)->GetByteArrayElements(env, passwd, NULL);
    jbyte *s = (*env)->GetByteArrayElements(env, salt, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, buf, NULL);
    int rc = crypto_pwhash_scryptsalsa208sha256_ll((const uint8_t *) pw, (size_t) passwdlen, (const uint8_t *) s, (size_t) saltlen,
                                                   (uint64_t) N, (uint32_t) r, (uint32_t) p, (uint8_t *) out, (size_t) buflen);
    (*env)->ReleaseByteArrayElements(env, buf, out, 0);
    (*env)->ReleaseByteArrayElements(env, salt, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, passwd, pw, JNI_ABORT);
    return rc;
}
