/*
 * dcraw: the JNI half of com.elsavo.raw.RAWHelper, over LibRaw.
 *
 * open() keeps one opened file as shared state (RAWHelper serializes the calls on its class) until
 * cleanup(); getRAWInfo() describes that file as the JSON object that RAWHelper reads (dcraw -i -v's
 * field names). getThumbnail/getThumbnailFile open the file they are given on their own.
 */
#include <jni.h>
#include <libraw/libraw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static libraw_data_t *opened;

static libraw_data_t *open_path(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    libraw_data_t *raw = libraw_init(0);
    int rc = raw ? libraw_open_file(raw, p) : -1;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (rc != LIBRAW_SUCCESS && raw) {
        libraw_close(raw);
        raw = NULL;
    }
    return raw;
}

/* JSON string value: quotes, backslashes and control characters dropped */
static void put_string(char *buf, size_t size, const char *key, const char *value) {
    char clean[256];
    size_t j = 0;
    for (size_t i = 0; value[i] && j < sizeof(clean) - 1; i++) {
        unsigned char c = (unsigned char) value[i];
        if (c >= 0x20 && c != '"' && c != '\\') clean[j++] = (char) c;
    }
    clean[j] = 0;
    size_t n = strlen(buf);
    snprintf(buf + n, size - n, "%s\"%s\":\"%s\"", n > 1 ? "," : "", key, clean);
}

static void put_number(char *buf, size_t size, const char *key, double value) {
    size_t n = strlen(buf);
    snprintf(buf + n, size - n, "%s\"%s\":%.10g", n > 1 ? "," : "", key, value);
}

JNIEXPORT jstring JNICALL Java_com_elsavo_raw_RAWHelper_00024Companion_getRAWInfo(JNIEnv *env, jobject self) {
    char buf[2048] = "{";
    if (!opened) {
        strcat(buf, "\"error\":\"no file opened\"}");
        return (*env)->NewStringUTF(env, buf);
    }
    char camera[160], stamp[32] = "";
    snprintf(camera, sizeof(camera), "%s %s", opened->idata.make, opened->idata.model);
    put_string(buf, sizeof(buf), "Camera", camera);
    time_t ts = opened->other.timestamp;
    if (ts > 0) {
        struct tm tm;
        localtime_r(&ts, &tm);
        strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);
        put_string(buf, sizeof(buf), "Timestamp", stamp);
    }
    put_string(buf, sizeof(buf), "Owner", opened->other.artist);
    put_number(buf, sizeof(buf), "ISO speed", (int) opened->other.iso_speed);
    put_number(buf, sizeof(buf), "Shutter", opened->other.shutter);
    put_number(buf, sizeof(buf), "Aperture", opened->other.aperture);
    put_number(buf, sizeof(buf), "Pixel aspect ratio", opened->sizes.pixel_aspect);
    put_number(buf, sizeof(buf), "Focal length", opened->other.focal_len);
    put_string(buf, sizeof(buf), "Embedded ICC profile", opened->color.profile_length ? "yes" : "no");
    put_number(buf, sizeof(buf), "Number of RAW images", opened->idata.raw_count);
    put_number(buf, sizeof(buf), "RAW width", opened->sizes.raw_width);
    put_number(buf, sizeof(buf), "RAW height", opened->sizes.raw_height);
    put_number(buf, sizeof(buf), "Thumb width", opened->thumbnail.twidth);
    put_number(buf, sizeof(buf), "Thumb height", opened->thumbnail.theight);
    put_number(buf, sizeof(buf), "Orientation", opened->sizes.flip);
    strcat(buf, "}");
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL Java_com_elsavo_raw_RAWHelper_open(JNIEnv *env, jobject self, jstring file) {
    if (opened) libraw_close(opened);
    opened = open_path(env, file);
    return opened ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_elsavo_raw_RAWHelper_cleanup(JNIEnv *env, jobject self) {
    if (opened) libraw_close(opened);
    opened = NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_elsavo_raw_RAWHelper_getThumbnail(JNIEnv *env, jobject self, jstring file) {
    libraw_data_t *raw = open_path(env, file);
    jbyteArray result = NULL;
    if (!raw) return NULL;
    if (libraw_unpack_thumb(raw) == LIBRAW_SUCCESS) {
        int err = 0;
        libraw_processed_image_t *img = libraw_dcraw_make_mem_thumb(raw, &err);
        /* only a JPEG thumbnail is what the caller stores as .jpg */
        if (img && img->type == LIBRAW_IMAGE_JPEG) {
            result = (*env)->NewByteArray(env, (jsize) img->data_size);
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) img->data_size, (const jbyte *) img->data);
        }
        if (img) libraw_dcraw_clear_mem(img);
    }
    libraw_close(raw);
    return result;
}

JNIEXPORT void JNICALL Java_com_elsavo_raw_RAWHelper_getThumbnailFile(JNIEnv *env, jobject self, jstring inFile, jstring outFile) {
    libraw_data_t *raw = open_path(env, inFile);
    if (!raw) return;
    if (libraw_unpack_thumb(raw) == LIBRAW_SUCCESS) {
        const char *out = (*env)->GetStringUTFChars(env, outFile, NULL);
        libraw_dcraw_thumb_writer(raw, out);
        (*env)->ReleaseStringUTFChars(env, outFile, out);
    }
    libraw_close(raw);
}

JNIEXPORT jfloatArray JNICALL Java_com_elsavo_raw_RAWHelper_getCamRgb(JNIEnv *env, jobject self) {
    if (!opened) return NULL;
    jfloatArray result = (*env)->NewFloatArray(env, 12);
    (*env)->SetFloatArrayRegion(env, result, 0, 12, &opened->color.rgb_cam[0][0]);
    return result;
}

/* the opened file developed to 8-bit ARGB pixels, every step-th pixel of every step-th row */
static jintArray pixels(JNIEnv *env, int maxsize) {
    if (!opened) return NULL;
    opened->params.output_bps = 8;
    if (maxsize > 0 && (opened->sizes.width > 2 * maxsize || opened->sizes.height > 2 * maxsize))
        opened->params.half_size = 1;
    if (libraw_unpack(opened) != LIBRAW_SUCCESS || libraw_dcraw_process(opened) != LIBRAW_SUCCESS) return NULL;
    int err = 0;
    libraw_processed_image_t *img = libraw_dcraw_make_mem_image(opened, &err);
    if (!img) return NULL;
    int step = 1;
    while (maxsize > 0 && (img->width / step > maxsize || img->height / step > maxsize)) step++;
    int w = img->width / step, h = img->height / step;
    jint *argb = malloc(sizeof(jint) * (size_t) w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const unsigned char *p = img->data + ((size_t) y * step * img->width + (size_t) x * step) * img->colors;
            unsigned r = p[0], g = img->colors > 1 ? p[1] : r, b = img->colors > 2 ? p[2] : r;
            argb[y * w + x] = (jint) (0xff000000u | r << 16 | g << 8 | b);
        }
    jintArray result = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, result, 0, w * h, argb);
    free(argb);
    libraw_dcraw_clear_mem(img);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_elsavo_raw_RAWHelper_getPixels8(JNIEnv *env, jobject self) {
    return pixels(env, 0);
}

JNIEXPORT jintArray JNICALL Java_com_elsavo_raw_RAWHelper_getPixels8WithMaxSize(JNIEnv *env, jobject self, jint maxsize) {
    return pixels(env, maxsize);
}
