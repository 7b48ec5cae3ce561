package com.quareto.adslibrary;

public final class R {
    public static final class anim {
        public static final int scale_anim = 2131034123;
    }

    public static final class color {
        public static final int colorAccent = 2131427369;
        public static final int colorPrimary = 2131427371;
        public static final int colorPrimaryDark = 2131427372;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230752;
        public static final int activity_vertical_margin = 2131230810;
    }

    public static final class drawable {
        public static final int adloading1 = 2130837587;
        public static final int adloading10 = 2130837588;
        public static final int adloading11 = 2130837589;
        public static final int adloading12 = 2130837590;
        public static final int adloading2 = 2130837591;
        public static final int adloading3 = 2130837592;
        public static final int adloading4 = 2130837593;
        public static final int adloading5 = 2130837594;
        public static final int adloading6 = 2130837595;
        public static final int adloading7 = 2130837596;
        public static final int adloading8 = 2130837597;
        public static final int adloading9 = 2130837598;
        public static final int close = 2130837660;
        public static final int error_image = 2130837682;
        public static final int error_image1 = 2130837683;
    }

    public static final class id {
        public static final int app_icon = 2131558693;
        public static final int app_name = 2131558574;
        public static final int close = 2131558562;
        public static final int gridView = 2131558696;
        public static final int image = 2131558517;
        public static final int ll = 2131558694;
        public static final int otherapps = 2131558695;
    }

    public static final class layout {
        public static final int activity_interstitial = 2130968603;
        public static final int moreapp_ad_item = 2130968616;
        public static final int moreapp_ad_layout = 2130968617;
    }

    public static final class string {
        public static final int app_name = 2131165289;
        public static final int otherapps = 2131165377;
    }

    public static final class style {
        public static final int AppTheme = 2131296420;
    }
}
