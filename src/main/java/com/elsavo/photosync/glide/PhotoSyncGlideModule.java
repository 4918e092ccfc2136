package com.elsavo.photosync.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp and GlideRequest from
 * it. It lets Glide load the app's own media types: local media files and remote files are both
 * loaded through their thumbnail streams (see ThumbnailModelLoader).
 */
@GlideModule
public final class PhotoSyncGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(com.elsavo.photosync.media.MediaFile.class, InputStream.class, new com.elsavo.photosync.glide.ThumbnailModelLoader.Factory<>());
        registry.prepend(com.elsavo.photosync.media.RemoteFile.class, InputStream.class, new com.elsavo.photosync.glide.ThumbnailModelLoader.Factory<>());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
