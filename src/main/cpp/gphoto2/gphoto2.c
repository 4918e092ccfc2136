/*
 * gphoto2: the JNI half of com.elsavo.camerasupport.LibGPhoto2 over Debian's libgphoto2 (ptp2 camlib).
 *
 * The same shared object is also a libgphoto2_port io library for the port path "androidusb:": the build links it as
 * gphoto2-iolibs/androidusb.so next to this library, and connectCamera points IOLIBS there before loading the port
 * list. Its read/write/check_int hand the bytes to LibGPhoto2's usbReceiveData/usbSendData/usbCheckInterrupt (the
 * Android UsbDeviceConnection's bulk and interrupt endpoints). The dynamic loader maps the linked file onto this
 * already loaded library, so both halves share the JavaVM and the LibGPhoto2 instance below.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <gphoto2/gphoto2.h>
#include <gphoto2/gphoto2-port.h>
#include <gphoto2/gphoto2-port-info-list.h>

/* libgphoto2_port's io library interface (gphoto2-port-library.h, not installed by libgphoto2-dev) */
typedef struct {
    int (*init)(GPPort *);
    int (*exit)(GPPort *);
    int (*open)(GPPort *);
    int (*close)(GPPort *);
    int (*read)(GPPort *, char *, int);
    int (*check_int)(GPPort *, char *, int, int);
    int (*write)(GPPort *, const char *, int);
    int (*update)(GPPort *);
    int (*get_pin)(GPPort *, GPPin, GPLevel *);
    int (*set_pin)(GPPort *, GPPin, GPLevel);
    int (*send_break)(GPPort *, int);
    int (*flush)(GPPort *, int);
    int (*find_device)(GPPort *, int, int);
    int (*find_device_by_class)(GPPort *, int, int, int);
    int (*clear_halt)(GPPort *, int);
    int (*msg_write)(GPPort *, int, int, int, char *, int);
    int (*msg_read)(GPPort *, int, int, int, char *, int);
    int (*msg_interface_write)(GPPort *, int, int, int, char *, int);
    int (*msg_interface_read)(GPPort *, int, int, int, char *, int);
    int (*msg_class_write)(GPPort *, int, int, int, char *, int);
    int (*msg_class_read)(GPPort *, int, int, int, char *, int);
    int (*seek)(GPPort *, int, int);
    int (*send_scsi_cmd)(GPPort *, int, char *, int, char *, int, char *, int);
    int (*reset)(GPPort *);
} PortOperations;

static JavaVM *vm;
static jobject usb;            /* the LibGPhoto2 instance that connected (its USB methods) */
static Camera *camera;
static GPContext *context;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int shooting;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) { vm = jvm; return JNI_VERSION_1_6; }

static JNIEnv *env_here(void) {
    JNIEnv *env = NULL;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    return env;
}

static int usb_call(const char *name, const char *sig, jobject buffer, jint size, jlong timeout) {
    JNIEnv *env = env_here();
    if (!usb) return GP_ERROR_IO;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, usb), name, sig);
    jint n = timeout >= 0 ? (*env)->CallIntMethod(env, usb, m, buffer, size, timeout)
                          : (*env)->CallIntMethod(env, usb, m, buffer, size);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); return GP_ERROR_IO; }
    return n;
}

/* ---- the io library ---- */

static int port_ok(GPPort *port) { return GP_OK; }
static int port_find(GPPort *port, int a, int b) { return GP_OK; }
static int port_find_class(GPPort *port, int a, int b, int c) { return GP_OK; }
static int port_clear_halt(GPPort *port, int ep) { return GP_OK; }

static int port_update(GPPort *port) {
    memcpy(&port->settings, &port->settings_pending, sizeof(port->settings));
    return GP_OK;
}

