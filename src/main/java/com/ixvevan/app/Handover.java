/*
 * Sorts the current screen into a handover kind from its package, window title and a list of
 * trimmed field records, and tracks per screen whether the owner has already finished one.
 * classify runs a fixed sequence of checks where the first match wins: financial app, permission
 * dialog, security settings page, password field, code or card hint, short numeric box beside a
 * code label, then a purchase button label. helperText and ownerText turn a kind into the Arabic
 * lines each side sees. State is shared through synchronized methods: update takes every new
 * classification, and done releases only a non-strict kind on the current screen.
 */
package com.ixvevan.app;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides which screens the device owner completes alone: passwords, codes,
 * payments, permission dialogs, security settings and financial apps.
 */
final class Handover {

    /**
     * Each kind carries a short English tag; NONE's tag is empty, and both text methods return an
     * empty line for it.
     */
    enum Kind {
        NONE(""),
        PASSWORD("password"),
        OTP("otp"),
        PAYMENT("payment"),
        PERMISSION("permission"),
        SECURITY("security"),
        BANK("bank");

        final String reason;

        Kind(String reason) {
            this.reason = reason;
        }

        /** A strict kind cannot be released by the owner's done(). */
        boolean strict() {
            // PASSWORD, OTP and PAYMENT are the non-strict kinds. A strict kind ends only when
            // update receives a different classification.
            return this == PERMISSION || this == SECURITY || this == BANK;
        }
    }

    /**
     * Package names matched exactly or as a prefix followed by a dot.
     */
    private static final String[] PERMISSION_PACKAGES = {
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.samsung.android.permissioncontroller",
            "com.miui.packageinstaller",
            "com.android.credentialmanager",
            "android",
    };

    /**
     * These are matched like PERMISSION_PACKAGES, but a package here yields SECURITY only when the
     * title or an early label matches SECURITY_PAGE.
     */
    private static final String[] SETTINGS_PACKAGES = {
            "com.android.settings",
            "com.samsung.android.app.settings",
            "com.android.systemui",
            "com.android.keyguard",
            "com.samsung.android.knox",
            "com.miui.securitycenter",
            "com.coloros.safecenter",
            "com.huawei.systemmanager",
            "com.hihonor.systemmanager",
            "com.google.android.gms",
    };

    /** Heuristics, not guarantees. */
    static final Pattern OTP = Pattern.compile(
            "otp|one.?time|onetimecode|smsotp|sms.?code|verification.?code"
            + "|verify.?code|security.?code|auth.?code|2fa|two.?factor|passcode|pin.?code"
            + "|confirmation.?code|رمز.?التحقق|رمز.?التأكيد|كود.?التحقق|كود.?التفعيل"
            + "|رمز.?التفعيل|الرمز.?المرسل|رمز.?الأمان|رمز.?مكون|doğrulama.?kodu"
            + "|onay.?kodu|güvenlik.?kodu|tek.?kullanımlık",
            Pattern.CASE_INSENSITIVE);

    /** Field hint or id asking for card or billing data. */
    static final Pattern PAYMENT_FIELD = Pattern.compile(
            "card.?number|cardnumber|cc.?num|credit.?card|debit.?card|cvv|cvc|csc"
            + "|security.?number|expiry|expiration|exp.?date|iban|billing|cardholder"
            + "|رقم.?البطاقة|البطاقة.?الائتمانية|تاريخ.?الانتهاء|رمز.?cvv"
            + "|kart.?numarası|son.?kullanma|kart.?sahibi",
            Pattern.CASE_INSENSITIVE);

