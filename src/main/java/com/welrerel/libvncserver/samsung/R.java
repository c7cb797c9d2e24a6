package com.welrerel.libvncserver.samsung;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165268;
        public static final int activity_vertical_margin = 2131165269;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230866;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131492897;

        private layout() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131820588;
        public static final int app_name = 2131820624;
        public static final int hello_world = 2131820776;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131886088;
        public static final int AppTheme = 2131886089;

        private style() {
        }
    }
}
