/*
 * Keeps the accessibility overlay windows in line with AssistState: sync posts syncNow to the main
 * looper. syncNow adds or removes the stop button depending on whether a session is active. It
 * also rebuilds the handover card whenever the state's handover kind differs from the kind the
 * card was built for. Helper marks go to one full-screen, untouchable GuideView, which is created
 * on the first accepted mark and removed when the session ends. The stop button and the card's end
 * button both call stopNow, which ends the session and then re-syncs. The agent's live bar is
 * shown while an agent run is started; its buttons are the owner's presses on AgentState.
 */
package com.ixvevan.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessibility-overlay windows for an assist session: a stop button, the handover card and
 * the helper's guide marks, built from the service context.
 *
 * <p>"Done, continue" on the handover card only clears the handover when the state confirms
 * it; otherwise the card restates the task.
 */
final class AssistOverlay {

    private final AccessibilityService service;
    private final WindowManager wm;
    /**
     * Every window add, every window remove and every write to the view fields is posted through
     * this handler, so they run on the main thread even when callers are on other threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each view field is null while its window is not attached, and syncNow and removeAll use that
     * null to decide whether to add or remove.
     */
    private View stop;
    private LinearLayout card;
    private TextView cardText;
    private GuideView guide;
    /** The agent's live bar, its status line and its pause/resume button. */
    private LinearLayout bar;
    private TextView barText;
    private Button barPause;
    /** The handover kind the visible card was built for (NONE = no card). */
    private Handover.Kind cardKind = Handover.Kind.NONE;

