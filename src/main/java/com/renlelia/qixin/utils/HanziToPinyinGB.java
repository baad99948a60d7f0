/*
 * Gives callers the same shared HanziToPinyin instance, so tokens are identical whichever entry
 * point is used.
 */
package com.renlelia.qixin.utils;

/**
 * Converter for Gingerbread MR1 and older. The conversion no longer depends on the platform
 * collator, so it is the same as HanziToPinyin.
 */
public class HanziToPinyinGB {

    public static HanziToPinyin getInstance() {
        return HanziToPinyin.getInstance();
    }
}
