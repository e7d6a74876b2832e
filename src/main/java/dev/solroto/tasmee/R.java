package dev.solroto.tasmee;

public final class R {
    private R() {}
    public static final class raw {
        private raw() {}
        public static int silence = 2131296256;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_Tasmee = 2131427337;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968582;
        public static int ic_stat = 2130968583;
    }

    public static final class font {
        private font() {}
        public static int amiri_quran = 2131034112;
        public static int noto_naskh_arabic = 2131034113;
        public static int scheherazade_new = 2131034114;
    }
}
