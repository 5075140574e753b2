package com.ixvevan.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ixvevan_ink = 0x7f06001b;

        public static int ic_launcher_background = 0x7f06007a;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0800fd;

        public static int ic_launcher_foreground = 0x7f0800fe;

        public static int ic_stat_ixvevan = 0x7f08010b;

        public static int splash = 0x7f080157;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0d001e;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0001;

        public static int ic_launcher_foreground = 0x7f0f0002;

        public static int ic_launcher_round = 0x7f0f0003;
    }

    public static final class raw {
        private raw() {
        }

        public static int tone_ajam_bells = 0x7f110001;

        public static int tone_bayati_oud = 0x7f110002;

        public static int tone_bayati_qanun = 0x7f110003;

        public static int tone_bell_short = 0x7f110004;

        public static int tone_classic = 0x7f110005;

        public static int tone_crystal_call = 0x7f110006;

        public static int tone_crystal_soft = 0x7f110007;

        public static int tone_drop = 0x7f110008;

        public static int tone_hijaz_oud = 0x7f110009;

        public static int tone_hijaz_qanun = 0x7f11000a;

        public static int tone_kurd_oud = 0x7f11000b;

        public static int tone_nahawand_qanun = 0x7f11000c;

        public static int tone_ney_short = 0x7f11000d;

        public static int tone_oud_short = 0x7f11000e;

        public static int tone_pop = 0x7f11000f;

        public static int tone_qanun_short = 0x7f110010;

        public static int tone_rast_ney = 0x7f110011;

        public static int tone_rast_oud = 0x7f110012;

        public static int tone_saba_ney = 0x7f110013;

        public static int tone_saba_short = 0x7f110014;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f12001e;

        public static int assist_service_description = 0x7f120020;

        public static int assist_service_label = 0x7f120021;

        public static int custom_url_scheme = 0x7f120049;

        public static int gcm_defaultSenderId = 0x7f12008f;

        public static int google_api_key = 0x7f120093;

        public static int google_app_id = 0x7f120094;

        public static int google_crash_reporting_api_key = 0x7f120095;

        public static int google_storage_bucket = 0x7f120096;

        public static int package_name = 0x7f120106;

        public static int project_id = 0x7f12010c;

        public static int title_activity_main = 0x7f120114;
    }

    public static final class style {
        private style() {
        }

        public static int IxvevanPlayerTheme = 0x7f130002;

        public static int AppTheme = 0x7f13000c;

        public static int AppTheme_NoActionBar = 0x7f13000d;

        public static int AppTheme_NoActionBarLaunch = 0x7f13000e;
    }

    public static final class xml {
        private xml() {
        }

        public static int assist_service = 0x7f150000;

        public static int config = 0x7f150001;

        public static int file_paths = 0x7f150002;
    }
}
