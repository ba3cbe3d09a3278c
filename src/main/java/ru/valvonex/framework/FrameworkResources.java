/*
 * Mirrors the nested-class shape of Android's generated R class, but every field is a mutable
 * static rather than a constant, so its values are set at run time. Each field starts at Java's
 * default: 0 for the ints and null for the two int[] arrays. It keeps that value until something
 * assigns it, so a read before assignment yields 0 or null.
 */
package ru.valvonex.framework;

/**
 * Resource ids of the framework's views, filled in by the application at start.
 */
public class FrameworkResources {
    /**
     * These fields are not final, so the compiler cannot inline them as constants. Every read gets
     * whatever was last assigned at that moment.
     */
    public static class R {
        public static class dimen {
            public static int progress_loader_size;
        }
        public static class drawable {
            public static int shadow_left;
            public static int shadow_right;
            public static int title;
        }
        public static class id {
            public static int input_search;
            public static int main_page_title_back;
            public static int main_page_title_left_page;
            public static int open_context_menu_button;
        }
        public static class layout {
            public static int loader_image;
            public static int search_screen;
        }
        public static class string {
            public static int error_1001;
            public static int error_1002;
            public static int error_1003;
            public static int error_1005_1;
            public static int error_1005_2;
            public static int error_1006;
            public static int error_1007;
            public static int error_2001;
            public static int error_2002;
            public static int error_2004;
            public static int error_2005;
            public static int error_connection;
            public static int error_default;
            public static int is_tablet;
            public static int poster_suffix;
        }
        public static class style {
            public static int AppThemeDialogDark;
            public static int AppThemeDialogLight;
        }
        /**
         * HorizontalListView and SlidingMenu are the only array fields, and they stay null until
         * assigned. The int fields that share their name as a prefix stay 0 until assigned.
         */
        public static class styleable {
            public static int[] HorizontalListView;
            public static int HorizontalListView_android_choiceMode;
            public static int HorizontalListView_android_drawSelectorOnTop;
            public static int HorizontalListView_android_listSelector;
            public static int HorizontalListView_android_orientation;
            public static int[] SlidingMenu;
            public static int SlidingMenu_aboveTouchMode;
            public static int SlidingMenu_behindOffset;
            public static int SlidingMenu_behindScrollScale;
            public static int SlidingMenu_behindTouchMode;
            public static int SlidingMenu_behindWidth;
            public static int SlidingMenu_selectorDrawable;
            public static int SlidingMenu_shadowDrawable;
            public static int SlidingMenu_shadowWidth;
            public static int SlidingMenu_viewAbove;
            public static int SlidingMenu_viewBehind;
        }
    }
}
