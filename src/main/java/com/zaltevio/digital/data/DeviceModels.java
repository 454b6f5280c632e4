/*
 * Lists the supported DACs: supportedIds holds one vendor/product id pair per model, and Model
 * gives each model its display-name string, image and part number. Because the row order follows
 * Model's declaration order, adding or moving a model means changing both together. fromPosition
 * turns an index back into its Model.
 */
package com.zaltevio.digital.data;

import android.content.Context;

import com.zaltevio.digital.R;

public class DeviceModels {

    /**
     * Vendor and product ids of the supported DACs, in the order of {@link Model}.
     */
    public static final int[][] supportedIds = {
            {0x282b, 0x2f},
            {0xbda, 0x39},
            {0xbda, 0x3a},
            {0xbda, 0x48f0},
            {0xbda, 0x4900},
            {0x282b, 0x39},
            {0x282b, 0x3a},
    };

    public enum Model {
        ZD1(R.string.model_zd1, R.drawable.model_zd1, "ZD1"),
        ZD2(R.string.model_zd2, R.drawable.model_zd2, "ZD2"),
        ZD3(R.string.model_zd3, R.drawable.model_zd3, "ZD3"),
        ZD4(R.string.model_zd4, R.drawable.model_zd4, "ZD4"),
        ZD5(R.string.model_zd5, R.drawable.model_zd5, "ZD5"),
        ZD6(R.string.model_zd6, R.drawable.model_zd6, "ZD6"),
        ZD7(R.string.model_zd7, R.drawable.model_zd7, "ZD7");

        private final int nameRes;
        private final int imageRes;
        private final String partNumber;

        Model(int nameRes, int imageRes, String partNumber) {
            this.nameRes = nameRes;
            this.imageRes = imageRes;
            this.partNumber = partNumber;
        }

        /**
         * A position outside 0..6 throws ArrayIndexOutOfBoundsException.
         */
        public static Model fromPosition(int position) {
            return values()[position];
        }
    }

    public static String getName(Context context, Model model) {
        return context.getString(model.nameRes);
    }

    public static int getImageRes(Model model) {
        return model.imageRes;
    }

    public static String getPartNumber(Model model) {
        return model.partNumber;
    }
}