static int port_read(GPPort *port, char *bytes, int size) {
    JNIEnv *env = env_here();
    jbyteArray buffer = (*env)->NewByteArray(env, size);
    int n = usb_call("usbReceiveData", "([BI)I", buffer, size, -1);
    if (n > 0) (*env)->GetByteArrayRegion(env, buffer, 0, n > size ? size : n, (jbyte *)bytes);
    (*env)->DeleteLocalRef(env, buffer);
    return n < 0 ? GP_ERROR_IO_READ : n;
}

static int port_write(GPPort *port, const char *bytes, int size) {
    JNIEnv *env = env_here();
    jbyteArray buffer = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, buffer, 0, size, (const jbyte *)bytes);
    int n = usb_call("usbSendData", "([BI)I", buffer, size, -1);
    (*env)->DeleteLocalRef(env, buffer);
    return n < 0 ? GP_ERROR_IO_WRITE : n;
}

static int port_check_int(GPPort *port, char *bytes, int size, int timeout) {
    JNIEnv *env = env_here();
    jobject buffer = (*env)->NewDirectByteBuffer(env, bytes, size);
    int n = usb_call("usbCheckInterrupt", "(Ljava/nio/ByteBuffer;IJ)I", buffer, size, timeout);
    (*env)->DeleteLocalRef(env, buffer);
    return n == GP_ERROR_TIMEOUT ? GP_ERROR_TIMEOUT : n < 0 ? GP_ERROR_IO_READ : n;
}

JNIEXPORT GPPortType gp_port_library_type(void) { return GP_PORT_USB; }

JNIEXPORT int gp_port_library_list(GPPortInfoList *list) {
    GPPortInfo info;
    gp_port_info_new(&info);
    gp_port_info_set_type(info, GP_PORT_USB);
    gp_port_info_set_name(info, "Android USB");
    gp_port_info_set_path(info, "androidusb:");
    return gp_port_info_list_append(list, info) < 0 ? GP_ERROR : GP_OK;
}

JNIEXPORT PortOperations *gp_port_library_operations(void) {
    PortOperations *ops = calloc(1, sizeof(PortOperations));
    ops->open = port_ok;
    ops->close = port_ok;
    ops->read = port_read;
    ops->write = port_write;
    ops->check_int = port_check_int;
    ops->update = port_update;
    ops->find_device = port_find;
    ops->find_device_by_class = port_find_class;
    ops->clear_halt = port_clear_halt;
    return ops;
}

/* ---- LibGPhoto2's external funs ---- */

static void call_void(JNIEnv *env, jobject listener, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), name, sig);
    (*env)->CallVoidMethodV(env, listener, m, args);
    va_end(args);
}

static void file_names(JNIEnv *env, jobject cameraFile, char *folder, char *name) {
    jclass c = (*env)->GetObjectClass(env, cameraFile);
    jstring path = (*env)->CallObjectMethod(env, cameraFile, (*env)->GetMethodID(env, c, "getPath", "()Ljava/lang/String;"));
    jstring file = (*env)->CallObjectMethod(env, cameraFile, (*env)->GetMethodID(env, c, "getName", "()Ljava/lang/String;"));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL), *f = (*env)->GetStringUTFChars(env, file, NULL);
    snprintf(folder, PATH_MAX, "%s", p);
    snprintf(name, PATH_MAX, "%s", f);
    (*env)->ReleaseStringUTFChars(env, path, p);
    (*env)->ReleaseStringUTFChars(env, file, f);
}

static jobject camera_file(JNIEnv *env, const char *folder, const char *name) {
    CameraFileInfo info;
    memset(&info, 0, sizeof(info));
    gp_camera_file_get_info(camera, folder, name, &info, context);
    jclass c = (*env)->FindClass(env, "com/elsavo/camerasupport/CameraFile");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;JJJZ)V");
    jlong time = (info.file.fields & GP_FILE_INFO_MTIME) ? (jlong)info.file.mtime : 0;
    jboolean protect = (info.file.fields & GP_FILE_INFO_PERMISSIONS) && !(info.file.permissions & GP_FILE_PERM_DELETE);
    jstring path = (*env)->NewStringUTF(env, folder), file = (*env)->NewStringUTF(env, name);
    jobject cameraFile = (*env)->NewObject(env, c, init, path, file,
        (jlong)((info.file.fields & GP_FILE_INFO_SIZE) ? info.file.size : 0), time, time, protect);
    (*env)->DeleteLocalRef(env, path);
    (*env)->DeleteLocalRef(env, file);
    (*env)->DeleteLocalRef(env, c);
    return cameraFile;
}

