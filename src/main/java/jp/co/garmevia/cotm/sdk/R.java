package jp.co.garmevia.cotm.sdk;

public final class R {

    private R() {}

    public static final class string {
        // Status error message
        public static final int error_autostart_off = 2131427404;
        public static final int error_autostart_on = 2131427405;
        public static final int error_cancel = 2131427406;
        public static final int error_coveropen = 2131427407;
        public static final int error_discfull = 2131427408;
        public static final int error_doublefeed = 2131427409;
        public static final int error_driverbusy = 2131427410;
        public static final int error_filepermission = 2131427411;
        public static final int error_harderror = 2131427412;
        public static final int error_jam = 2131427413;
        public static final int error_nodevice = 2131427414;
        public static final int error_nomem = 2131427415;
        public static final int error_nopage = 2131427416;
        public static final int error_nopaper = 2131427417;
        public static final int error_nosdcard = 2131427418;
        public static final int error_notready = 2131427419;
        public static final int error_pdffile = 2131427420;
        public static final int error_softerror = 2131427421;
        public static final int error_used_by_another = 2131427422;

        // Parameter value
        public static final int setting_dpi = 2131427491;
        public static final int setting_dpi_150 = 2131427492;
        public static final int setting_dpi_300 = 2131427493;
        public static final int setting_mode = 2131427494;
        public static final int setting_mode_bw = 2131427495;
        public static final int setting_mode_color = 2131427496;
        public static final int setting_mode_gray = 2131427497;
        public static final int setting_side = 2131427498;
        public static final int setting_side_blankskip = 2131427499;
        public static final int setting_side_duplex = 2131427500;
        public static final int setting_side_folio = 2131427501;
        public static final int setting_side_simplex = 2131427502;
        public static final int setting_size = 2131427503;
        public static final int setting_size_a4 = 2131427504;
        public static final int setting_size_adjust = 2131427505;
        public static final int setting_size_auto = 2131427506;
        public static final int setting_size_letter = 2131427507;

        private string() {}
    }
}
