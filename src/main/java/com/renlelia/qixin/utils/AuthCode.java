/*
 * One shared instance holds the code from the last createBitmap call, so the screen shows that
 * bitmap and compares the input with getCode. Each createBitmap replaces the code, so a check must
 * use the latest drawing. getCode gives "" until the first drawing.
 */
package com.renlelia.qixin.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Picture check code for the login screen. createBitmap draws a new random code with noise lines;
 * getCode returns the code drawn last.
 */
public class AuthCode {

    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int CODE_LENGTH = 4;
    private static final int LINE_COUNT = 4;

    /**
     * Created lazily in getInstance, which is synchronized so two threads cannot create two
     * instances.
     */
    private static AuthCode sInstance;

    private final Random mRandom = new Random();
    private String mCode = "";

    public static synchronized AuthCode getInstance() {
        if (sInstance == null) {
            sInstance = new AuthCode();
        }
        return sInstance;
    }

    public Bitmap createBitmap(int width, int height) {
        // Clamped to 1, because Bitmap.createBitmap and Random.nextInt reject zero or negative
        // sizes.
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CHARS[mRandom.nextInt(CHARS.length)]);
        }
        mCode = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0xee, 0xee, 0xee));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(height * 0.6f);
        paint.setFakeBoldText(true);
        // The width is cut into CODE_LENGTH + 1 steps and character i starts at step * (i + 0.5);
        // width 200 gives step 40 and x at 20, 60, 100 and 140, with the last step left for glyph
        // width.
        float step = width / (float) (CODE_LENGTH + 1);
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(randomColor());
            paint.setTextSkewX(mRandom.nextFloat() * 0.6f - 0.3f);
            // Baseline is at 65% of the height, moved randomly by up to 10% of the height either
            // way.
            float y = height * 0.65f + (mRandom.nextFloat() - 0.5f) * height * 0.2f;
            canvas.drawText(String.valueOf(mCode.charAt(i)), step * (i + 0.5f), y, paint);
        }
        // Noise lines are about height / 30 thick and at least 1 px.
        paint.setStrokeWidth(Math.max(1f, height / 30f));
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(mRandom.nextInt(width), mRandom.nextInt(height),
                    mRandom.nextInt(width), mRandom.nextInt(height), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return mCode;
    }

    private int randomColor() {
        // Channels under 160 keep the marks dark against the light grey background.
        return Color.rgb(mRandom.nextInt(160), mRandom.nextInt(160), mRandom.nextInt(160));
    }
}
