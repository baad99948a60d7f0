/*
 * Turns a string into an ordered list of tokens for name matching. get walks the input once,
 * collecting ASCII letters and digits and emitting them as one token when any other character or
 * the end of input arrives. Each Han character is sent on its own through the shared
 * transliterator, which is built on first use. All callers share one instance through getInstance.
 */
package com.renlelia.qixin.utils;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Splits a name into tokens: a run of Latin letters or digits is one LATIN token, each Chinese
 * character is a PINYIN token whose target is its toneless pinyin in upper case ("张" gives
 * "ZHANG"), and any other character is an UNKNOWN token. Spaces only separate tokens. The pinyin
 * comes from the platform ICU transliterator.
 */
public class HanziToPinyin {

    private static HanziToPinyin sInstance;

    private Transliterator mTransliterator;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /**
     * Synchronized because the transliterator is created lazily and then shared by every caller of
     * the single instance.
     */
    private synchronized String toPinyin(String hanzi) {
        try {
            if (mTransliterator == null) {
                // Built on first use and kept. The compound id first romanizes Han, then folds
                // accented Latin to plain ASCII, so the tone marks disappear.
                mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            // Upper-cased with a fixed locale so the result does not depend on the device
            // language. Any RuntimeException from ICU gives null, which get turns into an UNKNOWN
            // token.
            return mTransliterator.transliterate(hanzi).trim().toUpperCase(Locale.ENGLISH);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Only ASCII letters and digits join a Latin run. Accented Latin letters and
            // full-width digits fall through to the per-character path.
            if (c < 0x80 && Character.isLetterOrDigit(c)) {
                latin.append(c);
                continue;
            }
            // Flushing before whitespace or any other character ends the run: "ab 12" gives the
            // LATIN tokens "ab" and "12", and "a张" gives "a" followed by a PINYIN token.
            flushLatin(latin, tokens);
            if (Character.isWhitespace(c)) {
                continue;
            }
            String s = String.valueOf(c);
            // Each char is handled alone, so a character outside the BMP arrives as two
            // surrogates. Neither is HAN, so it becomes two UNKNOWN tokens.
            String pinyin = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN ? toPinyin(s) : null;
            // A reading that is empty or holds anything but A-Z is not taken as pinyin, and the
            // character then stands for itself.
            if (pinyin != null && pinyin.length() > 0 && pinyin.matches("[A-Z]+")) {
                tokens.add(new Token(Token.PINYIN, s, pinyin));
            } else {
                tokens.add(new Token(Token.UNKNOWN, s, s));
            }
        }
        // Emits a run that reaches the end of the input.
        flushLatin(latin, tokens);
        return tokens;
    }

    private static void flushLatin(StringBuilder latin, ArrayList<Token> tokens) {
        if (latin.length() > 0) {
            String s = latin.toString();
            tokens.add(new Token(Token.LATIN, s, s));
            latin.setLength(0);
        }
    }
}
