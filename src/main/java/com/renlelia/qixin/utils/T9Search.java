/*
 * Builds the keypad digit string used to match typed digits against a name, mapping each letter by
 * its position in KEYS.
 */
package com.renlelia.qixin.utils;

/**
 * Maps letters to the digits of a phone keypad, one digit per character, so an offset in the
 * digit string is the same offset in the name: "zhang" gives "94264". Digits stay as they are and
 * any other character is kept unchanged.
 */
public class T9Search {

    /**
     * Indexed by the letter's offset from 'a': 'a' to 'c' give 2, 'p' to 's' give 7, and 'w' to
     * 'z' give 9.
     */
    private static final String KEYS = "22233344455566677778889999";

    public static String nameToNumber(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = Character.toLowerCase(name.charAt(i));
            if (c >= 'a' && c <= 'z') {
                sb.append(KEYS.charAt(c - 'a'));
            } else {
                // The original character is appended, so a non-ASCII letter stays as written,
                // upper case included.
                sb.append(name.charAt(i));
            }
        }
        return sb.toString();
    }
}
