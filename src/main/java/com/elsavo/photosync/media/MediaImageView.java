/*
 * An AppCompat image view that carries a MediaFile alongside the usual image state; setMedia
 * stores the media and then calls the overridable drawImage hook, so subclasses can render
 * whenever the media changes.
 */
package com.elsavo.photosync.media;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MediaImageView extends AppCompatImageView {

    /**
     * Package-private, so classes in this package can read or replace it without going through
     * setMedia and its drawImage call.
     */
    MediaFile media;

    public MediaImageView(Context context) {
        super(context);
    }

    public MediaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MediaFile getMedia() {
        return media;
    }

    public void setMedia(MediaFile media) {
        this.media = media;
        drawImage();
    }

    protected void drawImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 8 makes BitmapFactory decode at one eighth of each dimension, e.g. a
        // 4000x3000 image would come out as 500x375.
        options.inSampleSize = 8;
    }

}
