package crl.android.pdfwriter;

/**
 * Wrapper class for accessing R resources
 */
@SuppressWarnings("all")
public final class R {

    public static final class string {
        public static final int app_name = 2131361807;
    }

    public static final class drawable {
        public static final int ic_action_search = 2130837645;
        public static final int ic_launcher = 2130837646;
    }

    public static final class style {
        public static final int AppTheme = 2131427417;
    }
}
