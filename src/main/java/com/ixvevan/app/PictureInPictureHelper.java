/*
 * Returns a fresh, unconfigured PictureInPictureParams builder from a static method, a new one on
 * each call.
 */
package com.ixvevan.app;

import android.app.PictureInPictureParams;

/**
 * Creates a new {@link android.app.PictureInPictureParams.Builder}.
 */
public abstract class PictureInPictureHelper {
    public static PictureInPictureParams.Builder pictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
