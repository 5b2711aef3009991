/*
 * Holds arrays of styleable attribute ids, plus the position of each attribute inside its array,
 * in the same shape as generated R.styleable tables. A TypedArray from
 * obtainStyledAttributes(attrs, array) is read at these positions. CustomSeekbar reads its label,
 * unit, offset, amplitude and progress drawable this way.
 */
package jp.gr.java_conf.syou.tinysketch2;

public final class Attrs {
    public static final class Styleables {
        public static final int[] AdsAttrs = { 2130837504, 2130837505, 2130837506 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        /**
         * Each index constant must match the position of its id in the array. For example,
         * CustomSeekbar_label = 1 selects the second id.
         */
        public static final int[] CustomSeekbar = { 2130837507, 2130837517, 2130837518, 2130837519, 2130837520, 2130837521 };
        public static final int CustomSeekbar_amplitude = 0;
        public static final int CustomSeekbar_label = 1;
        public static final int CustomSeekbar_offset = 2;
        public static final int CustomSeekbar_progress = 3;
        public static final int CustomSeekbar_progressDrawable = 4;
        public static final int CustomSeekbar_unit = 5;
        /**
         * The FontFamily_* indices are declared after FontFamilyFont's, but they still index this
         * FontFamily array.
         */
        public static final int[] FontFamily = {
                2130837509, 2130837510, 2130837511, 2130837512,
                2130837513, 2130837514 };
        public static final int[] FontFamilyFont = {
                2130837508, 2130837515, 2130837516 };
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
