/*
 * Converts Chinese names to pinyin and reformats pinyin text. hanziToPinyin and hanziToShortPinyin
 * split a name into tokens with a converter and join them, either as capitalized syllables or as
 * lowercase initials. formatPinyinFromCSV recapitalizes comma-separated pinyin, and
 * containsChinese tests for ideographs.
 */
package com.renlelia.qixin.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseHelper
{
    public static String formatPinyinFromCSV(String pinyin)
    {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(pinyin))
        {
            // Starting at -1 makes the first character count as following a separator, so it is
            // uppercased; spaces are dropped, commas are kept, and the character after either is
            // uppercased, e.g. "zhang san,li si" gives "ZhangSan,LiSi".
            int spaceIndex = -1;
            char temp;
            for (int index = 0; index < pinyin.length(); ++index)
            {
                temp = pinyin.charAt(index);
                if ((temp == ' '))
                {
                    spaceIndex = index;
                } else if (temp == ',')
                {
                    spaceIndex = index;
                    sb.append(temp);
                } else if ((index - 1) == spaceIndex)
                {
                    sb.append(Character.toUpperCase(temp));
                } else
                {
                    sb.append(temp);
                }
            }
        }
        return sb.toString();
    }

    public static boolean containsChinese(String doc)
    {
        // Matches U+4E00 to U+9FA5, the main CJK Unified Ideographs block.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(doc);
        return m.find();
    }

    public static String hanziToPinyin(String chineseName)
    {
        ArrayList<HanziToPinyin.Token> tokens = null;
        // Picks a converter by platform version: one up to Gingerbread MR1, another from ICS MR1
        // to before Jelly Bean, and the default otherwise.
        if (AndroidVersion.isGingerbreadMr1OrLower())
        {
            // Gingerbread MR1 or lower
            tokens = HanziToPinyinGB.getInstance().get(chineseName);
        } else if (AndroidVersion.isIceCreamSandwichMr1OrHigher() && (!AndroidVersion.isJellyBeanOrHigher()))
        {
            // ICS MR1 up to before Jelly Bean
            tokens = HanziToPinyinICS.getInstance().get(chineseName);
        } else
        {
            // all other versions
            tokens = HanziToPinyin.getInstance().get(chineseName);
        }
        StringBuilder sb = new StringBuilder();
        if (tokens != null && tokens.size() > 0)
        {
            for (HanziToPinyin.Token token : tokens)
            {
                String result = null;
                // Type 2 tokens use their pinyin target and others keep their source; each becomes
                // first letter upper, rest lower, e.g. "zhang","san" gives "ZhangSan".
                if (2 == token.type)
                {
                    result = token.target;
                } else
                {
                    result = token.source;
                }
                sb.append(result.substring(0, 1).toUpperCase(Locale.ENGLISH));
                sb.append(result.substring(1).toLowerCase(Locale.ENGLISH));
            }
        }
        return sb.toString();
    }

    public static String hanziToShortPinyin(String chineseName)
    {
        ArrayList<HanziToPinyin.Token> tokens = null;
        tokens = HanziToPinyin.getInstance().get(chineseName);
        StringBuilder sb = new StringBuilder();
        if (tokens != null && tokens.size() > 0)
        {
            for (HanziToPinyin.Token token : tokens)
            {
                // This always uses the default converter; type 2 tokens give only their first
                // pinyin letter, so "zhang","san" yields "zs".
                if (2 == token.type)
                {
                    sb.append(token.target.substring(0, 1));
                } else
                {
                    sb.append(token.source);
                }
            }
        }
        return sb.toString().toLowerCase(Locale.ENGLISH);
    }

}
