/*
 * Plays one media request fullscreen with ExoPlayer and reports how it ended. onCreate rebuilds a
 * PlayerRequest from Intent extras, marks the plugin open and builds the whole view tree in code.
 * onStart creates the player, and onStop, finish and onDestroy release it, first copying position,
 * duration and play state into fields so the next startPlayer resumes from them. Player errors
 * show an overlay with retry and close, except a behind-live-window error, which is recovered.
 * report() sends the result to IxvevanPlayerPlugin once, guarded by reported, and on Android 8+
 * leaving the app can move playback into picture-in-picture.
 */
package com.ixvevan.app;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fullscreen native player for a single request. Back, the close buttons and
 * leaving the task all end in {@link #finish()}; the final position is sent
 * back to JavaScript through {@link IxvevanPlayerPlugin#closed}.
 */
@SuppressLint("UnsafeOptInUsageError")
public class IxvevanPlayerActivity extends AppCompatActivity {

    static final String EXTRA_ACCENT = "accent";
    private static final int DEFAULT_ACCENT = 0xFFE11D3F;
    /**
     * Extra keys written by IxvevanPlayerPlugin.play; EXTRA_SUBTITLES holds a flat String[] of url,
     * language, label triples, and EXTRA_START is a long in milliseconds.
     */
    static final String EXTRA_URL = "url", EXTRA_TITLE = "title",
        EXTRA_MIME = "mime", EXTRA_START = "start", EXTRA_SUBTITLES = "subtitles";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the Activity is
     * recreated.
     */
    private static final String STATE_POSITION = "position", STATE_PLAYING = "playing";
    /**
     * Passed to setControllerShowTimeoutMs, so the controls hide after 3.5 s without interaction.
     */
    private static final int CONTROLS_TIMEOUT_MS = 3500;

    /** Accent color for the retry button, passed in by the plugin. */
    private int accent = DEFAULT_ACCENT;
    /**
     * Non-null only from startPlayer until releasePlayer, so every other use checks it for null
     * first.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private View errorBox;
    private TextView errorText, closeButton;
    /**
     * Parsed in onCreate; null means the extras were rejected and the Activity finishes at once.
     */
    private PlayerRequest request;
    /**
     * resumeMs is the position the next startPlayer loads at, refreshed by releasePlayer;
     * durationMs stays 0 until a positive duration is seen and is only used for the report.
     */
    private long resumeMs, durationMs;
    /**
     * ended is set on STATE_ENDED and never cleared, so it still reports true after a replay;
     * playWhenReady carries the play flag across player instances.
     */
    private boolean ended, playWhenReady = true;
    /** Size of the current video, used for the picture-in-picture aspect ratio. */
    private int videoWidth, videoHeight;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        request = requestFrom(getIntent());
        // A rejected request finishes before opened() and before any layout exists; finish() still
        // reports, sending error -1 with zero position and duration, which clears the plugin's
        // open flag.
        if (request == null) {
            errorCode = -1; finish(); return;
        }
        accent = getIntent().getIntExtra(EXTRA_ACCENT, DEFAULT_ACCENT);
        // After recreation the saved position wins; a bundle without that key falls back to
        // request.startMs.
        resumeMs = saved != null ? saved.getLong(STATE_POSITION, request.startMs) : request.startMs;
        // A fresh launch always starts playing; a recreated one keeps the saved flag, defaulting
        // to true.
        playWhenReady = saved == null || saved.getBoolean(STATE_PLAYING, true);

        // Sets the open flag again, which matters when the Activity is recreated without a new
        // play() call.
        IxvevanPlayerPlugin.opened();
        // The layout must exist before onStart, since startPlayer binds playerView and hideError
        // touches errorBox.
        setContentView(buildLayout());
        hideSystemBars();
    }

    /**
     * Builds a player only for an accepted request and only when none exists yet.
     */
    @Override protected void onStart() {
        super.onStart();
        // The player lives between onStart() and onStop().
        if (request != null && player == null) startPlayer();
    }

    /** Enters picture-in-picture when the user leaves while playback is running. */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Requires API 26+, a live player whose getPlayWhenReady() is true, and no visible error overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && player != null && player.getPlayWhenReady()
            && errorBox.getVisibility() != View.VISIBLE) {
            // Any RuntimeException from the platform call is ignored and the Activity simply stays
            // as it is.
            try { enterPictureInPictureMode(pictureInPictureParams()); }
            catch (RuntimeException ignored) {}
        }
    }

    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        // Runs both on entering and on leaving the window, so leaving restores the controller and
        // the close button.
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // No controls or close button inside the small window.
        playerView.setUseController(!inPip);
        closeButton.setVisibility(inPip ? View.GONE : View.VISIBLE);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // With a live player its values are saved, the position clamped at zero; otherwise the
        // copies releasePlayer left in resumeMs and playWhenReady are saved.
        out.putLong(STATE_POSITION, player != null ? Math.max(0, player.getCurrentPosition()) : resumeMs);
        out.putBoolean(STATE_PLAYING, player != null ? player.getPlayWhenReady() : playWhenReady);
    }

    @Override protected void onStop() {
        super.onStop();
        // releasePlayer runs on every stop; onStart later rebuilds the player from resumeMs and
        // playWhenReady.
        releasePlayer();
        // Closing the picture-in-picture window stops the Activity; remove its task too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) {
            finishAndRemoveTask();
        }
    }

    /**
     * Covers destruction without finish(), except a configuration change whose recreated Activity
     * plays on; releasePlayer returns early once released and report() sends nothing a second time.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        if (!isChangingConfigurations()) report();
    }

    @Override public void finish() {
        // Releasing first fixes resumeMs, durationMs and playWhenReady before report() reads them.
        releasePlayer();
        report();
        super.finish();
    }

    private void hideSystemBars() {
        // Draws under the system bars and hides them; a swipe brings them back only briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private View buildLayout() {
        // Children are added as player, close button, error box, so each later view draws above
        // the earlier ones.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setControllerShowTimeoutMs(CONTROLS_TIMEOUT_MS);
        playerView.setShowSubtitleButton(true);
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            // Guards against a visibility callback arriving before closeButton and errorBox are
            // assigned further down.
            if (closeButton == null || errorBox == null) return;
            // The corner close button follows the controller but stays hidden while the error
            // overlay, which has its own close button, is showing.
            boolean showClose = visibility == View.VISIBLE && errorBox.getVisibility() != View.VISIBLE;
            closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
        });
        root.addView(playerView);

        // A plain text glyph as the close button, so no drawable resource is needed.
        closeButton = new TextView(this);
        closeButton.setText("✕");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setContentDescription("إغلاق المشغل");
        closeButton.setBackground(circle(0x99000000));
        closeButton.setOnClickListener(v -> finish());
        // A 44 dp square, which circle() turns into a round button; the top margin gets 8 dp more
        // than the sides.
        int btnSize = dp(44), btnMargin = dp(12);
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(btnSize, btnSize, Gravity.TOP | Gravity.START);
        btnParams.setMargins(btnMargin, btnMargin + dp(8), btnMargin, btnMargin);
        root.addView(closeButton, btnParams);

        errorBox = buildErrorBox();
        // Hidden until handleError shows it; it spans the parent's width and is centred.
        errorBox.setVisibility(View.GONE);
        root.addView(errorBox, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        return root;
    }

    private View buildErrorBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(24);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(0xE6160A0E);

        errorText = new TextView(this);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorText.setGravity(Gravity.CENTER);
        box.addView(errorText, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);

        // Two actions on error: retry, or close the player.
        Button retry = new Button(this);
        retry.setText("إعادة المحاولة");
        retry.setTextColor(Color.WHITE);
        // accent is read in onCreate before buildLayout runs, so the plugin's colour is already
        // set here; otherwise DEFAULT_ACCENT would be used.
        retry.setBackground(rounded(accent));
        retry.setOnClickListener(v -> retry());

        Button close = new Button(this);
        close.setText("إغلاق");
        close.setTextColor(Color.WHITE);
        close.setBackground(rounded(0x33FFFFFF));
        close.setOnClickListener(v -> finish());

        // One LayoutParams instance is shared by both buttons: 44 dp high, 8 dp on each side, 16
        // dp below the message.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
        btnParams.setMargins(dp(8), dp(16), dp(8), 0);
        buttons.addView(retry, btnParams);
        buttons.addView(close, btnParams);
        box.addView(buttons);
        return box;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable d = new GradientDrawable();
        // A 22 dp radius is half the 44 dp button height, so the ends come out fully round.
        d.setCornerRadius(dp(22));
        d.setColor(color);
        return d;
    }

    private GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        // An oval on the square 44 dp close button draws as a circle.
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds: at density 2.625, dp(44) gives 115.5, rounded to 116.
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private void startPlayer() {
        // Requests use a fixed user agent, a redirect that switches between http and https is not
        // followed, and connecting or reading gives up after 15 s or 20 s.
        DefaultHttpDataSource.Factory source = new DefaultHttpDataSource.Factory()
            .setUserAgent("IXVEVAN-Player/3 (Android " + Build.VERSION.RELEASE + ")")
            .setAllowCrossProtocolRedirects(false)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000);

        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(source))
            .setHandleAudioBecomingNoisy(true)
            .build();
        // true: the player handles audio focus itself
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(), true);
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredTextLanguage("ar").build());

        // STATE_READY clears the overlay, so a successful retry removes it; ended stays set once
        // reached; size changes refresh the picture-in-picture ratio.
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) ended = true;
                if (state == Player.STATE_READY) hideError();
            }
            @Override public void onPlayerError(PlaybackException error) {
                handleError(error);
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                videoWidth = size.width;
                videoHeight = size.height;
                updatePictureInPictureParams();
            }
        });

        playerView.setPlayer(player);
        // Clears an overlay left over from a player released in onStop.
        hideError();
        // Starts at resumeMs: request.startMs on first launch, otherwise the last saved or
        // released position.
        player.setMediaItem(mediaItem(), resumeMs);
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
    }

    private MediaItem mediaItem() {
        // An empty title is given as null rather than as an empty string.
        MediaItem.Builder builder = new MediaItem.Builder()
            .setUri(Uri.parse(request.url))
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(request.title.isEmpty() ? null : request.title).build());

        // HLS, DASH, Matroska and transport-stream kinds each pass their MimeTypes constant to the
        // builder; every other kind passes none.
        switch (request.kind) {
            case HLS: builder.setMimeType(MimeTypes.APPLICATION_M3U8); break;
            case DASH: builder.setMimeType(MimeTypes.APPLICATION_MPD); break;
            case MATROSKA: builder.setMimeType(MimeTypes.VIDEO_MATROSKA); break;
            case TRANSPORT_STREAM: builder.setMimeType(MimeTypes.VIDEO_MP2T); break;
            default: break;
        }

        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        for (PlayerRequest.Subtitle subtitle : request.subtitles) {
            // webVtt picks TEXT_VTT, otherwise APPLICATION_SUBRIP; a null language or label is
            // simply left out.
            MediaItem.SubtitleConfiguration.Builder track =
                new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url))
                .setMimeType(subtitle.webVtt ? MimeTypes.TEXT_VTT : MimeTypes.APPLICATION_SUBRIP);
            if (subtitle.language != null) track.setLanguage(subtitle.language);
            if (subtitle.label != null) track.setLabel(subtitle.label);
            subtitles.add(track.build());
        }
        // The subtitle list goes to the builder only when at least one track was built.
        if (!subtitles.isEmpty()) builder.setSubtitleConfigurations(subtitles);
        return builder.build();
    }

    private void retry() {
        // The overlay is hidden even without a player; with one, the same prepare() and setPlayWhenReady() pair that
        // ends startPlayer runs, with the flag forced to true.
        hideError();
        if (player == null) return;
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void handleError(PlaybackException error) {
        // Fell behind a live window: jump back to the live edge instead of failing.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null) {
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        // Kept until report(); a later error overwrites it and a successful retry does not reset
        // it, so closed() receives the last code.
        errorCode = error.errorCode;
        errorText.setText(messageFor(error.errorCode));
        errorBox.setVisibility(View.VISIBLE);
        // Shown with the overlay; the controller listener hides it again on the next controller
        // change while the overlay is up.
        closeButton.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorBox.setVisibility(View.GONE);
    }

    static String messageFor(int errorCode) {
        // Maps playback error codes to user-facing Arabic messages
        switch (errorCode) {
            // Connection failures and timeouts share one message, HTTP and access refusals a
            // second.
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_TIMEOUT:
                return "تعذّر الاتصال بالمصدر. تحقق من الإنترنت ثم أعد المحاولة.";
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
                return "المصدر رفض الطلب أو لم يعد الرابط متاحاً.";
            // Malformed or unsupported containers and manifests and decoder failures share a
            // third; any other code gets the generic message.
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
                return "هذا الملف بصيغة لا يستطيع هاتفك تشغيلها.";
            default:
                return "تعذّر التشغيل. أعد المحاولة، أو افتح الرابط في مصدره.";
        }
    }

    /** Picture-in-picture params; the aspect ratio follows the video once its size is known. */
    private PictureInPictureParams pictureInPictureParams() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        // Without a known size the ratio is left to the system; a 1920x1080 video gives
        // Rational(1920, 1080). A ratio the system refuses makes the platform call throw, which
        // both callers catch.
        if (videoWidth > 0 && videoHeight > 0) {
            builder.setAspectRatio(new Rational(Math.max(videoWidth, 1), Math.max(videoHeight, 1)));
        }
        return builder.build();
    }

    /** setPictureInPictureParams only exists on Android 8+. */
    private void updatePictureInPictureParams() {
        // Returns early until onVideoSizeChanged has reported a positive width and height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || videoWidth <= 0 || videoHeight <= 0) return;
        try { setPictureInPictureParams(pictureInPictureParams()); }
        catch (RuntimeException ignored) {}
    }

    private void releasePlayer() {
        if (player == null) return;
        // Values are copied into fields before the player is let go; a non-positive duration
        // leaves the earlier durationMs in place.
        resumeMs = Math.max(0, player.getCurrentPosition());
        long d = player.getDuration();
        if (d > 0) durationMs = d;
        playWhenReady = player.getPlayWhenReady();
        // The view is detached and the field nulled, so a second call returns at once.
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    private void report() {
        // finish() and onDestroy both call here; the flag lets closed() run once per Activity
        // instance.
        if (reported) return;
        reported = true;
        IxvevanPlayerPlugin.closed(resumeMs, durationMs, ended, errorCode);
    }

    private boolean reported;
    /**
     * Stays 0 unless handleError records a playback code or onCreate sets -1 for a rejected
     * request.
     */
    private int errorCode;

    private static PlayerRequest requestFrom(Intent intent) {
        try {
            String[] rows = intent.getStringArrayExtra(EXTRA_SUBTITLES);
            java.util.List<String[]> subtitles = new java.util.ArrayList<>();
            // Reads whole triples only: 7 entries give indices 0 to 5 as two subtitles, and index
            // 6 is dropped.
            for (int i = 0; rows != null && i + 2 < rows.length; i += 3) {
                subtitles.add(new String[] { rows[i], rows[i + 1], rows[i + 2] });
            }
            // Validates again with the same factory play() used; an IllegalArgumentException or
            // any other RuntimeException ends in null.
            return PlayerRequest.create(intent.getStringExtra(EXTRA_URL),
                intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MIME),
                intent.getLongExtra(EXTRA_START, 0), subtitles);
        } catch (RuntimeException unexpected) {
            // Malformed extras are treated as a rejected request
            return null;
        }
    }
}
