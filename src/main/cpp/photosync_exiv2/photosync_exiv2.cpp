/*
 * photosync_exiv2: the JNI half of com.elsavo.photosync.EXIV2, over libexiv2 (0.27).
 *
 * initFile() opens one image as shared state; the modify*Tag calls set tags in its metadata (the key's
 * family, Exif./Iptc./Xmp., picks the container) and updateFile() writes them back into the file.
 * copyMetadata/copyEXIF return 0 on success and -1 on a failure.
 */
#include <jni.h>
#include <exiv2/exiv2.hpp>
#include <cstdio>
#include <memory>
#include <string>

static std::unique_ptr<Exiv2::Image> current;

static std::string jstr(JNIEnv *env, jstring s) {
    if (!s) return std::string();
    const char *c = env->GetStringUTFChars(s, NULL);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

static std::unique_ptr<Exiv2::Image> openImage(const std::string &path) {
    std::unique_ptr<Exiv2::Image> img(Exiv2::ImageFactory::open(path).release());
    img->readMetadata();
    return img;
}

static jobject newMap(JNIEnv *env) {
    jclass cls = env->FindClass("java/util/HashMap");
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
}

static void put(JNIEnv *env, jobject map, const std::string &key, const std::string &value) {
    static jmethodID putId = env->GetMethodID(env->FindClass("java/util/HashMap"), "put",
                                              "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jstring k = env->NewStringUTF(key.c_str());
    jstring v = env->NewStringUTF(value.c_str());
    env->DeleteLocalRef(env->CallObjectMethod(map, putId, k, v));
    env->DeleteLocalRef(k);
    env->DeleteLocalRef(v);
}

/* sets key in the image opened by initFile to text read as a value of the given type */
static void setTag(JNIEnv *env, jstring jkey, Exiv2::TypeId type, const std::string &text) {
    if (!current) return;
    std::string key = jstr(env, jkey);
    try {
        Exiv2::Value::AutoPtr v = Exiv2::Value::create(type);
        v->read(text);
        if (key.compare(0, 5, "Iptc.") == 0) current->iptcData()[key].setValue(v.get());
        else if (key.compare(0, 4, "Xmp.") == 0) current->xmpData()[key].setValue(v.get());
        else current->exifData()[key].setValue(v.get());
    } catch (std::exception &e) {
        fprintf(stderr, "photosync_exiv2: %s: %s\n", key.c_str(), e.what());
    }
}

static jint copy(JNIEnv *env, jstring source, jstring dest, jint width, jint height, bool removeGPS, jint orientation,
                 bool removeICC, bool allFamilies) {
    try {
        std::unique_ptr<Exiv2::Image> src = openImage(jstr(env, source));
        std::unique_ptr<Exiv2::Image> dst = openImage(jstr(env, dest));
        Exiv2::ExifData exif = src->exifData();
        if (width > 0 && height > 0) {
            exif["Exif.Photo.PixelXDimension"] = uint32_t(width);
            exif["Exif.Photo.PixelYDimension"] = uint32_t(height);
        }
        if (orientation >= 0) exif["Exif.Image.Orientation"] = uint16_t(orientation);
        if (removeGPS) {
            for (Exiv2::ExifData::iterator i = exif.begin(); i != exif.end();)
                i = i->groupName() == "GPSInfo" ? exif.erase(i) : ++i;
        }
        dst->setExifData(exif);
        if (allFamilies) {
            dst->setIptcData(src->iptcData());
            Exiv2::XmpData xmp = src->xmpData();
            if (removeGPS) {
                for (Exiv2::XmpData::iterator i = xmp.begin(); i != xmp.end();)
                    i = i->key().find(".GPS") != std::string::npos ? xmp.erase(i) : ++i;
            }
            dst->setXmpData(xmp);
            if (removeICC) dst->clearIccProfile();
            else if (src->iccProfileDefined()) dst->setIccProfile(*src->iccProfile());
        }
        dst->writeMetadata();
        return 0;
    } catch (std::exception &e) {
        fprintf(stderr, "photosync_exiv2: copy: %s\n", e.what());
        return -1;
    }
}

#define FN(type, name) JNIEXPORT type JNICALL Java_com_elsavo_photosync_EXIV2_##name

extern "C" {

FN(jobject, getEXIF)(JNIEnv *env, jobject, jstring source) {
    try {
        std::unique_ptr<Exiv2::Image> img = openImage(jstr(env, source));
        jobject map = newMap(env);
        for (const Exiv2::Exifdatum &d : img->exifData()) put(env, map, d.key(), d.toString());
        return map;
    } catch (std::exception &e) {
        return NULL;
    }
}

FN(jobject, getMetadata)(JNIEnv *env, jobject, jstring source) {
    try {
        std::unique_ptr<Exiv2::Image> img = openImage(jstr(env, source));
        jobject map = newMap(env);
        for (const Exiv2::Exifdatum &d : img->exifData()) put(env, map, d.key(), d.toString());
        for (const Exiv2::Iptcdatum &d : img->iptcData()) put(env, map, d.key(), d.toString());
        for (const Exiv2::Xmpdatum &d : img->xmpData()) put(env, map, d.key(), d.toString());
        return map;
    } catch (std::exception &e) {
        return NULL;
    }
}

FN(jint, copyEXIF)(JNIEnv *env, jobject, jstring source, jstring dest, jint width, jint height, jint orientation) {
    return copy(env, source, dest, width, height, false, orientation, false, false);
}

FN(jint, copyMetadata)(JNIEnv *env, jobject, jstring source, jstring dest, jint width, jint height, jboolean removeGPS,
                       jint orientation, jboolean removeICCProfile) {
    return copy(env, source, dest, width, height, removeGPS, orientation, removeICCProfile, true);
}

FN(jboolean, initFile)(JNIEnv *env, jobject, jstring source) {
    try {
        current = openImage(jstr(env, source));
        return JNI_TRUE;
    } catch (std::exception &e) {
        current.reset();
        return JNI_FALSE;
    }
}

FN(jboolean, updateFile)(JNIEnv *env, jobject, jstring) {
    if (!current) return JNI_FALSE;
    try {
        current->writeMetadata();
        current.reset();
        return JNI_TRUE;
    } catch (std::exception &e) {
        current.reset();
        return JNI_FALSE;
    }
}

FN(void, modifyUShortTag)(JNIEnv *env, jobject, jstring tag, jint value) {
    setTag(env, tag, Exiv2::unsignedShort, std::to_string(value));
}
FN(void, modifyUByteTag)(JNIEnv *env, jobject, jstring tag, jbyte value) {
    setTag(env, tag, Exiv2::unsignedByte, std::to_string((unsigned char) value));
}
FN(void, modifyULongTag)(JNIEnv *env, jobject, jstring tag, jint value) {
    setTag(env, tag, Exiv2::unsignedLong, std::to_string((uint32_t) value));
}
FN(void, modifyULongLongTag)(JNIEnv *env, jobject, jstring tag, jlong value) {
    setTag(env, tag, Exiv2::unsignedLongLong, std::to_string((unsigned long long) value));
}
FN(void, modifyURationalTag)(JNIEnv *env, jobject, jstring tag, jint v1, jint v2) {
    setTag(env, tag, Exiv2::unsignedRational, std::to_string((uint32_t) v1) + "/" + std::to_string((uint32_t) v2));
}
FN(void, modifyURationalArrayTag)(JNIEnv *env, jobject, jstring tag, jintArray values) {
    jsize n = env->GetArrayLength(values);
    jint *v = env->GetIntArrayElements(values, NULL);
    std::string text;
    for (jsize i = 0; i + 1 < n; i += 2)
        text += (i ? " " : "") + std::to_string((uint32_t) v[i]) + "/" + std::to_string((uint32_t) v[i + 1]);
    env->ReleaseIntArrayElements(values, v, JNI_ABORT);
    setTag(env, tag, Exiv2::unsignedRational, text);
}
FN(void, modifySignedShortTag)(JNIEnv *env, jobject, jstring tag, jint value) {
    setTag(env, tag, Exiv2::signedShort, std::to_string(value));
}
FN(void, modifySignedByteTag)(JNIEnv *env, jobject, jstring tag, jbyte value) {
    setTag(env, tag, Exiv2::signedByte, std::to_string(value));
}
FN(void, modifySignedLongTag)(JNIEnv *env, jobject, jstring tag, jint value) {
    setTag(env, tag, Exiv2::signedLong, std::to_string(value));
}
FN(void, modifySignedLongLongTag)(JNIEnv *env, jobject, jstring tag, jlong value) {
    setTag(env, tag, Exiv2::signedLongLong, std::to_string(value));
}
FN(void, modifySignedRationalTag)(JNIEnv *env, jobject, jstring tag, jint v1, jint v2) {
    setTag(env, tag, Exiv2::signedRational, std::to_string(v1) + "/" + std::to_string(v2));
}
FN(void, modifyBooleanTag)(JNIEnv *env, jobject, jstring tag, jboolean value) {
    setTag(env, tag, Exiv2::xmpText, value ? "True" : "False");
}
FN(void, modifyStringTag)(JNIEnv *env, jobject, jstring tag, jstring value) {
    setTag(env, tag, Exiv2::string, jstr(env, value));
}
FN(void, modifyASCIITag)(JNIEnv *env, jobject, jstring tag, jstring value) {
    setTag(env, tag, Exiv2::asciiString, jstr(env, value));
}
FN(void, modifytiffFloatTag)(JNIEnv *env, jobject, jstring tag, jfloat value) {
    setTag(env, tag, Exiv2::tiffFloat, std::to_string(value));
}
FN(void, modifytiffDoubleTag)(JNIEnv *env, jobject, jstring tag, jdouble value) {
    setTag(env, tag, Exiv2::tiffDouble, std::to_string(value));
}
FN(void, modifytiffIFD8Tag)(JNIEnv *env, jobject, jstring tag, jlong value) {
    setTag(env, tag, Exiv2::tiffIfd8, std::to_string((unsigned long long) value));
}
FN(void, modifytiffIFDTag)(JNIEnv *env, jobject, jstring tag, jint value) {
    setTag(env, tag, Exiv2::tiffIfd, std::to_string((uint32_t) value));
}

}
