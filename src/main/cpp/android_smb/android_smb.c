/*
 * android_smb: the JNI half of com.elsavo.libsmb2.LibSMB2.
 *
 * No registry serves libsmb2, so every external function of LibSMB2 is bound here over Debian's
 * libsmbclient (Samba), which speaks SMB2 and SMB3 (with signing and encryption) as libsmb2 does.
 * Each call gets its own SMBCCTX with the credentials of the call, reports its result through the
 * listener it was given, and frees the context again. URLs come as libsmb2 writes them:
 * smb://server[:port]/share/path[?vers=2|3][&seal]; the port and the query are taken off the URL
 * and set on the context instead.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <libsmbclient.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/time.h>

#define CHUNK_SIZE (64 * 1024)

/* libsmbclient keeps global state (its loadparm context), so calls run one at a time; recursive
 * because a listener may call back into LibSMB2 from inside a call. */
static pthread_mutex_t smb_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

struct smb_call {
    SMBCCTX *ctx;
    char domain[256];
    char username[256];
    char password[256];
    char url[4096];   /* the URL without port and query */
    char base[1024];  /* smb://server */
};

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void auth_fn(SMBCCTX *c, const char *server, const char *share, char *workgroup, int wglen,
                    char *username, int unlen, char *password, int pwlen) {
    struct smb_call *call = smbc_getOptionUserData(c);
    (void) server;
    (void) share;
    if (call == NULL) return;
    if (call->domain[0]) snprintf(workgroup, wglen, "%s", call->domain);
    snprintf(username, unlen, "%s", call->username);
    snprintf(password, pwlen, "%s", call->password);
}

/* Splits a libsmb2 URL into the plain URL, the port and the version arguments, and sets up the
 * context. Returns 0, or an errno value. */
static int call_open(JNIEnv *env, struct smb_call *call, jstring jurl, jstring jdomain, jstring juser, jstring jpass) {
    char raw[4096];
    memset(call, 0, sizeof(*call));
    copy_jstring(env, jurl, raw, sizeof(raw));
    copy_jstring(env, jdomain, call->domain, sizeof(call->domain));
    copy_jstring(env, juser, call->username, sizeof(call->username));
    copy_jstring(env, jpass, call->password, sizeof(call->password));

    char *query = strchr(raw, '?');
    if (query != NULL) *query++ = 0;
    if (strncmp(raw, "smb://", 6) != 0) return EINVAL;
    char *host = raw + 6;
    char *path = strchr(host, '/');
    char hostpart[1024];
    size_t hostlen = path ? (size_t) (path - host) : strlen(host);
    if (hostlen >= sizeof(hostpart)) return EINVAL;
    memcpy(hostpart, host, hostlen);
    hostpart[hostlen] = 0;
    int port = 0;
    char *colon = strrchr(hostpart, ':');
    if (colon != NULL && strchr(hostpart, ']') < colon) {
        port = atoi(colon + 1);
        *colon = 0;
    }
    snprintf(call->base, sizeof(call->base), "smb://%s", hostpart);
    snprintf(call->url, sizeof(call->url), "%s%s", call->base, path ? path : "/");

    const char *min_proto = NULL, *max_proto = NULL;
    int seal = 0;
    if (query != NULL) {
        char *save = NULL;
        for (char *arg = strtok_r(query, "&", &save); arg != NULL; arg = strtok_r(NULL, "&", &save)) {
            if (strcmp(arg, "vers=2") == 0) { min_proto = "SMB2_02"; max_proto = "SMB2_10"; }
            else if (strcmp(arg, "vers=3") == 0) { min_proto = "SMB3_00"; max_proto = "SMB3_11"; }
            else if (strcmp(arg, "vers=any") == 0) { min_proto = "SMB2_02"; max_proto = "SMB3_11"; }
            else if (strcmp(arg, "seal") == 0) seal = 1;
        }
    }

    call->ctx = smbc_new_context();
    if (call->ctx == NULL) return errno ? errno : ENOMEM;
    smbc_setDebug(call->ctx, 0);
    smbc_setOptionUserData(call->ctx, call);
    smbc_setFunctionAuthDataWithContext(call->ctx, auth_fn);
    smbc_setOptionUseKerberos(call->ctx, 0);
    smbc_setOptionFallbackAfterKerberos(call->ctx, 1);
    /* a refused login is an error, not a silent guest session */
    if (call->username[0]) smbc_setOptionNoAutoAnonymousLogin(call->ctx, 1);
    if (port > 0) smbc_setPort(call->ctx, (uint16_t) port);
    if (smbc_init_context(call->ctx) == NULL) {
        int err = errno ? errno : EIO;
        smbc_free_context(call->ctx, 1);
        call->ctx = NULL;
        return err;
    }
    if (min_proto != NULL) smbc_setOptionProtocols(call->ctx, min_proto, max_proto);
    if (seal) smbc_setOptionSmbEncryptionLevel(call->ctx, SMBC_ENCRYPTLEVEL_REQUIRE);
    return 0;
}

