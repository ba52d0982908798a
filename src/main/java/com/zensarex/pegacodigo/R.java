package com.zensarex.pegacodigo;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_barra = 0x7f050000;
        public static int ic_launcher_fondo = 0x7f050007;
        public static int ic_launcher_frente = 0x7f050008;
        public static int ic_notificacion = 0x7f050009;
        public static int logo_pegacodigo = 0x7f05000a;
        public static int transparente = 0x7f050018;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Pegacodigo = 0x7f0b0005;
    }
}
