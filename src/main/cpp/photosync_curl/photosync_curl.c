/*
 * photosync_curl: the JNI half of com.elsavo.photosync.curl.Curl, over libcurl.
 *
 * A handle (the Long the Kotlin side keeps) points at a struct that holds the curl easy handle, the
 * Java callback objects (global references) and the string lists that libcurl reads until the
 * transfer ends. Options are libcurl's numeric CURLOPT_ codes; their range tells the type
 * (below 10000 long, 10000 string or list, 20000 function, 30000 curl_off_t).
 */
#include <jni.h>
#include <curl/curl.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <stdio.h>

#define MAX_LISTS 16

typedef struct {
    CURL *curl;
    jobject write_cb;    /* Curl.Write for CURLOPT_WRITEFUNCTION */
    jobject header_cb;   /* Curl.Write for CURLOPT_HEADERFUNCTION */
    jobject read_cb;     /* Curl.Read */
    jobject progress_cb; /* Curl.Progress */
    struct curl_slist *lists[MAX_LISTS];
    int nlists;
    char errbuf[CURL_ERROR_SIZE];
} handle_t;

static JavaVM *jvm;

/* code and text of the last failed curl_perform, per thread */
static __thread int last_errno;
static __thread char last_error[CURL_ERROR_SIZE];

static JNIEnv *env_now(void) {
    JNIEnv *env = NULL;
    (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    curl_global_init(CURL_GLOBAL_ALL);
    return JNI_VERSION_1_6;
}

static void set_defaults(handle_t *h) {
    /* no signals in a JVM; errors are read back from errbuf */
    curl_easy_setopt(h->curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(h->curl, CURLOPT_ERRORBUFFER, h->errbuf);
    h->errbuf[0] = 0;
}

static void release(JNIEnv *env, handle_t *h) {
    jobject *refs[] = { &h->write_cb, &h->header_cb, &h->read_cb, &h->progress_cb };
    for (int i = 0; i < 4; i++) {
        if (*refs[i]) {
            (*env)->DeleteGlobalRef(env, *refs[i]);
            *refs[i] = NULL;
        }
    }
    for (int i = 0; i < h->nlists; i++) curl_slist_free_all(h->lists[i]);
    h->nlists = 0;
}

static void keep_list(handle_t *h, struct curl_slist *list) {
    if (h->nlists == MAX_LISTS) {
        curl_slist_free_all(h->lists[0]);
        memmove(h->lists, h->lists + 1, sizeof(h->lists[0]) * (MAX_LISTS - 1));
        h->nlists--;
    }
    h->lists[h->nlists++] = list;
}

/* a Java byte array as a NUL-terminated C string (caller frees) */
static char *bytes_to_cstr(JNIEnv *env, jbyteArray bytes) {
    if (!bytes) return NULL;
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *s = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) s);
    s[n] = 0;
    return s;
}

/* ---- callbacks from libcurl into Java ---- */

static size_t call_write(jobject cb, const char *data, size_t len) {
    JNIEnv *env = env_now();
    if (!env || !cb) return 0;
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
    jclass cls = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, cls, "callback", "([B)I");
    jint r = (*env)->CallIntMethod(env, cb, m, arr);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 0;
    }
    /* anything but the chunk's size makes libcurl abort */
    return (r >= 0 && (size_t) r == len) ? len : 0;
}

static size_t write_fn(char *ptr, size_t size, size_t nmemb, void *userdata) {
    return call_write(((handle_t *) userdata)->write_cb, ptr, size * nmemb);
}

static size_t header_fn(char *ptr, size_t size, size_t nmemb, void *userdata) {
    return call_write(((handle_t *) userdata)->header_cb, ptr, size * nmemb);
}

static size_t read_fn(char *buffer, size_t size, size_t nitems, void *userdata) {
    handle_t *h = userdata;
    JNIEnv *env = env_now();
    if (!env || !h->read_cb) return CURL_READFUNC_ABORT;
    size_t max = size * nitems;
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) max);
    jclass cls = (*env)->GetObjectClass(env, h->read_cb);
    jmethodID m = (*env)->GetMethodID(env, cls, "callback", "([B)I");
    jint n = (*env)->CallIntMethod(env, h->read_cb, m, arr);
    size_t result;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        result = CURL_READFUNC_ABORT;
    } else if (n < 0) {
        /* a read error or a stream already closed: no more data */
        result = 0;
    } else {
        if ((size_t) n > max) n = (jint) max;
        (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) buffer);
        result = (size_t) n;
    }
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static int progress_fn(void *clientp, curl_off_t dltotal, curl_off_t dlnow, curl_off_t ultotal, curl_off_t ulnow) {
    handle_t *h = clientp;
    JNIEnv *env = env_now();
    if (!env || !h->progress_cb) return 0;
    jclass cls = (*env)->GetObjectClass(env, h->progress_cb);
    jmethodID m = (*env)->GetMethodID(env, cls, "callback", "(DDDD)I");
    jint r = (*env)->CallIntMethod(env, h->progress_cb, m, (jdouble) dltotal, (jdouble) dlnow, (jdouble) ultotal, (jdouble) ulnow);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return r;
}

