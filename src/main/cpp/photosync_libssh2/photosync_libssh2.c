/*
 * photosync_libssh2: the JNI half of com.elsavo.photosync.libssh2.LibSSH2, over libssh2 (SFTP) and
 * OpenSSL's libcrypto (key pairs).
 *
 * A session (the Long the connect functions return) points at a struct with the socket, the SSH
 * session and its SFTP channel; a negative value is one of LibSSH2's AUTH_ERROR_ codes. Calls on one
 * session are serialised by its lock, since a libssh2 session is not safe for concurrent use.
 */
#include <jni.h>
#include <libssh2.h>
#include <libssh2_sftp.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/bn.h>
#include <openssl/rand.h>
#include <openssl/core_names.h>
#include <netdb.h>
#include <sys/socket.h>
#include <unistd.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define AUTH_ERROR_ESTABLISHING_SESSION -9
#define AUTH_ERROR_NO_SESSION -8
#define AUTH_ERROR_NO_SOCKET -7
#define AUTH_ERROR_NO_ADDR_INFO -6
#define AUTH_ERROR_UNKNOWN -5
#define AUTH_ERROR_NO_SUPPORTED_METHODS -4
#define AUTH_ERROR_BY_KEYBOARD_INTERACTIVE -3
#define AUTH_ERROR_BY_PASSWORD -2
#define AUTH_ERROR_BY_KEY_AUTH -1

#define CHUNK 32768
#define TIMEOUT_MS 30000

typedef struct {
    int sock;
    LIBSSH2_SESSION *session;
    LIBSSH2_SFTP *sftp;
    volatile int cancel;
    pthread_mutex_t lock;
    jobject log_listener;
} sftp_t;

static JavaVM *jvm;
/* the password for keyboard-interactive answers of the connect in progress */
static __thread const char *kbd_password;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    libssh2_init(0);
    return JNI_VERSION_1_6;
}

static sftp_t *S(jlong handle) {
    return handle > 0 ? (sftp_t *) (intptr_t) handle : NULL;
}

static void log_line(JNIEnv *env, jobject listener, const char *fmt, const char *arg) {
    if (!listener) return;
    char buf[1024];
    snprintf(buf, sizeof(buf), fmt, arg ? arg : "");
    jstring s = (*env)->NewStringUTF(env, buf);
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, m, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

static int open_socket(const char *host, int port) {
    struct addrinfo hints, *res = NULL;
    char service[16];
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0 || !res) return AUTH_ERROR_NO_ADDR_INFO;
    int sock = -1;
    for (struct addrinfo *ai = res; ai; ai = ai->ai_next) {
        sock = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (sock < 0) continue;
        struct timeval tv = { TIMEOUT_MS / 1000, 0 };
        setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (connect(sock, ai->ai_addr, ai->ai_addrlen) == 0) break;
        close(sock);
        sock = -1;
    }
    freeaddrinfo(res);
    return sock < 0 ? AUTH_ERROR_NO_SOCKET : sock;
}