static void call_close(struct smb_call *call) {
    if (call->ctx != NULL) smbc_free_context(call->ctx, 1);
    call->ctx = NULL;
}

/* Listener calls */

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static void log_msg(JNIEnv *env, jobject loglistener, const char *fmt, const char *arg) {
    if (loglistener == NULL || (*env)->ExceptionCheck(env)) return;
    char text[4200];
    snprintf(text, sizeof(text), fmt, arg);
    jmethodID m = method(env, loglistener, "onLog", "(Ljava/lang/String;)V");
    if (m == NULL) return;
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, loglistener, m, s);
    (*env)->DeleteLocalRef(env, s);
}

/* Calls name(int code, String message) on the listener. */
static void fail(JNIEnv *env, jobject listener, const char *name, int code, const char *message) {
    if (listener == NULL || (*env)->ExceptionCheck(env)) return;
    jmethodID m = method(env, listener, name, "(ILjava/lang/String;)V");
    if (m == NULL) return;
    jstring s = (*env)->NewStringUTF(env, message ? message : strerror(code));
    (*env)->CallVoidMethod(env, listener, m, (jint) code, s);
    (*env)->DeleteLocalRef(env, s);
}

static void fail_errno(JNIEnv *env, jobject listener, const char *name, int code) {
    fail(env, listener, name, code, strerror(code));
}

static void succeed(JNIEnv *env, jobject listener, const char *name) {
    if (listener == NULL || (*env)->ExceptionCheck(env)) return;
    jmethodID m = method(env, listener, name, "()V");
    if (m != NULL) (*env)->CallVoidMethod(env, listener, m);
}

