package io.github.quavalio.strongholdprotocol;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;
        public static int sp_accent = 2130771969;
        public static int sp_bg = 2130771970;
        public static int sp_card = 2130771971;
        public static int sp_err = 2130771972;
        public static int sp_input = 2130771973;
        public static int sp_stroke = 2130771974;
        public static int sp_text = 2130771975;
        public static int sp_text_dim = 2130771976;
        public static int sp_warn = 2130771977;

        private color() {
        }
    }

    public static final class drawable {
        public static int card_bg = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int input_bg = 2130837506;

        private drawable() {
        }
    }

    public static final class id {
        public static int bar = 2130903040;
        public static int err_server = 2130903041;
        public static int err_text = 2130903042;
        public static int err_title = 2130903043;
        public static int error = 2130903044;
        public static int error_box = 2130903045;
        public static int error_retry = 2130903046;
        public static int error_text = 2130903047;
        public static int notice = 2130903048;
        public static int notice_text = 2130903049;
        public static int retry = 2130903050;
        public static int root = 2130903051;
        public static int switch_server = 2130903052;
        public static int webhost = 2130903053;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_connect = 2130968576;
        public static int activity_game = 2130968577;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_round = 2131034113;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_retry = 2131099648;
        public static int action_switch_server = 2131099649;
        public static int app_name = 2131099650;
        public static int load_failed = 2131099651;
        public static int load_failed_hint = 2131099652;
        public static int renderer_restart = 2131099653;
        public static int resolving_server = 2131099654;
        public static int update_app_missing = 2131099655;
        public static int update_app_noinstaller = 2131099656;
        public static int update_app_permission = 2131099657;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131165184;
        public static int GameTheme = 2131165185;

        private style() {
        }
    }
}
