package de.telranix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int glut = 2130837508;
        public static int grund = 2130837509;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_meldung = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_hintergrund = 2131230720;
        public static int ic_launcher = 2131230721;
        public static int ic_vorne = 2131230722;
    }

    public static final class style {
        private style() {}

        public static int Thema = 2131361797;
    }

    public static final class xml {
        private xml() {}

        public static int datenregeln = 2131492864;
    }
}
