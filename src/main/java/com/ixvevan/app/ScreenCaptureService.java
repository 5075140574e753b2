/*
 * The MediaProjection foreground service behind screen sharing. begin starts it with the user's
 * consent; it mirrors the screen into an ImageReader, scales each frame to maxEdge, JPEG-encodes
 * it and hands it to the listener at most fps times a second. setMicrophone and setSound add the
 * microphone or the played-back sound (PlaybackCaptureHelper) as base64 PCM chunks.
 */
package com.ixvevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScreenCaptureService extends Service {
    interface FrameListener {
        void onFrame(String base64Jpeg, int width, int height);

        void onAudio(String base64);

        void onStopped();
    }

    private static final String CHANNEL = "ixvevan_screen";
    private static volatile FrameListener listener;
    private static volatile ScreenCaptureService instance;
    private static volatile boolean soundWanted;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private AudioRecord mic;
    private AudioRecord sound;
    private int fps = 12;
    private int quality = 68;
    private long lastFrame;

    static void setListener(FrameListener l) {
        listener = l;
    }

    static boolean isRunning() {
        return instance != null;
    }

    static void begin(Context context, int resultCode, Intent data, int maxEdge, int fps,
            int quality) {
        Intent start = new Intent(context, ScreenCaptureService.class)
            .putExtra("resultCode", resultCode).putExtra("data", data)
            .putExtra("maxEdge", maxEdge).putExtra("fps", fps).putExtra("quality", quality);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(start);
        else context.startService(start);
    }

    static void end(Context context) {
        context.stopService(new Intent(context, ScreenCaptureService.class));
    }

    /** Turns the microphone stream on or off; true when done. */
    static boolean setMicrophone(boolean on) {
        ScreenCaptureService s = instance;
        if (s == null) return false;
        try {
            if (on && s.mic == null) {
                s.mic = s.record(new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 16000));
            } else if (!on && s.mic != null) {
                s.mic.stop();
                s.mic.release();
                s.mic = null;
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Turns the played-back sound on or off; "" when done, otherwise the reason. */
    static String setSound(boolean on) {
        soundWanted = on;
        ScreenCaptureService s = instance;
        if (s == null || s.projection == null) return "not-running";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unsupported";
        try {
            if (on && s.sound == null) {
                s.sound = s.record(new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(16000)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setAudioPlaybackCaptureConfig(
                        PlaybackCaptureHelper.playbackCaptureBuilder(s.projection)
                            .addMatchingUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(android.media.AudioAttributes.USAGE_GAME).build())
                    .build());
            } else if (!on && s.sound != null) {
                s.sound.stop();
                s.sound.release();
                s.sound = null;
            }
            return "";
        } catch (SecurityException e) {
            return "permission";
        } catch (RuntimeException e) {
            return "failed";
        }
    }

    private AudioRecord record(AudioRecord r) {
        r.startRecording();
        new Thread(() -> {
            byte[] buf = new byte[3200];
            while (r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                int n = r.read(buf, 0, buf.length);
                FrameListener l = listener;
                if (n > 0 && l != null) l.onAudio(Base64.encodeToString(buf, 0, n, Base64.NO_WRAP));
                if (n <= 0) break;
            }
        }).start();
        return r;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m != null) {
            m.createNotificationChannel(new NotificationChannel(CHANNEL, "مشاركة الشاشة",
                NotificationManager.IMPORTANCE_LOW));
        }
        Notification note = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ixvevan).setContentTitle("مشاركة الشاشة")
            .setOngoing(true).build();
        ServiceCompat.startForeground(this, 7200, note,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
        instance = this;
        if (intent == null || projection != null) return START_NOT_STICKY;
        fps = Math.max(1, intent.getIntExtra("fps", 12));
        quality = intent.getIntExtra("quality", 68);
        int maxEdge = intent.getIntExtra("maxEdge", 1280);
        Intent data = intent.getParcelableExtra("data");
        MediaProjectionManager pm =
            (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = pm == null || data == null ? null
            : pm.getMediaProjection(intent.getIntExtra("resultCode", 0), data);
        if (projection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Handler main = new Handler(Looper.getMainLooper());
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { stopSelf(); }
        }, main);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float scale = Math.min(1f, maxEdge / (float) Math.max(dm.widthPixels, dm.heightPixels));
        int w = Math.max(1, Math.round(dm.widthPixels * scale));
        int h = Math.max(1, Math.round(dm.heightPixels * scale));
        reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            try (Image image = r.acquireLatestImage()) {
                if (image != null) frame(image);
            } catch (RuntimeException ignored) {
            }
        }, main);
        display = projection.createVirtualDisplay("ixvevan-screen", w, h, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, main);
        if (soundWanted) setSound(true);
        return START_NOT_STICKY;
    }

    private void frame(Image image) {
        long now = System.currentTimeMillis();
        FrameListener l = listener;
        if (l == null || now - lastFrame < 1000L / fps) return;
        lastFrame = now;
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowPixels = plane.getRowStride() / plane.getPixelStride();
        Bitmap padded = Bitmap.createBitmap(rowPixels, image.getHeight(), Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(buffer);
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        l.onFrame(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP),
            bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void onDestroy() {
        setMicrophone(false);
        if (sound != null) { sound.stop(); sound.release(); sound = null; }
        if (display != null) display.release();
        if (reader != null) reader.close();
        if (projection != null) projection.stop();
        projection = null;
        instance = null;
        FrameListener l = listener;
        if (l != null) l.onStopped();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