JNIEXPORT void JNICALL Java_com_elsavo_camerasupport_LibGPhoto2_connectCamera(JNIEnv *env, jobject self, jstring ip,
        jint mode, jobject listener) {
    const char *path = (*env)->GetStringUTFChars(env, ip, NULL);
    int ret;
    pthread_mutex_lock(&lock);
    /* the io libraries: this library as androidusb.so (and Debian's ptpip.so) in gphoto2-iolibs next to it */
    Dl_info self_info;
    if (dladdr((void *)gp_port_library_type, &self_info) && self_info.dli_fname) {
        char dir[PATH_MAX];
        snprintf(dir, sizeof(dir), "%s", self_info.dli_fname);
        char *slash = strrchr(dir, '/');
        if (slash) { snprintf(slash, sizeof(dir) - (slash - dir), "/gphoto2-iolibs"); setenv("IOLIBS", dir, 0); }
    }
    if (camera) { gp_camera_exit(camera, context); gp_camera_unref(camera); camera = NULL; }
    if (usb) (*env)->DeleteGlobalRef(env, usb);
    usb = (*env)->NewGlobalRef(env, self);
    if (!context) context = gp_context_new();

    CameraAbilitiesList *abilities;
    CameraAbilities a;
    GPPortInfoList *ports;
    GPPortInfo port;
    gp_camera_new(&camera);
    gp_abilities_list_new(&abilities);
    ret = gp_abilities_list_load(abilities, context);
    if (ret >= 0) ret = gp_abilities_list_lookup_model(abilities, strncmp(path, "ptpip:", 6) ? "USB PTP Class Camera" : "PTP/IP Camera");
    if (ret >= 0) ret = gp_abilities_list_get_abilities(abilities, ret, &a);
    if (ret >= 0) ret = gp_camera_set_abilities(camera, a);
    gp_abilities_list_free(abilities);
    gp_port_info_list_new(&ports);
    if (ret >= 0) ret = gp_port_info_list_load(ports);
    if (ret >= 0) ret = gp_port_info_list_lookup_path(ports, path);
    if (ret >= 0) ret = gp_port_info_list_get_info(ports, ret, &port);
    if (ret >= 0) ret = gp_camera_set_port_info(camera, port);
    gp_port_info_list_free(ports);
    if (ret >= 0) ret = gp_camera_init(camera, context);
    if (ret < 0) { gp_camera_unref(camera); camera = NULL; }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, ip, path);
    if (ret < 0) call_void(env, listener, "onConnectError", "(I)V", ret);
    else call_void(env, listener, "onConnectSuccess", "()V");
}

static int list_folder(JNIEnv *env, const char *folder, jobject list, jmethodID add) {
    CameraList *names;
    const char *name;
    char child[PATH_MAX];
    int ret, i;
    gp_list_new(&names);
    ret = gp_camera_folder_list_files(camera, folder, names, context);
    for (i = 0; ret >= 0 && i < gp_list_count(names); i++) {
        gp_list_get_name(names, i, &name);
        jobject file = camera_file(env, folder, name);
        (*env)->CallBooleanMethod(env, list, add, file);
        (*env)->DeleteLocalRef(env, file);
    }
    gp_list_reset(names);
    if (ret >= 0) ret = gp_camera_folder_list_folders(camera, folder, names, context);
    for (i = 0; ret >= 0 && i < gp_list_count(names); i++) {
        gp_list_get_name(names, i, &name);
        snprintf(child, sizeof(child), "%s%s%s", folder, strcmp(folder, "/") ? "/" : "", name);
        ret = list_folder(env, child, list, add);
    }
    gp_list_free(names);
    return ret;
}