static void free_session(sftp_t *s) {
    if (s->sftp) libssh2_sftp_shutdown(s->sftp);
    if (s->session) {
        libssh2_session_disconnect(s->session, "bye");
        libssh2_session_free(s->session);
    }
    if (s->sock >= 0) close(s->sock);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

static void kbd_callback(const char *name, int name_len, const char *instruction, int instruction_len,
                         int num_prompts, const LIBSSH2_USERAUTH_KBDINT_PROMPT *prompts,
                         LIBSSH2_USERAUTH_KBDINT_RESPONSE *responses, void **abstract) {
    for (int i = 0; i < num_prompts; i++) {
        responses[i].text = strdup(kbd_password ? kbd_password : "");
        responses[i].length = (unsigned int) strlen(responses[i].text);
    }
}

/* key file: a private key (PEM or OpenSSH) whose public half libssh2 derives itself */
static jlong connect_to_host(JNIEnv *env, jstring jhost, jint port, jstring juser, jstring jpass, jstring jkey, jobject listener) {
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *user = juser ? (*env)->GetStringUTFChars(env, juser, NULL) : NULL;
    const char *pass = jpass ? (*env)->GetStringUTFChars(env, jpass, NULL) : NULL;
    const char *key = jkey ? (*env)->GetStringUTFChars(env, jkey, NULL) : NULL;
    jlong result;
    sftp_t *s = calloc(1, sizeof(sftp_t));
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&s->lock, &attr);
    s->sock = -1;

    log_line(env, listener, "Connecting to %s", host);
    int sock = open_socket(host, port);
    if (sock < 0) {
        log_line(env, listener, "Cannot connect to %s", host);
        result = sock;
        goto fail;
    }
    s->sock = sock;
    s->session = libssh2_session_init();
    if (!s->session) {
        result = AUTH_ERROR_NO_SESSION;
        goto fail;
    }
    libssh2_session_set_blocking(s->session, 1);
    libssh2_session_set_timeout(s->session, TIMEOUT_MS);
    if (libssh2_session_handshake(s->session, sock) != 0) {
        log_line(env, listener, "SSH handshake with %s failed", host);
        result = AUTH_ERROR_ESTABLISHING_SESSION;
        goto fail;
    }
    const char *uname = user ? user : "";
    char *methods = libssh2_userauth_list(s->session, uname, (unsigned int) strlen(uname));
    log_line(env, listener, "Authentication methods: %s", methods);
    if (libssh2_userauth_authenticated(s->session)) {
        result = 0;
    } else if (!methods) {
        result = AUTH_ERROR_NO_SUPPORTED_METHODS;
    } else {
        result = AUTH_ERROR_NO_SUPPORTED_METHODS;
        int have_key = key && key[0], have_pass = pass && pass[0];
        if (have_key && strstr(methods, "publickey")) {
            result = libssh2_userauth_publickey_fromfile(s->session, uname, NULL, key, have_pass ? pass : NULL) == 0
                     ? 0 : AUTH_ERROR_BY_KEY_AUTH;
            log_line(env, listener, "Authentication by key: %s", result == 0 ? "ok" : "failed");
        }
        if (result != 0 && !have_key && strstr(methods, "password")) {
            result = libssh2_userauth_password(s->session, uname, pass ? pass : "") == 0 ? 0 : AUTH_ERROR_BY_PASSWORD;
            log_line(env, listener, "Authentication by password: %s", result == 0 ? "ok" : "failed");
        }
        if (result != 0 && !have_key && result != AUTH_ERROR_BY_PASSWORD && strstr(methods, "keyboard-interactive")) {
            kbd_password = pass;
            result = libssh2_userauth_keyboard_interactive(s->session, uname, kbd_callback) == 0
                     ? 0 : AUTH_ERROR_BY_KEYBOARD_INTERACTIVE;
            kbd_password = NULL;
            log_line(env, listener, "Authentication by keyboard-interactive: %s", result == 0 ? "ok" : "failed");
        }
    }
    if (result != 0) goto fail;
    s->sftp = libssh2_sftp_init(s->session);
    if (!s->sftp) {
        log_line(env, listener, "Cannot start the SFTP subsystem%s", "");
        result = AUTH_ERROR_UNKNOWN;
        goto fail;
    }
    result = (jlong) (intptr_t) s;
    goto done;
fail:
    free_session(s);
done:
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (user) (*env)->ReleaseStringUTFChars(env, juser, user);
    if (pass) (*env)->ReleaseStringUTFChars(env, jpass, pass);
    if (key) (*env)->ReleaseStringUTFChars(env, jkey, key);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1connect_1to_1host(JNIEnv *env, jobject self, jstring host, jint port, jstring user, jstring pass, jstring key) {
    return connect_to_host(env, host, port, user, pass, key, NULL);
}

JNIEXPORT jlong JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1connect_1to_1host_1log(JNIEnv *env, jobject self, jstring host, jint port, jstring user, jstring pass, jstring key, jobject listener) {
    return connect_to_host(env, host, port, user, pass, key, listener);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh_1close_1connection(JNIEnv *env, jobject self, jlong handle) {
    sftp_t *s = S(handle);
    if (!s) return -1;
    pthread_mutex_lock(&s->lock);
    pthread_mutex_unlock(&s->lock);
    free_session(s);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1cancel(JNIEnv *env, jobject self, jlong handle) {
    sftp_t *s = S(handle);
    if (!s) return -1;
    s->cancel = 1;
    return 0;
}

/* ---- paths as String or as raw bytes (the _b variants) ---- */

typedef struct { char *p; unsigned int len; } path_t;

static path_t path_of_string(JNIEnv *env, jstring s) {
    path_t r = { NULL, 0 };
    if (!s) return r;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    r.p = strdup(c);
    r.len = (unsigned int) strlen(r.p);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static path_t path_of_bytes(JNIEnv *env, jbyteArray b) {
    path_t r = { NULL, 0 };
    if (!b) return r;
    jsize n = (*env)->GetArrayLength(env, b);
    r.p = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) r.p);
    r.p[n] = 0;
    r.len = (unsigned int) n;
    return r;
}

/* a Java String from bytes that may not be valid UTF-8: decoded by new String(bytes, UTF-8) */
static jstring string_of_bytes(JNIEnv *env, const char *data, size_t len) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring s = (*env)->NewObject(env, cls, ctor, arr, cs);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return s;
}

/* ---- directory listing ---- */

static jobject load_directory(JNIEnv *env, jlong handle, path_t path) {
    sftp_t *s = S(handle);
    jobject list = NULL;
    if (!s || !path.p) goto out;
    pthread_mutex_lock(&s->lock);
    LIBSSH2_SFTP_HANDLE *dir = libssh2_sftp_open_ex(s->sftp, path.p, path.len, 0, 0, LIBSSH2_SFTP_OPENDIR);
    if (dir) {
        jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
        jmethodID listCtor = (*env)->GetMethodID(env, listCls, "<init>", "()V");
        jmethodID add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
        jclass attrCls = (*env)->FindClass(env, "com/elsavo/photosync/libssh2/SFTPAttribute");
        jmethodID attrCtor = (*env)->GetMethodID(env, attrCls, "<init>", "()V");
        jfieldID fFlags = (*env)->GetFieldID(env, attrCls, "flags", "J");
        jfieldID fSize = (*env)->GetFieldID(env, attrCls, "filesize", "J");
        jfieldID fUid = (*env)->GetFieldID(env, attrCls, "uid", "J");
        jfieldID fGid = (*env)->GetFieldID(env, attrCls, "gid", "J");
        jfieldID fPerm = (*env)->GetFieldID(env, attrCls, "permissions", "J");
        jfieldID fAtime = (*env)->GetFieldID(env, attrCls, "atime", "J");
        jfieldID fMtime = (*env)->GetFieldID(env, attrCls, "mtime", "J");
        jfieldID fName = (*env)->GetFieldID(env, attrCls, "filename", "Ljava/lang/String;");
        list = (*env)->NewObject(env, listCls, listCtor);
        char name[1024];
        LIBSSH2_SFTP_ATTRIBUTES a;
        int n;
        while ((n = libssh2_sftp_readdir(dir, name, sizeof(name), &a)) > 0) {
            /* the folder itself and its parent are no entries of it */
            if ((n == 1 && name[0] == '.') || (n == 2 && name[0] == '.' && name[1] == '.')) continue;
            jobject o = (*env)->NewObject(env, attrCls, attrCtor);
            (*env)->SetLongField(env, o, fFlags, (jlong) a.flags);
            (*env)->SetLongField(env, o, fSize, (jlong) a.filesize);
            (*env)->SetLongField(env, o, fUid, (jlong) a.uid);
            (*env)->SetLongField(env, o, fGid, (jlong) a.gid);
            (*env)->SetLongField(env, o, fPerm, (jlong) a.permissions);
            (*env)->SetLongField(env, o, fAtime, (jlong) a.atime);
            (*env)->SetLongField(env, o, fMtime, (jlong) a.mtime);
            jstring js = string_of_bytes(env, name, (size_t) n);
            (*env)->SetObjectField(env, o, fName, js);
            (*env)->CallBooleanMethod(env, list, add, o);
            (*env)->DeleteLocalRef(env, js);
            (*env)->DeleteLocalRef(env, o);
        }
        libssh2_sftp_closedir(dir);
    }
    pthread_mutex_unlock(&s->lock);
out:
    free(path.p);
    return list;
}

JNIEXPORT jobject JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1load_1directory(JNIEnv *env, jobject self, jlong h, jstring path) {
    return load_directory(env, h, path_of_string(env, path));
}

JNIEXPORT jobject JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1load_1directory_1b(JNIEnv *env, jobject self, jlong h, jbyteArray path) {
    return load_directory(env, h, path_of_bytes(env, path));
}

static jstring get_realpath(JNIEnv *env, jlong handle, path_t path) {
    sftp_t *s = S(handle);
    jstring result = NULL;
    if (s && path.p) {
        char target[4096];
        pthread_mutex_lock(&s->lock);
        int n = libssh2_sftp_symlink_ex(s->sftp, path.p, path.len, target, sizeof(target), LIBSSH2_SFTP_REALPATH);
        pthread_mutex_unlock(&s->lock);
        if (n >= 0) result = string_of_bytes(env, target, (size_t) n);
    }
    free(path.p);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1get_1realpath(JNIEnv *env, jobject self, jlong h, jstring path) {
    return get_realpath(env, h, path_of_string(env, path));
}

JNIEXPORT jstring JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1get_1realpath_1b(JNIEnv *env, jobject self, jlong h, jbyteArray path) {
    return get_realpath(env, h, path_of_bytes(env, path));
}

/* ---- single operations: 0 on success, a libssh2 error code (negative) otherwise ---- */

enum { OP_UNLINK, OP_RMDIR, OP_MKDIR, OP_EXISTS };

static jint path_op(jlong handle, path_t path, int op) {
    sftp_t *s = S(handle);
    int rc = -1;
    if (s && path.p) {
        pthread_mutex_lock(&s->lock);
        switch (op) {
        case OP_UNLINK: rc = libssh2_sftp_unlink_ex(s->sftp, path.p, path.len); break;
        case OP_RMDIR: rc = libssh2_sftp_rmdir_ex(s->sftp, path.p, path.len); break;
        case OP_MKDIR:
            /* the folder without a trailing slash: servers such as Apache MINA SSHD refuse "dir/" */
            while (path.len > 1 && path.p[path.len - 1] == '/') path.p[--path.len] = 0;
            rc = libssh2_sftp_mkdir_ex(s->sftp, path.p, path.len, 0755);
            break;
        case OP_EXISTS: {
            /* 1 when the path is a directory, 0 when not */
            LIBSSH2_SFTP_ATTRIBUTES a;
            rc = libssh2_sftp_stat_ex(s->sftp, path.p, path.len, LIBSSH2_SFTP_STAT, &a) == 0
                 && LIBSSH2_SFTP_S_ISDIR(a.permissions) ? 1 : 0;
            break;
        }
        }
        pthread_mutex_unlock(&s->lock);
    }
    free(path.p);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1delete_1file(JNIEnv *env, jobject self, jlong h, jstring p) { return path_op(h, path_of_string(env, p), OP_UNLINK); }
JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1delete_1file_1b(JNIEnv *env, jobject self, jlong h, jbyteArray p) { return path_op(h, path_of_bytes(env, p), OP_UNLINK); }
JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1delete_1folder(JNIEnv *env, jobject self, jlong h, jstring p) { return path_op(h, path_of_string(env, p), OP_RMDIR); }
JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1delete_1folder_1b(JNIEnv *env, jobject self, jlong h, jbyteArray p) { return path_op(h, path_of_bytes(env, p), OP_RMDIR); }
JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1make_1directory(JNIEnv *env, jobject self, jlong h, jstring p) { return path_op(h, path_of_string(env, p), OP_MKDIR); }
JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1make_1directory_1b(JNIEnv *env, jobject self, jlong h, jbyteArray p) { return path_op(h, path_of_bytes(env, p), OP_MKDIR); }
JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1directory_1exists(JNIEnv *env, jobject self, jlong h, jstring p) { return path_op(h, path_of_string(env, p), OP_EXISTS); }
JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1directory_1exists_1b(JNIEnv *env, jobject self, jlong h, jbyteArray p) { return path_op(h, path_of_bytes(env, p), OP_EXISTS); }

static jint rename_file(jlong handle, path_t from, path_t to) {
    sftp_t *s = S(handle);
    int rc = -1;
    if (s && from.p && to.p) {
        pthread_mutex_lock(&s->lock);
        rc = libssh2_sftp_rename_ex(s->sftp, from.p, from.len, to.p, to.len,
                                    LIBSSH2_SFTP_RENAME_OVERWRITE | LIBSSH2_SFTP_RENAME_ATOMIC | LIBSSH2_SFTP_RENAME_NATIVE);
        pthread_mutex_unlock(&s->lock);
    }
    free(from.p);
    free(to.p);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1rename_1file(JNIEnv *env, jobject self, jlong h, jstring a, jstring b) {
    return rename_file(h, path_of_string(env, a), path_of_string(env, b));
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1rename_1file_1b(JNIEnv *env, jobject self, jlong h, jbyteArray a, jbyteArray b) {
    return rename_file(h, path_of_bytes(env, a), path_of_bytes(env, b));
}

/* time: seconds since the epoch, set as access and modification time */
static jint set_mtime(sftp_t *s, path_t path, jlong time) {
    LIBSSH2_SFTP_ATTRIBUTES a;
    memset(&a, 0, sizeof(a));
    a.flags = LIBSSH2_SFTP_ATTR_ACMODTIME;
    a.atime = (unsigned long) time;
    a.mtime = (unsigned long) time;
    return libssh2_sftp_stat_ex(s->sftp, path.p, path.len, LIBSSH2_SFTP_SETSTAT, &a);
}

static jint set_modification_date(jlong handle, path_t path, jlong time) {
    sftp_t *s = S(handle);
    int rc = -1;
    if (s && path.p) {
        pthread_mutex_lock(&s->lock);
        rc = set_mtime(s, path, time);
        pthread_mutex_unlock(&s->lock);
    }
    free(path.p);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1set_1modification_1date(JNIEnv *env, jobject self, jlong h, jstring p, jlong t) {
    return set_modification_date(h, path_of_string(env, p), t);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1set_1modification_1date_1b(JNIEnv *env, jobject self, jlong h, jbyteArray p, jlong t) {
    return set_modification_date(h, path_of_bytes(env, p), t);
}

/* ---- transfers: the listener gets each chunk and the running byte count ---- */

/*
 * Reads the file from offset, at most length bytes (length < 0: to its end), handing each chunk to
 * listener.onDownload (a negative answer aborts). Returns the bytes read, or a negative code.
 */
static jint read_file(JNIEnv *env, jlong handle, path_t path, jobject listener, jlong offset, jlong length) {
    sftp_t *s = S(handle);
    jint result = -1;
    if (!s || !path.p || !listener) goto out;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID onDownload = (*env)->GetMethodID(env, cls, "onDownload", "([B)I");
    jmethodID onProgress = (*env)->GetMethodID(env, cls, "onProgress", "(J)V");
    pthread_mutex_lock(&s->lock);
    s->cancel = 0;
    LIBSSH2_SFTP_HANDLE *f = libssh2_sftp_open_ex(s->sftp, path.p, path.len, LIBSSH2_FXF_READ, 0, LIBSSH2_SFTP_OPENFILE);
    if (f) {
        if (offset > 0) libssh2_sftp_seek64(f, (libssh2_uint64_t) offset);
        char *buf = malloc(CHUNK);
        jlong total = 0;
        result = 0;
        for (;;) {
            size_t want = CHUNK;
            if (length >= 0 && (jlong) want > length - total) want = (size_t) (length - total);
            if (want == 0) break;
            ssize_t n = libssh2_sftp_read(f, buf, want);
            if (n == 0) break;
            if (n < 0 || s->cancel) {
                result = n < 0 ? (jint) n : -1;
                break;
            }
            jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
            (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) buf);
            jint r = (*env)->CallIntMethod(env, listener, onDownload, arr);
            (*env)->DeleteLocalRef(env, arr);
            if ((*env)->ExceptionCheck(env) || r < 0) {
                (*env)->ExceptionClear(env);
                result = -1;
                break;
            }
            total += n;
            (*env)->CallVoidMethod(env, listener, onProgress, total);
            (*env)->ExceptionClear(env);
        }
        if (result == 0) result = (jint) total;
        free(buf);
        libssh2_sftp_close(f);
    }
    pthread_mutex_unlock(&s->lock);
    (*env)->DeleteLocalRef(env, cls);
out:
    free(path.p);
    return result;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1download_1file(JNIEnv *env, jobject self, jlong h, jstring p, jobject l) {
    return read_file(env, h, path_of_string(env, p), l, 0, -1);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1download_1file_1b(JNIEnv *env, jobject self, jlong h, jbyteArray p, jobject l) {
    return read_file(env, h, path_of_bytes(env, p), l, 0, -1);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1read_1data(JNIEnv *env, jobject self, jlong h, jstring p, jobject l, jlong off, jlong len) {
    return read_file(env, h, path_of_string(env, p), l, off, len);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1read_1data_1b(JNIEnv *env, jobject self, jlong h, jbyteArray p, jobject l, jlong off, jlong len) {
    return read_file(env, h, path_of_bytes(env, p), l, off, len);
}

/*
 * Writes the file from what listener.onUpload fills into a buffer (0 or negative, as InputStream.read's -1: end), then
 * sets its modification time when setmtime is 1. Returns 0, or a negative code.
 */
static jint upload_file(JNIEnv *env, jlong handle, path_t path, jobject listener, jlong mtime, jint setmtime) {
    sftp_t *s = S(handle);
    jint result = -1;
    if (!s || !path.p || !listener) goto out;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID onUpload = (*env)->GetMethodID(env, cls, "onUpload", "([B)I");
    jmethodID onProgress = (*env)->GetMethodID(env, cls, "onProgress", "(J)V");
    pthread_mutex_lock(&s->lock);
    s->cancel = 0;
    LIBSSH2_SFTP_HANDLE *f = libssh2_sftp_open_ex(s->sftp, path.p, path.len,
            LIBSSH2_FXF_WRITE | LIBSSH2_FXF_CREAT | LIBSSH2_FXF_TRUNC, 0644, LIBSSH2_SFTP_OPENFILE);
    if (f) {
        jbyteArray arr = (*env)->NewByteArray(env, CHUNK);
        char *buf = malloc(CHUNK);
        jlong total = 0;
        result = 0;
        for (;;) {
            jint n = (*env)->CallIntMethod(env, listener, onUpload, arr);
            if ((*env)->ExceptionCheck(env) || s->cancel) {
                (*env)->ExceptionClear(env);
                result = -1;
                break;
            }
            if (n <= 0) break;
            if (n > CHUNK) n = CHUNK;
            (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) buf);
            jint done = 0;
            while (done < n) {
                ssize_t w = libssh2_sftp_write(f, buf + done, (size_t) (n - done));
                if (w < 0) {
                    result = (jint) w;
                    break;
                }
                done += (jint) w;
            }
            if (result != 0) break;
            total += n;
            (*env)->CallVoidMethod(env, listener, onProgress, total);
            (*env)->ExceptionClear(env);
        }
        free(buf);
        (*env)->DeleteLocalRef(env, arr);
        libssh2_sftp_close(f);
        if (result == 0 && setmtime == 1) set_mtime(s, path, mtime);
    }
    pthread_mutex_unlock(&s->lock);
    (*env)->DeleteLocalRef(env, cls);
out:
    free(path.p);
    return result;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1upload_1file(JNIEnv *env, jobject self, jlong h, jstring p, jobject l, jlong mtime, jint setmtime) {
    return upload_file(env, h, path_of_string(env, p), l, mtime, setmtime);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1upload_1file_1b(JNIEnv *env, jobject self, jlong h, jbyteArray p, jobject l, jlong mtime, jint setmtime) {
    return upload_file(env, h, path_of_bytes(env, p), l, mtime, setmtime);
}

/* ---- the server's host key hash, without logging in ---- */

JNIEXPORT jbyteArray JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1get_1fingerprint(JNIEnv *env, jobject self, jstring jhost, jint port, jint hash_type) {
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    jbyteArray result = NULL;
    int sock = open_socket(host, port);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (sock < 0) return NULL;
    LIBSSH2_SESSION *session = libssh2_session_init();
    if (session) {
        libssh2_session_set_timeout(session, TIMEOUT_MS);
        if (libssh2_session_handshake(session, sock) == 0) {
            const char *hash = libssh2_hostkey_hash(session, hash_type);
            int len = hash_type == LIBSSH2_HOSTKEY_HASH_MD5 ? 16 : hash_type == LIBSSH2_HOSTKEY_HASH_SHA1 ? 20 : 32;
            if (hash) {
                result = (*env)->NewByteArray(env, len);
                (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) hash);
            }
            libssh2_session_disconnect(session, "bye");
        }
        libssh2_session_free(session);
    }
    close(sock);
    return result;
}

/* ---- key pairs: [private key, public key as an OpenSSH authorized_keys line] ---- */

typedef struct { unsigned char *p; size_t len, cap; } buf_t;

static void put(buf_t *b, const void *data, size_t len) {
    if (b->len + len > b->cap) {
        b->cap = (b->len + len) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, data, len);
    b->len += len;
}

static void put_u32(buf_t *b, uint32_t v) {
    unsigned char x[4] = { v >> 24, v >> 16, v >> 8, v };
    put(b, x, 4);
}

static void put_string(buf_t *b, const void *data, size_t len) {
    put_u32(b, (uint32_t) len);
    put(b, data, len);
}

static void put_mpint(buf_t *b, const BIGNUM *n) {
    int len = BN_num_bytes(n);
    unsigned char *x = calloc(1, len + 1);
    BN_bn2bin(n, x + 1);
    /* a leading zero byte keeps a number with its top bit set positive */
    int lead = len > 0 && (x[1] & 0x80) ? 0 : 1;
    put_string(b, x + lead, len + 1 - lead);
    free(x);
}

static char *base64(const unsigned char *data, size_t len) {
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) out, data, (int) len);
    return out;
}

static char *public_line(const char *type, buf_t *blob) {
    char *b64 = base64(blob->p, blob->len);
    char *line = malloc(strlen(type) + strlen(b64) + 2);
    sprintf(line, "%s %s", type, b64);
    free(b64);
    return line;
}

/* an OpenSSH private key file (unencrypted) for an Ed25519 key */
static char *openssh_ed25519_private(const unsigned char *pub, const unsigned char *priv, buf_t *pubblob) {
    buf_t b = { 0 }, sec = { 0 };
    uint32_t check;
    RAND_bytes((unsigned char *) &check, sizeof(check));
    put(&b, "openssh-key-v1", 15);
    put_string(&b, "none", 4);
    put_string(&b, "none", 4);
    put_string(&b, "", 0);
    put_u32(&b, 1);
    put_string(&b, pubblob->p, pubblob->len);
    put_u32(&sec, check);
    put_u32(&sec, check);
    put_string(&sec, "ssh-ed25519", 11);
    put_string(&sec, pub, 32);
    unsigned char both[64];
    memcpy(both, priv, 32);
    memcpy(both + 32, pub, 32);
    put_string(&sec, both, 64);
    put_string(&sec, "", 0);
    for (unsigned char pad = 1; sec.len % 8; pad++) put(&sec, &pad, 1);
    put_string(&b, sec.p, sec.len);
    char *b64 = base64(b.p, b.len);
    size_t n = strlen(b64);
    char *pem = malloc(n + n / 70 + 128);
    char *o = pem + sprintf(pem, "-----BEGIN OPENSSH PRIVATE KEY-----\n");
    for (size_t i = 0; i < n; i += 70) o += sprintf(o, "%.70s\n", b64 + i);
    sprintf(o, "-----END OPENSSH PRIVATE KEY-----\n");
    free(b64);
    free(b.p);
    free(sec.p);
    return pem;
}

JNIEXPORT jobject JNICALL Java_com_elsavo_photosync_libssh2_LibSSH2_libssh2_1create_1keypair(JNIEnv *env, jobject self, jlong type, jlong bits) {
    char *priv_text = NULL, *pub_text = NULL;
    buf_t blob = { 0 };
    EVP_PKEY *pkey = NULL;
    if (type == 1) {
        /* RSA: the private key as a traditional PEM file */
        pkey = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) (bits > 0 ? bits : 2048));
        if (!pkey) return NULL;
        BIO *bio = BIO_new(BIO_s_mem());
        PEM_write_bio_PrivateKey_traditional(bio, pkey, NULL, NULL, 0, NULL, NULL);
        char *data;
        long len = BIO_get_mem_data(bio, &data);
        priv_text = strndup(data, (size_t) len);
        BIO_free(bio);
        BIGNUM *e = NULL, *n = NULL;
        EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_RSA_E, &e);
        EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_RSA_N, &n);
        put_string(&blob, "ssh-rsa", 7);
        put_mpint(&blob, e);
        put_mpint(&blob, n);
        BN_free(e);
        BN_free(n);
        pub_text = public_line("ssh-rsa", &blob);
    } else {
        /* Ed25519: the private key in OpenSSH's own file format */
        pkey = EVP_PKEY_Q_keygen(NULL, NULL, "ED25519");
        if (!pkey) return NULL;
        unsigned char pub[32], priv[32];
        size_t publen = 32, privlen = 32;
        EVP_PKEY_get_raw_public_key(pkey, pub, &publen);
        EVP_PKEY_get_raw_private_key(pkey, priv, &privlen);
        put_string(&blob, "ssh-ed25519", 11);
        put_string(&blob, pub, 32);
        pub_text = public_line("ssh-ed25519", &blob);
        priv_text = openssh_ed25519_private(pub, priv, &blob);
        memset(priv, 0, sizeof(priv));
    }
    EVP_PKEY_free(pkey);
    free(blob.p);

    jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
    jstring a = (*env)->NewStringUTF(env, priv_text);
    jstring b = (*env)->NewStringUTF(env, pub_text);
    (*env)->CallBooleanMethod(env, list, add, a);
    (*env)->CallBooleanMethod(env, list, add, b);
    free(priv_text);
    free(pub_text);
    return list;
}