    /**
     * The whole label of a purchase button.
     */
    static final Pattern PAY_ACTION = Pattern.compile(
            "^(buy|buy now|purchase|subscribe|pay|pay now|place order|confirm purchase"
            + "|1-tap buy|complete purchase|شراء|اشترِ|اشتر الآن|اشتراك|ادفع|ادفع الآن"
            + "|إتمام الشراء|تأكيد الشراء|satın al|abone ol|öde|ödeme yap)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Subjects of security-related settings pages, matched against the window
     * title or visible labels. Only consulted when the package is a settings
     * package.
     */
    static final Pattern SECURITY_PAGE = Pattern.compile(
            "security|privacy|screen lock|lock screen|password|passkey|biometric"
            + "|fingerprint|face unlock|accounts|google account|device admin|admin app"
            + "|accessibility|special app access|install unknown|unknown sources"
            + "|developer options|reset|factory|encryption|sim card lock|credential"
            + "|find my|permission manager|app permissions|restricted setting"
            + "|الأمان|الخصوصية|قفل الشاشة|كلمة المرور|كلمات المرور|البصمة|بصمة"
            + "|الوجه|الحسابات|حساب google|مشرف الجهاز|تطبيقات المشرف|إمكانية الوصول"
            + "|سهولة الاستخدام|الوصول الخاص|تثبيت تطبيقات غير معروفة"
            + "|مصادر غير معروفة|خيارات المطور|إعادة الضبط|إعادة تعيين|التشفير"
            + "|قفل بطاقة sim|بيانات الاعتماد|العثور على|مدير الأذونات"
            + "|أذونات التطبيقات|الإعدادات المقيدة"
            + "|güvenlik|gizlilik|ekran kilidi|şifre|parmak izi|hesaplar"
            + "|erişilebilirlik|geliştirici seçenekleri|sıfırla"
            + "|izin yöneticisi",
            Pattern.CASE_INSENSITIVE);

    /**
     * One field or label of the current screen. Hint, id and text are cut to
     * 80 characters, and a password field never keeps its text.
     *
     * @param password the field is a password field
     * @param editable the field accepts input
     * @param numeric digit-only input type
     * @param focused this field currently has input focus
     * @param maxLength the field's maximum input length
     * @param hint the field's hint
     * @param id view resource name
     * @param text the field's text
     */
    static final class Field {
        final boolean password;
        final boolean editable;
        final boolean numeric;
        final boolean focused;
        /**
         * Read only by classify, where a numeric field between 4 and 8 inclusive can count as a
         * code box.
         */
        final int maxLength;
        final String hint;
        final String id;
        final String text;

        /**
         * This constructor turns null hint, id and text into "" but does not shorten them; only
         * of() applies the 80-character cut.
         */
        Field(boolean password, boolean editable, boolean numeric, boolean focused, int maxLength,
                String hint, String id, String text) {
            this.password = password;
            this.editable = editable;
            this.numeric = numeric;
            this.focused = focused;
            this.maxLength = maxLength;
            this.hint = hint == null ? "" : hint;
            this.id = id == null ? "" : id;
            // The password flag alone empties the text, so a direct constructor call never keeps
            // it either.
            this.text = password || text == null ? "" : text;
        }

        /**
         * Null becomes "", and longer values keep their first 80 chars: a 100-char hint keeps
         * indexes 0 to 79.
         */
        private static String cut(CharSequence value) {
            if (value == null) {
                return "";
            }
            String text = value.toString();
            return text.length() > 80 ? text.substring(0, 80) : text;
        }

        /**
         * Accepts CharSequence values and returns a Field whose strings are all non-null and at
         * most 80 chars.
         */
        static Field of(boolean password, boolean editable, boolean numeric, boolean focused,
                int maxLength, CharSequence hint, CharSequence id, CharSequence text) {
            // Redaction: never retain a password field's text.
            return new Field(password, editable, numeric, focused, maxLength, cut(hint), cut(id),
                    password ? "" : cut(text));
        }
    }

    // Exact package, or a sub-package of one in the list.
    private static boolean inList(String pkg, String[] list) {
        for (String p : list) {
            // The dot is required, so "com.android.settings.intelligence" matches
            // "com.android.settings" but "com.android.settingsx" does not. The entry "android"
            // matches "android" and "android.x" but not "androidx.y". pkg must be non-null; every
            // caller here guards for that.
            if (pkg.equals(p) || pkg.startsWith(p + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is this package one of the system's permission or credential dialogs.
     */
    static boolean isPermissionScreen(String pkg) {
        // A null package gives false instead of reaching inList.
        return pkg != null && inList(pkg, PERMISSION_PACKAGES);
    }

    static Kind classify(String pkg, String title, List<Field> fields) {
        // This form always includes the password-field check.
        return classify(pkg, title, fields, false);
    }

    /**
     * Status line shown to the helper while the owner handles the screen.
     */
    static String helperText(Kind kind) {
        // NONE reaches default and gives an empty status line.
        switch (kind) {
            case PASSWORD:
                return "صاحب الجهاز يكتب كلمة مرور الآن. الصورة والتحكم متوقفان حتى ينتهي.";
            case OTP:
                return "صاحب الجهاز يكتب رمز تحقق الآن. الصورة والتحكم متوقفان حتى ينتهي.";
            case PAYMENT:
                return "خطوة دفع على جهاز صاحب الجهاز. يكملها بنفسه.";
            case PERMISSION:
                return "Android يسأل صاحب الجهاز عن إذن. يجيب بنفسه.";
            case SECURITY:
                return "صاحب الجهاز في إعدادات الحماية. يكملها بنفسه.";
            case BANK:
                return "صاحب الجهاز في تطبيق مالي. لا يُعرض ولا يُتحكم به.";
            default:
                return "";
        }
    }

    /** The line the owner reads before he taps «تم، أكمل». */
    static String ownerText(Kind kind) {
        // The texts follow strict(): password and OTP end with the «تم، أكمل» tap, while
        // permission, security and bank say control returns when the owner answers or leaves.
        switch (kind) {
            case PASSWORD:
                return "حان دورك: اكتب كلمة المرور بنفسك. المساعد لا يرى هذه الشاشة"
                        + " ولا يستطيع لمسها. اضغط «تم، أكمل» حين تنتهي.";
            case OTP:
                return "حان دورك: اكتب رمز التحقق بنفسك ولا تقرأه لأحد. المساعد لا يرى"
                        + " هذه الشاشة. اضغط «تم، أكمل» حين تنتهي.";
            case PAYMENT:
                return "حان دورك: هذه خطوة دفع. أكملها بنفسك أو ألغها. المساعد لا يرى"
                        + " هذه الشاشة ولا يستطيع لمسها.";
            case PERMISSION:
                return "حان دورك: Android يسألك عن إذن. اقرأه واختر بنفسك. يعود التحكم"
                        + " للمساعد بعد أن تجيب.";
            case SECURITY:
                return "حان دورك: هذه إعدادات حماية جهازك. أكملها بنفسك. يعود التحكم"
                        + " للمساعد حين تغادر هذه الصفحة.";
            case BANK:
                return "حان دورك: هذا تطبيق مالي. المساعد لا يرى شاشته ولا يستطيع لمسه."
                        + " يعود التحكم حين تخرج منه.";
            default:
                return "";
        }
    }

    /**
     * Full classification of the current screen.
     *
     * @param skipPassword skip the password-field check and classify the rest
     */
    static Kind classify(String pkg, String title, List<Field> fields, boolean skipPassword) {
        // A null package is treated like an empty one and gives NONE before any field is read.
        String p = pkg != null ? pkg : "";
        if (p.isEmpty()) {
            return Kind.NONE;
        }
        // every financial app on the gating list is BANK
        if (AssistGate.isMoney(p)) {
            // This is checked first, so a financial app showing password or card fields still
            // reports the strict BANK kind.
            return Kind.BANK;
        }

        // the system's permission and credential dialogs
        if (isPermissionScreen(p)) {
            return Kind.PERMISSION;
        }

        // settings packages count only when the page is about security
        boolean settings = inList(p, SETTINGS_PACKAGES);
        // A matching title is enough. A null title moves on to the label check below.
        if (settings && title != null && SECURITY_PAGE.matcher(title).find()) {
            return Kind.SECURITY;
        }

        // Without fields, every screen not settled above ends as NONE, including settings pages
        // whose title did not match.
        if (fields == null) {
            return Kind.NONE;
        }

        // a settings page may name itself in its labels rather than its title;
        // only the first four non-empty labels are checked
        if (settings) {
            // seen counts only non-editable labels with text. For labels "Display", "", "Sound",
            // "Battery", "Storage", "Security", the blank is skipped, the loop stops after
            // "Storage", and "Security" is never checked.
            int seen = 0;
            for (Field f : fields) {
                if (f.editable || f.text.isEmpty()) {
                    continue;
                }
                if (SECURITY_PAGE.matcher(f.text).find()) {
                    return Kind.SECURITY;
                }
                if (++seen >= 4) {
                    break;
                }
            }
        }

        // When skipPassword is true, password fields are ignored and the remaining checks still
        // run.
        if (!skipPassword) {
            // any password field on screen
            for (Field f : fields) {
                // Any field with the password flag counts, editable or not, wherever it sits in
                // the list.
                if (f.password) {
                    return Kind.PASSWORD;
                }
            }
        }
        // an editable field's hint and id say what it wants
        for (Field f : fields) {
            if (!f.editable) {
                continue;
            }
            // Hint and id are joined by a space so one search covers both. A field with an empty
            // hint and id "code_input" matches OTP through "code" only if another pattern word
            // fits; "otp_box" matches directly.
            String hay = (f.hint + ' ' + f.id);
            // Fields are taken in list order, and within a field OTP is tested before PAYMENT. The
            // first editable field that matches decides the kind.
            if (OTP.matcher(hay).find()) {
                return Kind.OTP;
            }
            if (PAYMENT_FIELD.matcher(hay).find()) {
                return Kind.PAYMENT;
            }
            // a bare 4-8 digit numeric box is an OTP only when a label on the
            // screen mentions a code
            if (f.numeric && f.maxLength >= 4 && f.maxLength <= 8 && mentionsCode(fields)) {
                return Kind.OTP;
            }
        }
        // a label that is exactly a purchase button
        for (Field f : fields) {
            // The label is trimmed and must match whole, so " Pay now " counts but "Pay now $4.99"
            // does not.
            if (!f.editable && PAY_ACTION.matcher(f.text.trim()).matches()) {
                return Kind.PAYMENT;
            }
        }
        return Kind.NONE;
    }

    /**
     * Scans every non-editable label of the screen. Empty texts never match either pattern.
     */
    private static boolean mentionsCode(List<Field> fields) {
        for (Field f : fields) {
            if (f.editable) {
                continue;
            }
            // The broader OTP pattern is tried first. CODE_WORD adds the bare words for code or
            // pin that OTP alone does not cover.
            if (OTP.matcher(f.text).find() || CODE_WORD.matcher(f.text).find()) {
                return true;
            }
        }
        return false;
    }

    // Words for "code" or "pin" in a label next to a short numeric input.
    static final Pattern CODE_WORD = Pattern.compile("\\bcode\\b|\\bpin\\b|رمز|كود|الرمز|\\bkod",
            Pattern.CASE_INSENSITIVE);

    /**
     * The current handover kind and screen. A non-strict kind the owner has
     * finished stays released while the same screen is reported.
     */
    static final class State {
        private Kind kind = Kind.NONE;
        /**
         * The screen id from the last update call; it starts empty.
         */
        private String screen = "";
        /**
         * The screen on which the owner finished a non-strict handover; null when none.
         */
        private String released = null;

        /**
         * The owner finished the current handover. Returns false when the kind
         * is strict and cannot be released this way.
         */
        synchronized boolean done() {
            // With no active handover there is nothing to release, so the call succeeds without
            // changing state.
            if (kind == Kind.NONE) {
                return true;
            }
            // Strict kinds leave every field untouched, and the caller gets false.
            if (kind.strict()) {
                return false;
            }
            // Remembering the screen lets update suppress a non-strict kind reported again for
            // this same screen.
            released = screen;
            kind = Kind.NONE;
            return true;
        }

        synchronized Kind kind() {
            return kind;
        }

        /**
         * Also clears any release, so the next non-strict kind on any screen is raised again.
         */
        synchronized void reset() {
            kind = Kind.NONE;
            screen = "";
            released = null;
        }

        /**
         * Trace: update(OTP,"A") gives OTP; done() sets released to "A"; update(PASSWORD,"A")
         * gives NONE; update(BANK,"A") gives BANK, since strict kinds ignore the release;
         * update(OTP,"B") clears released and gives OTP.
         */
        synchronized Kind update(Kind now, String screenId) {
            String s = screenId != null ? screenId : "";
            // Leaving the released screen forgets it, so going back to "A" after visiting "B"
            // raises its kind again.
            if (!s.equals(released)) {
                released = null;
            }
            // NONE still records the screen, and a following done() then returns true without
            // releasing anything.
            if (now == Kind.NONE) {
                kind = Kind.NONE;
                screen = s;
                return Kind.NONE;
            }
            // a non-strict kind on the screen the owner already released stays released
            if (!now.strict() && s.equals(released)) {
                kind = Kind.NONE;
                screen = s;
                return Kind.NONE;
            }
            // Any other case installs the new kind, replacing a previous kind even if that one was
            // strict.
            kind = now;
            screen = s;
            return now;
        }
    }
}
