package fi.obreza.koiratutka.kayttaja;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 2131296259;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }
}