/* ---- the external funs of Curl (static, so the second argument is the class) ---- */

JNIEXPORT jlong JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1init(JNIEnv *env, jclass cls) {
    CURL *curl = curl_easy_init();
    if (!curl) return 0;
    handle_t *h = calloc(1, sizeof(handle_t));
    h->curl = curl;
    set_defaults(h);
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1cleanup(JNIEnv *env, jclass cls, jlong handle) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return;
    curl_easy_cleanup(h->curl);
    release(env, h);
    free(h);
}

JNIEXPORT void JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1reset(JNIEnv *env, jclass cls, jlong handle) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return;
    curl_easy_reset(h->curl);
    release(env, h);
    set_defaults(h);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt__JILjava_lang_String_2(JNIEnv *env, jclass cls, jlong handle, jint option, jstring value) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    if (!value) return curl_easy_setopt(h->curl, option, (char *) NULL);
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    /* libcurl keeps its own copy of string options */
    jint r = curl_easy_setopt(h->curl, option, s);
    (*env)->ReleaseStringUTFChars(env, value, s);
    return r;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt__JI_3B(JNIEnv *env, jclass cls, jlong handle, jint option, jbyteArray value) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    char *s = bytes_to_cstr(env, value);
    jint r = curl_easy_setopt(h->curl, option, s);
    free(s);
    return r;
}

static jint setopt_long(handle_t *h, jint option, jlong value) {
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    if (option >= CURLOPTTYPE_OFF_T) return curl_easy_setopt(h->curl, option, (curl_off_t) value);
    return curl_easy_setopt(h->curl, option, (long) value);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt__JIZ(JNIEnv *env, jclass cls, jlong handle, jint option, jboolean value) {
    return setopt_long((handle_t *) (intptr_t) handle, option, value ? 1 : 0);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt__JIJ(JNIEnv *env, jclass cls, jlong handle, jint option, jlong value) {
    return setopt_long((handle_t *) (intptr_t) handle, option, value);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt__JI_3Ljava_lang_String_2(JNIEnv *env, jclass cls, jlong handle, jint option, jobjectArray values) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    struct curl_slist *list = NULL;
    jsize n = values ? (*env)->GetArrayLength(env, values) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring item = (*env)->GetObjectArrayElement(env, values, i);
        if (!item) continue;
        const char *s = (*env)->GetStringUTFChars(env, item, NULL);
        list = curl_slist_append(list, s);
        (*env)->ReleaseStringUTFChars(env, item, s);
        (*env)->DeleteLocalRef(env, item);
    }
    keep_list(h, list);
    return curl_easy_setopt(h->curl, option, list);
}

static jint set_callback(JNIEnv *env, handle_t *h, jobject *slot, jobject cb) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    return CURLE_OK;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt__JILcom_elsavo_photosync_curl_Curl_00024Write_2(JNIEnv *env, jclass cls, jlong handle, jint option, jobject cb) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    if (option == CURLOPT_HEADERFUNCTION) {
        set_callback(env, h, &h->header_cb, cb);
        curl_easy_setopt(h->curl, CURLOPT_HEADERDATA, h);
        return curl_easy_setopt(h->curl, CURLOPT_HEADERFUNCTION, cb ? header_fn : NULL);
    }
    set_callback(env, h, &h->write_cb, cb);
    curl_easy_setopt(h->curl, CURLOPT_WRITEDATA, h);
    return curl_easy_setopt(h->curl, CURLOPT_WRITEFUNCTION, cb ? write_fn : NULL);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt__JILcom_elsavo_photosync_curl_Curl_00024Read_2(JNIEnv *env, jclass cls, jlong handle, jint option, jobject cb) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    set_callback(env, h, &h->read_cb, cb);
    curl_easy_setopt(h->curl, CURLOPT_READDATA, h);
    return curl_easy_setopt(h->curl, CURLOPT_READFUNCTION, cb ? read_fn : NULL);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt__JILcom_elsavo_photosync_curl_Curl_00024Progress_2(JNIEnv *env, jclass cls, jlong handle, jint option, jobject cb) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    /* CURLOPT_PROGRESSFUNCTION or CURLOPT_XFERINFOFUNCTION: both reach the Java callback as doubles */
    set_callback(env, h, &h->progress_cb, cb);
    curl_easy_setopt(h->curl, CURLOPT_XFERINFODATA, h);
    return curl_easy_setopt(h->curl, CURLOPT_XFERINFOFUNCTION, cb ? progress_fn : NULL);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt_1quote_1single(JNIEnv *env, jclass cls, jlong handle, jint option, jbyteArray command) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    char *s = bytes_to_cstr(env, command);
    struct curl_slist *list = curl_slist_append(NULL, s ? s : "");
    free(s);
    keep_list(h, list);
    return curl_easy_setopt(h->curl, option, list);
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1setopt_1quote_1double(JNIEnv *env, jclass cls, jlong handle, jint option, jbyteArray command1, jbyteArray command2) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return CURLE_BAD_FUNCTION_ARGUMENT;
    char *s1 = bytes_to_cstr(env, command1);
    char *s2 = bytes_to_cstr(env, command2);
    struct curl_slist *list = curl_slist_append(NULL, s1 ? s1 : "");
    list = curl_slist_append(list, s2 ? s2 : "");
    free(s1);
    free(s2);
    keep_list(h, list);
    return curl_easy_setopt(h->curl, option, list);
}

