package lib.image.config;

import lib.image.R;

public class IlbConfig {
    /**
     * Drawables offered by the editor's sticker list, in list order: the app's free chat sticker
     * set.
     */
    public static int[] stickers = {
            R.drawable.s6_01, R.drawable.s6_02, R.drawable.s6_03, R.drawable.s6_04, R.drawable.s6_05,
            R.drawable.s6_06, R.drawable.s6_07, R.drawable.s6_08, R.drawable.s6_09, R.drawable.s6_10,
            R.drawable.s6_11, R.drawable.s6_12, R.drawable.s6_13, R.drawable.s6_14, R.drawable.s6_15,
            R.drawable.s6_16, R.drawable.s6_17, R.drawable.s6_18, R.drawable.s6_19, R.drawable.s6_20};
}
