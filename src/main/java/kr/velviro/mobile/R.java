package kr.velviro.mobile;

public final class R {
    private R() {
    }

    public static final class string {
        public static int request_status = 0x7f08001b;
        public static int futures_price_status = 0x7f080010;
        public static int request_error = 0x7f08001a;
        public static int capacity_count = 0x7f080009;
        public static int capacity_used = 0x7f08000c;
        public static int capacity_margin = 0x7f08000a;

        private string() {
        }

        public static int futures_price = 0x7f08000f;
        public static int account_identity = 0x7f080000;

        public static int live_active = 0x7f080011;
        public static int live_inactive = 0x7f080012;
        public static int live_status = 0x7f080013;

        public static int mode_real = 0x7f080014;
        public static int mode_test = 0x7f080015;
        public static int mode_unknown = 0x7f080016;
        public static int mutation_error = 0x7f080017;
        public static int capacity_unit = 0x7f08000b;
        public static int transport_status = 0x7f08001d;
        public static int execution_real_detail = 0x7f08000d;

        public static int portfolio_source = 0x7f080019;
        public static int portfolio_observation = 0x7f080018;

        public static int execution_test_detail = 0x7f08000e;
    }

    public static final class xml {
        public static int update_paths = 0x7f0b0001;
        public static int data_extraction_rules = 0x7f0b0000;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        public static int AppThemeBase = 0x7f090001;

        private style() {
        }
    }
}
