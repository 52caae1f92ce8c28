package com.quavimex.common.photo;

import android.content.Context;

/**
 * Picks a photo from the gallery or the camera, optionally cropped, and reports it to the listener.
 */
public interface IPhoto {
    void cameraRoll(Context context, boolean crop, PhotoResultListener listener);

    void takePhoto(Context context, boolean crop, PhotoResultListener listener);
}