/* every file in the folder [path] and its subfolders ("/" or "" for the whole camera) */
JNIEXPORT void JNICALL Java_com_elsavo_camerasupport_LibGPhoto2_listAllFiles(JNIEnv *env, jobject self, jstring path,
        jobject listener) {
    jclass c = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char folder[PATH_MAX];
    snprintf(folder, sizeof(folder), "%s", *p ? p : "/");
    size_t len = strlen(folder);
    if (len > 1 && folder[len - 1] == '/') folder[len - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&lock);
    int ret = camera ? list_folder(env, folder, list, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z")) : GP_ERROR_BAD_PARAMETERS;
    pthread_mutex_unlock(&lock);
    if (ret < 0) call_void(env, listener, "onListError", "(I)V", ret);
    else call_void(env, listener, "onListSuccess", "(Ljava/util/ArrayList;)V", list);
}

JNIEXPORT jint JNICALL Java_com_elsavo_camerasupport_LibGPhoto2_disconnectCamera(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    shooting = 0;
    if (camera) { gp_camera_exit(camera, context); gp_camera_unref(camera); camera = NULL; }
    if (usb) { (*env)->DeleteGlobalRef(env, usb); usb = NULL; }
    pthread_mutex_unlock(&lock);
    return GP_OK;
}

typedef struct { JNIEnv *env; jobject listener; } Cancel;

static GPContextFeedback cancelled(GPContext *ctx, void *data) {
    Cancel *c = data;
    jmethodID m = (*c->env)->GetMethodID(c->env, (*c->env)->GetObjectClass(c->env, c->listener), "onDownloadCancelled", "()I");
    return (*c->env)->CallIntMethod(c->env, c->listener, m) ? GP_CONTEXT_FEEDBACK_CANCEL : GP_CONTEXT_FEEDBACK_OK;
}

/* the file into [target] (its whole data), progress once at the end; a cancel through the listener stops the read */
static int download(JNIEnv *env, const char *folder, const char *name, const char *target, jobject listener) {
    int fd = open(target, O_WRONLY | O_CREAT | O_TRUNC, 0644), ret;
    CameraFile *file;
    if (fd < 0) return GP_ERROR_FILE_EXISTS;
    gp_file_new_from_fd(&file, fd);
    Cancel c = { env, listener };
    gp_context_set_cancel_func(context, cancelled, &c);
    ret = gp_camera_file_get(camera, folder, name, GP_FILE_TYPE_NORMAL, file, context);
    gp_context_set_cancel_func(context, NULL, NULL);
    jlong size = lseek(fd, 0, SEEK_END);
    gp_file_free(file); /* closes fd */
    if (ret >= 0) call_void(env, listener, "onDownloadProgress", "(JJ)V", size, size);
    else unlink(target);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_elsavo_camerasupport_LibGPhoto2_downloadCameraFile(JNIEnv *env, jobject self,
        jobject cameraFile, jstring targetPath, jobject listener) {
    char folder[PATH_MAX], name[PATH_MAX];
    file_names(env, cameraFile, folder, name);
    const char *target = (*env)->GetStringUTFChars(env, targetPath, NULL);
    pthread_mutex_lock(&lock);
    int ret = camera ? download(env, folder, name, target, listener) : GP_ERROR_BAD_PARAMETERS;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, targetPath, target);
    if (ret < 0) call_void(env, listener, "onDownloadError", "(I)V", ret);
    else call_void(env, listener, "onDownloadSuccess", "()V");
    return ret;
}

JNIEXPORT void JNICALL Java_com_elsavo_camerasupport_LibGPhoto2_deleteCameraFile(JNIEnv *env, jobject self,
        jobject cameraFile, jobject listener) {
    char folder[PATH_MAX], name[PATH_MAX];
    file_names(env, cameraFile, folder, name);
    pthread_mutex_lock(&lock);
    int ret = camera ? gp_camera_file_delete(camera, folder, name, context) : GP_ERROR_BAD_PARAMETERS;
    pthread_mutex_unlock(&lock);
    if (ret < 0) call_void(env, listener, "onDeleteError", "(I)V", ret);
    else call_void(env, listener, "onDeleteSuccess", "()V");
}

/* the camera's preview (thumbnail) of the file */
static int preview(JNIEnv *env, const char *folder, const char *name, jobject listener) {
    CameraFile *file;
    const char *data;
    unsigned long size;
    gp_file_new(&file);
    int ret = gp_camera_file_get(camera, folder, name, GP_FILE_TYPE_PREVIEW, file, context);
    if (ret >= 0) ret = gp_file_get_data_and_size(file, &data, &size);
    if (ret >= 0) {
        jbyteArray bytes = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *)data);
        call_void(env, listener, "onPreviewSuccess", "([B)V", bytes);
        (*env)->DeleteLocalRef(env, bytes);
    }
    gp_file_free(file);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_elsavo_camerasupport_LibGPhoto2_getCameraPreview(JNIEnv *env, jobject self,
        jobject cameraFile, jobject listener) {
    char folder[PATH_MAX], name[PATH_MAX];
    file_names(env, cameraFile, folder, name);
    pthread_mutex_lock(&lock);
    int ret = camera ? preview(env, folder, name, listener) : GP_ERROR_BAD_PARAMETERS;
    pthread_mutex_unlock(&lock);
    if (ret < 0) call_void(env, listener, "onPreviewError", "(I)V", ret);
    return ret;
}