JNIEXPORT jboolean JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1perform(JNIEnv *env, jclass cls, jlong handle) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) {
        last_errno = CURLE_FAILED_INIT;
        snprintf(last_error, sizeof(last_error), "%s", curl_easy_strerror(CURLE_FAILED_INIT));
        return JNI_FALSE;
    }
    h->errbuf[0] = 0;
    CURLcode rc = curl_easy_perform(h->curl);
    if (rc != CURLE_OK) {
        last_errno = rc;
        snprintf(last_error, sizeof(last_error), "%s", h->errbuf[0] ? h->errbuf : curl_easy_strerror(rc));
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1getinfo(JNIEnv *env, jclass cls, jlong handle, jint info) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    char buf[4096] = "";
    if (h) {
        switch (info & CURLINFO_TYPEMASK) {
        case CURLINFO_STRING: {
            char *s = NULL;
            if (curl_easy_getinfo(h->curl, info, &s) == CURLE_OK && s) snprintf(buf, sizeof(buf), "%s", s);
            break;
        }
        case CURLINFO_LONG: {
            long l = 0;
            if (curl_easy_getinfo(h->curl, info, &l) == CURLE_OK) snprintf(buf, sizeof(buf), "%ld", l);
            break;
        }
        case CURLINFO_DOUBLE: {
            double d = 0;
            if (curl_easy_getinfo(h->curl, info, &d) == CURLE_OK) snprintf(buf, sizeof(buf), "%f", d);
            break;
        }
        case CURLINFO_OFF_T: {
            curl_off_t o = 0;
            if (curl_easy_getinfo(h->curl, info, &o) == CURLE_OK) snprintf(buf, sizeof(buf), "%lld", (long long) o);
            break;
        }
        case CURLINFO_SLIST: {
            struct curl_slist *list = NULL;
            if (curl_easy_getinfo(h->curl, info, &list) == CURLE_OK) {
                size_t used = 0;
                for (struct curl_slist *l = list; l && used < sizeof(buf) - 1; l = l->next)
                    used += snprintf(buf + used, sizeof(buf) - used, "%s\n", l->data);
                curl_slist_free_all(list);
            }
            break;
        }
        }
    }
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jlong JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1getinfo_1long(JNIEnv *env, jclass cls, jlong handle, jint info) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return 0;
    if ((info & CURLINFO_TYPEMASK) == CURLINFO_OFF_T) {
        curl_off_t o = 0;
        curl_easy_getinfo(h->curl, info, &o);
        return (jlong) o;
    }
    long l = 0;
    curl_easy_getinfo(h->curl, info, &l);
    return (jlong) l;
}

JNIEXPORT jdouble JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1getinfo_1double(JNIEnv *env, jclass cls, jlong handle, jint info) {
    handle_t *h = (handle_t *) (intptr_t) handle;
    if (!h) return 0;
    double d = 0;
    curl_easy_getinfo(h->curl, info, &d);
    return d;
}

JNIEXPORT jint JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1errno(JNIEnv *env, jclass cls) {
    return last_errno;
}

JNIEXPORT jstring JNICALL Java_com_elsavo_photosync_curl_Curl_curl_1error(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, last_error);
}
