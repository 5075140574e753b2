/*
 * Keeps one lazily created TextToSpeech engine for the process; say creates it on first use and
 * holds that first text in pending until the init callback has set Arabic. tts and pending are
 * only touched under the class lock, inside the callback too, so a say racing the init sees
 * consistent state. Once ready, each new text interrupts the previous one through QUEUE_FLUSH.
 */
package com.ixvevan.app;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Owner-side speech: Android TextToSpeech in Arabic on this device.
 */
final class AssistVoice {

    private static volatile boolean ready = false;
    private static TextToSpeech tts;
    private static String pending;

    static boolean ready() {
        return ready;
    }

    /** Speak one text, starting the engine on first use. The first text is spoken once the
     *  engine is ready; texts arriving while it warms are dropped. */
    static synchronized void say(Context ctx, String text) {
        if (text == null || text.isEmpty()) return;
        if (tts == null) {
            pending = text;
            tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
                synchronized (AssistVoice.class) {
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        int r = tts.setLanguage(new Locale("ar"));
                        // ready stays false if Arabic data is missing or unsupported, and every
                        // later say is then skipped silently.
                        ready = r != TextToSpeech.LANG_MISSING_DATA
                                && r != TextToSpeech.LANG_NOT_SUPPORTED;
                        if (ready && pending != null) tts.speak(pending, TextToSpeech.QUEUE_FLUSH, null, "assist");
                        pending = null;
                    }
                }
            });
            return;
        }
        // Texts arriving before init finishes are dropped here, because ready is still false.
        if (ready) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "assist");
    }

    /** Stop speaking now. */
    static synchronized void stop() {
        if (tts != null) {
            try {
                tts.stop();
            } catch (RuntimeException ignored) {
                // the engine can already be torn down
            }
        }
    }
}
