/*
 * Wraps the platform AudioPlaybackCaptureConfiguration.Builder constructor in a static method that
 * takes a media projection and returns the new builder, unconfigured.
 */
package com.ixvevan.app;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

/**
 * Helper that calls {@link AudioPlaybackCaptureConfiguration.Builder#Builder(MediaProjection)}.
 */
public abstract class PlaybackCaptureHelper {
    public static AudioPlaybackCaptureConfiguration.Builder playbackCaptureBuilder(
            final MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }
}