/* An exception thrown by a listener in the middle of a transfer ends the transfer as a failure. */
static int callback_threw(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

#define ERRNO_OR(e) (errno ? errno : (e))

/* listShares */

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_listShares(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener, jobject loglistener) {
    (void) self;
    struct smb_call call;
    pthread_mutex_lock(&smb_lock);
    int err = call_open(env, &call, url, domain, username, password);
    if (err) {
        fail_errno(env, listener, "onListSharesFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    char server_url[1100];
    snprintf(server_url, sizeof(server_url), "%s/", call.base);
    log_msg(env, loglistener, "Listing the shares of %s", server_url);
    errno = 0;
    SMBCFILE *dir = smbc_getFunctionOpendir(call.ctx)(call.ctx, server_url);
    if (dir == NULL) {
        err = ERRNO_OR(EIO);
        log_msg(env, loglistener, "Share listing failed: %s", strerror(err));
        call_close(&call);
        fail_errno(env, listener, "onListSharesFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    jmethodID found = method(env, listener, "onShareFound", "(Ljava/lang/String;Ljava/lang/String;J)V");
    struct smbc_dirent *entry;
    while ((entry = smbc_getFunctionReaddir(call.ctx)(call.ctx, dir)) != NULL) {
        jlong type;
        switch (entry->smbc_type) {
            case SMBC_FILE_SHARE: type = 0; break;
            case SMBC_PRINTER_SHARE: type = 1; break;
            case SMBC_COMMS_SHARE: type = 2; break;
            case SMBC_IPC_SHARE: type = 3; break;
            default: continue;
        }
        size_t len = strlen(entry->name);
        if (len > 0 && entry->name[len - 1] == '$') type |= 0x80000000L;
        jstring name = (*env)->NewStringUTF(env, entry->name);
        jstring comment = (*env)->NewStringUTF(env, entry->comment ? entry->comment : "");
        (*env)->CallVoidMethod(env, listener, found, name, comment, type);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, comment);
        if ((*env)->ExceptionCheck(env)) break;
    }
    smbc_getFunctionClosedir(call.ctx)(call.ctx, dir);
    call_close(&call);
    succeed(env, listener, "onListSharesSuccess");
    pthread_mutex_unlock(&smb_lock);
}

/* listFolder */

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_listFolder(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    struct smb_call call;
    pthread_mutex_lock(&smb_lock);
    int err = call_open(env, &call, url, domain, username, password);
    if (err) {
        fail_errno(env, listener, "onListFolderFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    errno = 0;
    SMBCFILE *dir = smbc_getFunctionOpendir(call.ctx)(call.ctx, call.url);
    if (dir == NULL) {
        err = ERRNO_OR(EIO);
        call_close(&call);
        fail_errno(env, listener, "onListFolderFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    jmethodID entry_m = method(env, listener, "onEntry", "(Ljava/lang/String;JJJJ)V");
    const struct libsmb_file_info *info;
    struct stat st;
    while ((info = smbc_getFunctionReaddirPlus2(call.ctx)(call.ctx, dir, &st)) != NULL) {
        jlong type = S_ISDIR(st.st_mode) ? 1 : S_ISLNK(st.st_mode) ? 2 : 0;
        jstring name = (*env)->NewStringUTF(env, info->name);
        jlong created = info->btime_ts.tv_sec ? info->btime_ts.tv_sec : info->ctime_ts.tv_sec;
        (*env)->CallVoidMethod(env, listener, entry_m, name, type, (jlong) info->size, created,
                               (jlong) info->mtime_ts.tv_sec);
        (*env)->DeleteLocalRef(env, name);
        if ((*env)->ExceptionCheck(env)) break;
    }
    smbc_getFunctionClosedir(call.ctx)(call.ctx, dir);
    call_close(&call);
    succeed(env, listener, "onListFolderSuccess");
    pthread_mutex_unlock(&smb_lock);
}

/* Downloads: whole file, a range, or the first maxSize bytes (peek) */

enum download_kind { DOWNLOAD_ALL, DOWNLOAD_RANGE, DOWNLOAD_PEEK };

static void download_common(JNIEnv *env, jstring url, jstring domain, jstring username, jstring password,
                            jobject listener, enum download_kind kind, jlong offset, jlong length) {
    struct smb_call call;
    pthread_mutex_lock(&smb_lock);
    int err = call_open(env, &call, url, domain, username, password);
    if (err) {
        fail_errno(env, listener, "onDownloadFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    errno = 0;
    SMBCFILE *file = smbc_getFunctionOpen(call.ctx)(call.ctx, call.url, O_RDONLY, 0);
    if (file == NULL) {
        err = ERRNO_OR(EIO);
        call_close(&call);
        fail_errno(env, listener, "onDownloadFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    if (kind == DOWNLOAD_RANGE && offset > 0 &&
        smbc_getFunctionLseek(call.ctx)(call.ctx, file, (off_t) offset, SEEK_SET) < 0) {
        err = ERRNO_OR(EIO);
        smbc_getFunctionClose(call.ctx)(call.ctx, file);
        call_close(&call);
        fail_errno(env, listener, "onDownloadFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    jlong limit = kind == DOWNLOAD_ALL ? -1 : length;
    jmethodID on_download = method(env, listener, "onDownload", "([B)V");
    jmethodID on_progress = method(env, listener, "onProgress", "(J)I");
    char *buf = malloc(CHUNK_SIZE);
    jlong total = 0;
    const char *failure = NULL;
    err = 0;
    while (buf != NULL && (limit < 0 || total < limit)) {
        size_t want = CHUNK_SIZE;
        if (limit >= 0 && (jlong) want > limit - total) want = (size_t) (limit - total);
        errno = 0;
        ssize_t n = smbc_getFunctionRead(call.ctx)(call.ctx, file, buf, want);
        if (n < 0) { err = ERRNO_OR(EIO); break; }
        if (n == 0) break;
        total += n;
        jbyteArray chunk = (*env)->NewByteArray(env, (jsize) n);
        (*env)->SetByteArrayRegion(env, chunk, 0, (jsize) n, (const jbyte *) buf);
        (*env)->CallVoidMethod(env, listener, on_download, chunk);
        (*env)->DeleteLocalRef(env, chunk);
        if (callback_threw(env)) { err = EIO; failure = "The downloaded data could not be written"; break; }
        /* the peek listener counts the bytes of each read, the others the bytes so far */
        jint cancel = (*env)->CallIntMethod(env, listener, on_progress, kind == DOWNLOAD_PEEK ? (jlong) n : total);
        if (callback_threw(env)) cancel = 1;
        if (cancel != 0) { err = ECANCELED; failure = "Canceled"; break; }
    }
    if (buf == NULL) err = ENOMEM;
    free(buf);
    smbc_getFunctionClose(call.ctx)(call.ctx, file);
    call_close(&call);
    if (err) {
        fail(env, listener, "onDownloadFailure", err, failure ? failure : strerror(err));
    } else if (kind == DOWNLOAD_PEEK) {
        jmethodID ok = method(env, listener, "onDownloadSuccess", "(J)V");
        if (ok != NULL) (*env)->CallVoidMethod(env, listener, ok, total);
    } else {
        succeed(env, listener, "onDownloadSuccess");
    }
    pthread_mutex_unlock(&smb_lock);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_download(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    download_common(env, url, domain, username, password, listener, DOWNLOAD_ALL, 0, -1);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_downloadRange(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener, jlong offset, jlong length) {
    (void) self;
    download_common(env, url, domain, username, password, listener, DOWNLOAD_RANGE, offset, length);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_downloadPeek(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jlong maxSize, jobject listener) {
    (void) self;
    download_common(env, url, domain, username, password, listener, DOWNLOAD_PEEK, 0, maxSize);
}

/* Uploads: the data comes from the listener's onReadInputStream until it returns an empty array;
 * null (cancel) ends the file as well, and the listener cleans up. */

static void upload_common(JNIEnv *env, jstring url, jstring domain, jstring username, jstring password,
                          jobject listener, jobject loglistener) {
    struct smb_call call;
    pthread_mutex_lock(&smb_lock);
    int err = call_open(env, &call, url, domain, username, password);
    if (err) {
        fail_errno(env, listener, "onUploadFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    log_msg(env, loglistener, "Uploading to %s", call.url);
    errno = 0;
    SMBCFILE *file = smbc_getFunctionCreat(call.ctx)(call.ctx, call.url, 0644);
    if (file == NULL) {
        err = ERRNO_OR(EIO);
        log_msg(env, loglistener, "Cannot create the file: %s", strerror(err));
        call_close(&call);
        fail_errno(env, listener, "onUploadFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return;
    }
    jmethodID on_read = method(env, listener, "onReadInputStream", "(JI)[B");
    jmethodID on_progress = method(env, listener, "onProgress", "(J)V");
    jlong written = 0;
    const char *failure = NULL;
    err = 0;
    for (;;) {
        jbyteArray data = (*env)->CallObjectMethod(env, listener, on_read, written, (jint) CHUNK_SIZE);
        if (callback_threw(env)) { err = EIO; failure = "The data to upload could not be read"; break; }
        if (data == NULL) break;
        jsize n = (*env)->GetArrayLength(env, data);
        if (n == 0) { (*env)->DeleteLocalRef(env, data); break; }
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        jsize done = 0;
        while (done < n) {
            errno = 0;
            ssize_t w = smbc_getFunctionWrite(call.ctx)(call.ctx, file, bytes + done, (size_t) (n - done));
            if (w <= 0) { err = ERRNO_OR(EIO); break; }
            done += (jsize) w;
        }
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        (*env)->DeleteLocalRef(env, data);
        if (err) break;
        written += n;
        (*env)->CallVoidMethod(env, listener, on_progress, written);
        if (callback_threw(env)) { err = EIO; failure = "Upload progress failed"; break; }
    }
    if (smbc_getFunctionClose(call.ctx)(call.ctx, file) < 0 && !err) err = ERRNO_OR(EIO);
    call_close(&call);
    if (err) {
        log_msg(env, loglistener, "Upload failed: %s", failure ? failure : strerror(err));
        fail(env, listener, "onUploadFailure", err, failure ? failure : strerror(err));
    } else {
        succeed(env, listener, "onUploadSuccess");
    }
    pthread_mutex_unlock(&smb_lock);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_upload(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener, jobject loglistener) {
    (void) self;
    upload_common(env, url, domain, username, password, listener, loglistener);
}

/* libsmbclient sizes its own SMB writes; the data is asked for in fixed blocks either way */
JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_uploadWithFixedBlockSize(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener, jobject loglistener) {
    (void) self;
    upload_common(env, url, domain, username, password, listener, loglistener);
}

/* Commands that report through an SMBCommandListener */

static int command_start(JNIEnv *env, struct smb_call *call, jstring url, jstring domain, jstring username,
                         jstring password, jobject listener) {
    pthread_mutex_lock(&smb_lock);
    int err = call_open(env, call, url, domain, username, password);
    if (err) {
        fail_errno(env, listener, "onCommandFailure", err);
        pthread_mutex_unlock(&smb_lock);
        return 0;
    }
    errno = 0;
    return 1;
}

static void command_end(JNIEnv *env, struct smb_call *call, int result, jobject listener) {
    int err = result < 0 ? ERRNO_OR(EIO) : 0;
    call_close(call);
    if (err) fail_errno(env, listener, "onCommandFailure", err);
    else succeed(env, listener, "onCommandSuccess");
    pthread_mutex_unlock(&smb_lock);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_mkdir(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    struct smb_call call;
    if (!command_start(env, &call, url, domain, username, password, listener)) return;
    command_end(env, &call, smbc_getFunctionMkdir(call.ctx)(call.ctx, call.url, 0755), listener);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_rmdir(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    struct smb_call call;
    if (!command_start(env, &call, url, domain, username, password, listener)) return;
    command_end(env, &call, smbc_getFunctionRmdir(call.ctx)(call.ctx, call.url), listener);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_unlink(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    struct smb_call call;
    if (!command_start(env, &call, url, domain, username, password, listener)) return;
    command_end(env, &call, smbc_getFunctionUnlink(call.ctx)(call.ctx, call.url), listener);
}

/* url names the share; oldPath and newPath are paths inside it */
static void rename_common(JNIEnv *env, jstring url, jstring domain, jstring username, jstring password,
                          jstring jold, jstring jnew, jobject listener, int force) {
    struct smb_call call;
    if (!command_start(env, &call, url, domain, username, password, listener)) return;
    char oldp[2048], newp[2048], oldu[6200], newu[6200];
    copy_jstring(env, jold, oldp, sizeof(oldp));
    copy_jstring(env, jnew, newp, sizeof(newp));
    size_t len = strlen(call.url);
    while (len > 0 && call.url[len - 1] == '/') call.url[--len] = 0;
    snprintf(oldu, sizeof(oldu), "%s/%s", call.url, oldp[0] == '/' ? oldp + 1 : oldp);
    snprintf(newu, sizeof(newu), "%s/%s", call.url, newp[0] == '/' ? newp + 1 : newp);
    if (force) {
        smbc_getFunctionUnlink(call.ctx)(call.ctx, newu);
        errno = 0;
    }
    command_end(env, &call, smbc_getFunctionRename(call.ctx)(call.ctx, oldu, call.ctx, newu), listener);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_rename(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jstring oldPath, jstring newPath, jobject listener) {
    (void) self;
    rename_common(env, url, domain, username, password, oldPath, newPath, listener, 0);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_renameForce(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jstring oldPath, jstring newPath, jobject listener) {
    (void) self;
    rename_common(env, url, domain, username, password, oldPath, newPath, listener, 1);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_truncate(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jlong toLength, jobject listener) {
    (void) self;
    struct smb_call call;
    if (!command_start(env, &call, url, domain, username, password, listener)) return;
    int result = -1;
    SMBCFILE *file = smbc_getFunctionOpen(call.ctx)(call.ctx, call.url, O_WRONLY, 0);
    if (file != NULL) {
        result = smbc_getFunctionFtruncate(call.ctx)(call.ctx, file, (off_t) toLength);
        int saved = errno;
        smbc_getFunctionClose(call.ctx)(call.ctx, file);
        errno = saved;
    }
    command_end(env, &call, result, listener);
}

/* creationDate in seconds since 1970; set as the file's DOS create time */
JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_changeCreationDate(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jlong creationDate, jobject listener) {
    (void) self;
    struct smb_call call;
    if (!command_start(env, &call, url, domain, username, password, listener)) return;
    char value[32];
    snprintf(value, sizeof(value), "%lld", (long long) creationDate);
    /* the CREATE_TIME attribute exists under the full time names */
    smbc_setOptionFullTimeNames(call.ctx, 1);
    command_end(env, &call, smbc_getFunctionSetxattr(call.ctx)(call.ctx, call.url, "system.dos_attr.CREATE_TIME",
                                                                value, strlen(value), 0), listener);
}

/* stat */

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_stat(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    struct smb_call call;
    pthread_mutex_lock(&smb_lock);
    int err = call_open(env, &call, url, domain, username, password);
    struct stat st;
    if (!err) {
        errno = 0;
        if (smbc_getFunctionStat(call.ctx)(call.ctx, call.url, &st) < 0) err = ERRNO_OR(EIO);
        call_close(&call);
    }
    if (err) {
        fail_errno(env, listener, "onStatFailure", err);
    } else {
        jmethodID m = method(env, listener, "onStatSuccess", "(IIJJJJJJJJJJ)V");
        jint type = S_ISDIR(st.st_mode) ? 1 : S_ISLNK(st.st_mode) ? 2 : 0;
        (*env)->CallVoidMethod(env, listener, m, type, (jint) st.st_nlink, (jlong) st.st_ino, (jlong) st.st_size,
                               (jlong) st.st_atim.tv_sec, (jlong) st.st_atim.tv_nsec,
                               (jlong) st.st_mtim.tv_sec, (jlong) st.st_mtim.tv_nsec,
                               (jlong) st.st_ctim.tv_sec, (jlong) st.st_ctim.tv_nsec,
                               (jlong) st.st_ctim.tv_sec, (jlong) st.st_ctim.tv_nsec);
    }
    pthread_mutex_unlock(&smb_lock);
}

/* Block sizes: the share's block size (statvfs) as the optimized size, the glue's chunk as the
 * largest read and write */

static int share_block_size(JNIEnv *env, jstring url, jstring domain, jstring username, jstring password,
                            unsigned long *bsize) {
    struct smb_call call;
    int err = call_open(env, &call, url, domain, username, password);
    if (err) return err;
    struct statvfs vfs;
    errno = 0;
    if (smbc_getFunctionStatVFS(call.ctx)(call.ctx, call.url, &vfs) < 0) err = ERRNO_OR(EIO);
    else *bsize = vfs.f_bsize;
    call_close(&call);
    return err;
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_blockSizes(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    unsigned long bsize = 0;
    pthread_mutex_lock(&smb_lock);
    int err = share_block_size(env, url, domain, username, password, &bsize);
    if (err) {
        fail_errno(env, listener, "onBlockSizeFailure", err);
    } else {
        jmethodID m = method(env, listener, "onBlockSizeSuccess", "(JJJJ)V");
        (*env)->CallVoidMethod(env, listener, m, (jlong) CHUNK_SIZE, (jlong) bsize, (jlong) CHUNK_SIZE, (jlong) bsize);
    }
    pthread_mutex_unlock(&smb_lock);
}

JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_optimizedWriteSize(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    unsigned long bsize = 0;
    pthread_mutex_lock(&smb_lock);
    int err = share_block_size(env, url, domain, username, password, &bsize);
    if (err) {
        fail_errno(env, listener, "onWriteSizeFailure", err);
    } else {
        jmethodID m = method(env, listener, "onWriteSizeSuccess", "(J)V");
        (*env)->CallVoidMethod(env, listener, m, (jlong) bsize);
    }
    pthread_mutex_unlock(&smb_lock);
}

/* libsmbclient follows no reparse points and has no readlink */
JNIEXPORT void JNICALL Java_com_elsavo_libsmb2_LibSMB2_readlink(JNIEnv *env, jobject self, jstring url,
        jstring domain, jstring username, jstring password, jobject listener) {
    (void) self;
    (void) url;
    (void) domain;
    (void) username;
    (void) password;
    fail(env, listener, "onReadLinkFailure", ENOSYS, "readlink is not supported by libsmbclient");
}
