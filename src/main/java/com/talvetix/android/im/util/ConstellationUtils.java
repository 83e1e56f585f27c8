package com.talvetix.android.im.util;

/**
 * The star sign of a birthday.
 */
public class ConstellationUtils {

    /**
     * The first day of the sign that ends in each month; earlier days belong to the sign before.
     */
    private static final int[] FIRST_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    private static final String[] SIGNS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};

    /**
     * month runs from 1 to 12. For example, 3-20 is 双鱼座 and 3-21 is 白羊座.
     */
    public static String getConstellation(int month, int day) {
        return day < FIRST_DAYS[month - 1] ? SIGNS[month - 1] : SIGNS[month];
    }
}
