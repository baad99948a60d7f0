/*
 * Another entry point to the single HanziToPinyin instance, so callers get exactly the tokens
 * HanziToPinyin.getInstance() would give.
 */
package com.renlelia.qixin.utils;

/**
 * Converter for ICS MR1 up to before Jelly Bean. The conversion no longer depends on the platform
 * collator, so it is the same as HanziToPinyin.
 */
public class HanziToPinyinICS {

    public static HanziToPinyin getInstance() {
        return HanziToPinyin.getInstance();
    }
}
