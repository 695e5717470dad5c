package com.mellerio.ismacindia;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int bg_bottom_sheet_premium = 2131230842;
        public static int bottom_sheet_bg = 2131230843;
        public static int ic_backspace = 2131230860;
        public static int ic_biometric_fingerprint = 2131230861;
        public static int ic_face_scan = 2131230872;
        public static int ic_launcher_background = 2131230874;
        public static int ic_launcher_foreground = 2131230875;
        public static int ic_user_placeholder = 2131230885;
        public static int ic_wifi_off = 2131230886;
        public static int input_bg = 2131230887;
        public static int logo = 2131230888;
        public static int top_progress_drawable = 2131230965;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
        public static int activity_quick_login = 2131492893;
        public static int activity_splash = 2131492894;
        public static int dialog_biometric_setup_premium = 2131492911;
        public static int dialog_mpin_keypad = 2131492912;
        public static int dialog_mpin_setup = 2131492913;
    }
    public static final class color {
        private color() {}
        public static int black = 2131099682;
        public static int white = 2131100594;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }
    public static final class style {
        private style() {}
        public static int Base_Theme_ISMAC = 2131820632;
        public static int BottomSheetDialogTheme = 2131820835;
        public static int BottomSheetStyle = 2131820836;
        public static int KeypadButton = 2131820840;
        public static int Theme_ISMAC = 2131821167;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }
    public static final class id {
        private id() {}
        public static int btn0 = 2131296361;
        public static int btn1 = 2131296362;
        public static int btn2 = 2131296363;
        public static int btn3 = 2131296364;
        public static int btn4 = 2131296365;
        public static int btn5 = 2131296366;
        public static int btn6 = 2131296367;
        public static int btn7 = 2131296368;
        public static int btn8 = 2131296369;
        public static int btn9 = 2131296370;
        public static int btnCloseMpin = 2131296371;
        public static int btnDelete = 2131296372;
        public static int btnForgotMpin = 2131296373;
        public static int btnQuickForgot = 2131296374;
        public static int btnQuickMpin = 2131296375;
        public static int btnRetry = 2131296376;
        public static int btnSaveMpin = 2131296377;
        public static int btnSetupBiometric = 2131296378;
        public static int btnSkipBiometric = 2131296379;
        public static int centerLoader = 2131296388;
        public static int errorIcon = 2131296463;
        public static int errorLayout = 2131296464;
        public static int errorTextView = 2131296465;
        public static int errorTitle = 2131296466;
        public static int etNewMpin = 2131296468;
        public static int ivBiometricIcon = 2131296524;
        public static int ivHeaderLogo = 2131296525;
        public static int loadingOverlay = 2131296538;
        public static int mainRootLayout = 2131296540;
        public static int splashLogo = 2131296712;
        public static int statusBarSpacer = 2131296730;
        public static int swipeRefreshLayout = 2131296736;
        public static int tvDialogTitle = 2131296789;
        public static int tvHeaderTitle = 2131296790;
        public static int tvHiNameKeypad = 2131296791;
        public static int tvMpinDots = 2131296792;
        public static int tvQuickLoginName = 2131296793;
        public static int webView = 2131296811;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }
}
