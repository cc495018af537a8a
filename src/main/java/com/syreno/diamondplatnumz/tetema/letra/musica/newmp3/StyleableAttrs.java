package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Attribute arrays for custom views, taken from the generated R.
 */
final class StyleableAttrs {

    /** Styleable arrays by view name. */
    static final class Styleable {

        /**
         * AspectRatioImageView's attrs, sorted by id: 0 driver, 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
