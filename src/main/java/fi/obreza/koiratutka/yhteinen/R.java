package fi.obreza.koiratutka.yhteinen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {

    private R() {
    }

    public static final class xml {
        public static int ei_varmuuskopiota = 2131492864;

        private xml() {
        }
    }

    public static final class color {
        public static int metsa = 2130837508;
        public static int oranssi = 2130837511;
        public static int tumma = 2130837512;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_stat_tutka = 2130968582;
        public static int ic_tutka = 2130968583;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_Koiratutka = 2131361801;
        public static int Theme_Koiratutka_Tumma = 2131361802;

        private style() {
        }
    }
}