/*
 * Remote shooting: waits for the camera's new-file events until cameraStopRemoteShooting; each new file is announced,
 * its preview handed over, and the file downloaded into the folder [targetPath].
 */
JNIEXPORT void JNICALL Java_com_elsavo_camerasupport_LibGPhoto2_cameraStartRemoteShooting(JNIEnv *env, jobject self,
        jstring targetPath, jobject listener) {
    const char *dir = (*env)->GetStringUTFChars(env, targetPath, NULL);
    shooting = 1;
    while (shooting) {
        CameraEventType type;
        void *data = NULL;
        char target[PATH_MAX];
        pthread_mutex_lock(&lock);
        int ret = camera ? gp_camera_wait_for_event(camera, 1000, &type, &data, context) : GP_ERROR_BAD_PARAMETERS;
        if (ret >= 0 && type == GP_EVENT_FILE_ADDED) {
            CameraFilePath *added = data;
            jobject file = camera_file(env, added->folder, added->name);
            call_void(env, listener, "onRemoteShootingIncoming", "(Lcom/elsavo/camerasupport/CameraFile;)V", file);
            (*env)->DeleteLocalRef(env, file);
            if (preview(env, added->folder, added->name, listener) < 0)
                call_void(env, listener, "onPreviewError", "(I)V", GP_ERROR);
            snprintf(target, sizeof(target), "%s/%s", dir, added->name);
            ret = download(env, added->folder, added->name, target, listener);
            if (ret < 0) call_void(env, listener, "onDownloadError", "(I)V", ret);
            else call_void(env, listener, "onDownloadSuccess", "()V");
            ret = GP_OK;
        }
        pthread_mutex_unlock(&lock);
        free(data);
        if (ret < 0 && ret != GP_ERROR_TIMEOUT) {
            call_void(env, listener, "onRemoteShootingError", "(I)V", ret);
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, targetPath, dir);
}

JNIEXPORT void JNICALL Java_com_elsavo_camerasupport_LibGPhoto2_cameraStopRemoteShooting(JNIEnv *env, jobject self) {
    shooting = 0;
}