    AssistOverlay(AccessibilityService service) {
        this.service = service;
        // The window manager comes from the service context, because TYPE_ACCESSIBILITY_OVERLAY
        // windows are added through it.
        this.wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Re-derive the overlay from state on the main thread. */
    void sync() {
        // Posting means each call reapplies the state as it is when it runs; a call that finds
        // nothing changed does nothing.
        main.post(this::syncNow);
    }

    /** Show a helper mark ("dot", a stroke or an "arrow") at normalized screen coordinates. */
    void guide(String kind, float[] xy) {
        // Marks are dropped on the caller's thread while no session is active, while a handover is
        // shown, or when fewer than two coordinates arrive, because a mark needs at least one x,y
        // pair.
        if (AssistState.isActive() && !AssistState.handingOver() && xy != null && xy.length >= 2) {
            main.post(() -> {
                // Checked again when it runs, since the session may have ended meanwhile.
                if (!AssistState.isActive() || AssistState.handingOver()) return;
                try {
                    if (guide == null) {
                        // The guide window is created on the first accepted mark. It is full
                        // screen and built with touchable false, so taps pass through to the app
                        // beneath.
                        GuideView view = guide = new GuideView(service);
                        wm.addView(view, params(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                false,
                                Gravity.START | Gravity.TOP));
                    }
                    guide.add(kind, xy);
                } catch (RuntimeException ignored) {
                }
            });
        }
    }

    void clearGuide() {
        main.post(() -> {
            // Only the marks are cleared; the guide window stays attached for later marks.
            GuideView g = guide;
            if (g != null) {
                g.clear();
            }
        });
    }

    /**
     * Detaches every window whatever the session state and resets cardKind, so if a session is
     * still active the next syncNow rebuilds the stop button and the card from scratch.
     */
    void removeAll() {
        main.post(() -> {
            if (stop != null) {
                remove(stop);
            }
            if (card != null) {
                remove(card);
            }
            if (guide != null) {
                remove(guide);
            }
            removeBar();
            stop = null;
            card = null;
            guide = null;
            cardKind = Handover.Kind.NONE;
        });
    }

    /**
     * Three independent steps: the stop button follows isActive, the card follows the handover
     * kind, and the guide is dropped once the session ends.
     */
    private void syncNow() {
        try {
            boolean active = AssistState.isActive();
            if (active && stop == null) {
                addStop();
            } else if (!active && stop != null) {
                remove(stop);
                stop = null;
            }

            // With no session the wanted kind is forced to NONE, so ending a session also removes
            // any card.
            Handover.Kind want = active ? AssistState.handover() : Handover.Kind.NONE;
            // The card is rebuilt only on a change of kind. Going from one handover kind to
            // another removes the old card, adds a new one and reads it aloud once, not on every
            // sync.
            if (want != cardKind) {
                if (card != null) {
                    remove(card);
                    card = null;
                }
                cardKind = want;
                if (want != Handover.Kind.NONE) {
                    addCard(want);
                    // Also read the card aloud.
                    AssistVoice.say(service, Handover.ownerText(want));
                }
            }

            // The live bar follows the agent run and shows its status and pause state.
            boolean agent = AgentState.started();
            if (agent && bar == null) {
                addBar();
            } else if (!agent && bar != null) {
                removeBar();
            }
            if (bar != null) {
                barText.setText(AgentState.status());
                barPause.setText(AgentState.paused() ? "استئناف" : "إيقاف مؤقت");
                barPause.setContentDescription(AgentState.paused()
                        ? "استئناف عمل المساعد" : "إيقاف المساعد مؤقتاً");
            }

            // The guide is removed only when the session ends; during a handover it stays
            // attached, but guide() adds no new marks.
            if (!active && guide != null) {
                remove(guide);
                guide = null;
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void addStop() {
        Button b = new Button(service);
        b.setText("إيقاف");
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(13);
        b.setBackgroundColor(0xEEC8102E);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(24, 8, 24, 8);
        // A blind owner finds the stop purely by contentDescription — say what it does.
        b.setContentDescription("إيقاف المساعدة عن بُعد");
        // Tapping stop ends the whole session, not just control.
        b.setOnClickListener(v -> stopNow());
        WindowManager.LayoutParams lp = params(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                true,
                Gravity.END | Gravity.CENTER_VERTICAL);
        // stop is set only after addView succeeds, so if the add throws, stop stays null and the
        // next sync tries again.
        wm.addView(b, lp);
        stop = b;
    }

    /**
     * Builds a full-width card anchored at the bottom: the handover text on top and a row of two
     * buttons below. card is set before addView, and remove tolerates a view that never got
     * attached.
     */
    private void addCard(Handover.Kind kind) {
        LinearLayout c = new LinearLayout(service);
        card = c;
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(0xF2101522); // dark, ~95% opaque
        c.setPadding(32, 24, 32, 24);

        TextView tv = new TextView(service);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(16);
        tv.setText(Handover.ownerText(kind));
        c.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // cardText is kept so the done button can rewrite the message in place.
        cardText = tv;

        LinearLayout row = new LinearLayout(service);
        row.setOrientation(LinearLayout.HORIZONTAL);

        Button done = new Button(service);
        // Strict kinds get a different acknowledge label, but the click behaviour is the same for
        // both.
        done.setText(kind.strict() ? "فهمت" : "تم، أكمل");
        done.setAllCaps(false);
        done.setOnClickListener(v -> {
            // Only a handover the state confirms as done is cleared; otherwise restate it.
            if (AssistState.handoverDone()) {
                // handoverDone has already cleared the gate. syncNow then re-reads the handover
                // kind and rebuilds the card only if that kind has changed.
                syncNow();
                return;
            }
            // The card keeps its kind and only its text gains the extra line. Repeated taps do not
            // stack lines, because the text is rebuilt from ownerText each time.
            cardText.setText(Handover.ownerText(kind) + "\n(ما زالت هذه الشاشة محمية)");
        });
        Button end = new Button(service);
        end.setText("إنهاء الجلسة");
        end.setAllCaps(false);
        end.setOnClickListener(v -> stopNow());
        // Width 0 with weight 1 on both buttons splits the row evenly between them.
        row.addView(done, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(end, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        c.addView(row);

        wm.addView(c, params(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true,
                Gravity.BOTTOM));
    }

    /**
     * Builds the agent's live bar at the top: its status line above a row of pause/resume, mic,
     * voice and stop. Each press goes to AgentState and re-syncs. The bar counts as shown once
     * its window is added.
     */
    private void addBar() {
        LinearLayout b = new LinearLayout(service);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackgroundColor(0xF2101522);
        b.setPadding(24, 12, 24, 12);
        TextView tv = new TextView(service);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14);
        b.addView(tv);
        LinearLayout row = new LinearLayout(service);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button pause = barButton(row, "إيقاف مؤقت", "إيقاف المساعد مؤقتاً", null);
        pause.setOnClickListener(v -> press(AgentState.paused() ? "resume" : "pause"));
        barButton(row, "الميكروفون", "تشغيل الميكروفون أو إيقافه", "mic");
        barButton(row, "الصوت", "تشغيل صوت المساعد أو إيقافه", "voice");
        barButton(row, "إنهاء", "إنهاء عمل المساعد", "stop");
        b.addView(row);
        wm.addView(b, params(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true,
                Gravity.TOP));
        bar = b;
        barText = tv;
        barPause = pause;
        AgentState.setBarShown(true);
    }

    /** One of the bar's buttons, sharing the row evenly; a non-null action is pressed on tap. */
    private Button barButton(LinearLayout row, String label, String description, String action) {
        Button button = new Button(service);
        button.setText(label);
        button.setAllCaps(false);
        button.setContentDescription(description);
        if (action != null) {
            button.setOnClickListener(v -> press(action));
        }
        row.addView(button, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void press(String action) {
        AgentState.pressed(action);
        syncNow();
    }

    /** Removes the live bar; its vanishing under a running agent ends the run. */
    private void removeBar() {
        if (bar == null) {
            return;
        }
        remove(bar);
        bar = null;
        AgentState.setBarShown(false);
    }

    /**
     * Every overlay is non-focusable, so it never takes key focus from the app, and is laid out
     * against the full screen. Touchable windows (stop, card) also keep the screen on while they
     * are shown. The guide instead ignores touches and may extend past the screen bounds.
     */
    private WindowManager.LayoutParams params(int w, int h, boolean touchable, int gravity) {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (touchable) {
            flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } else {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                w, h, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags,
                PixelFormat.TRANSLUCENT);
        lp.gravity = gravity;
        return lp;
    }

    private void remove(View v) {
        try {
            // Lets callers remove a view without tracking whether it is still attached.
            wm.removeView(v);
        } catch (RuntimeException ignored) {
            // already gone
        }
    }

    /** The always-available stop: end the session at the owner's request. */
    private void stopNow() {
        // Control is switched off first so the observer hears onControl(false) with the owner-stop
        // reason. end also resets controlOn, but without that notification.
        AssistState.setControl(false, "owner-stop");
        AssistState.end("owner-stop");
        ScreenCaptureService.end(service);
        AssistVoice.stop();
        // Runs directly because clicks already arrive on the main thread. isActive is now false,
        // so this removes the stop button, the card and the guide.
        syncNow();
    }

    /** Short-lived helper marks (dots, strokes, arrows) drawn in normalized screen coordinates. */
    static final class GuideView extends View {
        /**
         * Marks older than this are dropped when the view is drawn.
         */
        static final long FADE_MS = 5000L;
        /**
         * Guarded by locking the list itself, which add, clear and onDraw each do.
         */
        private final List<Mark> marks = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GuideView(Context context) {
            super(context);
            paint.setColor(0xFFFFC107);
            paint.setStrokeWidth(10.0F);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        void add(String kind, float[] xy) {
            synchronized (marks) {
                // At most 30 marks are kept and the oldest is evicted first, so the 31st add
                // removes the first.
                if (marks.size() >= 30) {
                    marks.remove(0);
                }
                marks.add(new Mark(kind, xy, System.currentTimeMillis()));
            }
            // Draws the new mark now. The delayed redraw, 50 ms beyond FADE_MS, is the one in
            // which onDraw finds the mark expired and drops it.
            invalidate();
            // redraw once the mark has faded
            postDelayed(this::invalidate, 5050L);
        }

        void clear() {
            synchronized (marks) {
                marks.clear();
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Coordinates are scaled by the larger of the view size and the display size, then
            // shifted by the view's screen origin. For example, (0.5, 0.5) on a 1080x2400 display
            // lands at (540, 1200) on screen, whatever the window's own offset.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            float width = Math.max(getWidth(), metrics.widthPixels);
            float height = Math.max(getHeight(), metrics.heightPixels);
            long now = System.currentTimeMillis();
            synchronized (marks) {
                // Expiry happens here rather than on a timer: a mark stamped at 1000 ms is removed
                // by the first draw after 6000 ms.
                marks.removeIf(old -> now - old.at > FADE_MS);
                for (Mark mark : marks) {
                    float[] xy = mark.xy;
                    float x = xy[0] * width - origin[0];
                    float y = xy[1] * height - origin[1];
                    // A dot uses only the first pair and draws a 44 px circle outline, since the
                    // paint style is STROKE.
                    if ("dot".equals(mark.kind)) {
                        canvas.drawCircle(x, y, 44.0F, paint);
                        continue;
                    }
                    Path path = new Path();
                    path.moveTo(x, y);
                    // The remaining pairs become connected segments; an odd trailing value is
                    // ignored because the loop needs both i and i+1.
                    for (int i = 2; i + 1 < xy.length; i += 2) {
                        path.lineTo(xy[i] * width - origin[0], xy[i + 1] * height - origin[1]);
                    }
                    canvas.drawPath(path, paint);
                    // The head follows the last segment. With three or more points it runs from
                    // the second-to-last point to the tip; with exactly two it runs from the start
                    // point to the tip. Each wing is 48 px long.
                    if ("arrow".equals(mark.kind) && xy.length >= 4) {
                        float tipX = xy[xy.length - 2] * width - origin[0];
                        float tipY = xy[xy.length - 1] * height - origin[1];
                        float fromX = x;
                        float fromY = y;
                        if (xy.length >= 6) {
                            fromX = xy[xy.length - 4] * width - origin[0];
                            fromY = xy[xy.length - 3] * height - origin[1];
                        }
                        double angle = Math.atan2(tipY - fromY, tipX - fromX);
                        // arrowhead wings at ±144° from the last segment
                        double[] wings = {2.5132741228718345, -2.5132741228718345};
                        for (double wing : wings) {
                            double a = wing + angle;
                            canvas.drawLine(tipX, tipY, (float) (tipX + Math.cos(a) * 48.0),
                                    (float) (tipY + Math.sin(a) * 48.0), paint);
                        }
                    }
                }
                // While any mark remains, the view redraws every 500 ms so expiring marks
                // disappear even without new input.
                if (!marks.isEmpty()) {
                    postInvalidateDelayed(500L);
                }
            }
        }

        private static final class Mark {
            final String kind;
            final float[] xy;
            /**
             * Wall-clock creation time, against which FADE_MS is measured.
             */
            final long at;

            Mark(String kind, float[] xy, long at) {
                this.kind = kind;
                this.xy = xy;
                this.at = at;
            }
        }
    }
}
