/*
 * Stand-in for the TagView library (me.kaede.tagview), which is not served: one label and its
 * look.
 */
package me.kaede.tagview;

import android.graphics.Color;

public class Tag {

    public String text;
    public int tagTextColor = Color.WHITE;
    public float tagTextSize = 14f;
    public int layoutColor = Color.rgb(0x49, 0xc1, 0x20);
    public int layoutColorPress = Color.rgb(0x3a, 0x9a, 0x1a);
    public float radius = 100f;
    public float layoutBorderSize = 0f;
    public int layoutBorderColor = Color.WHITE;

    public Tag(String text) {
        this.text = text;
    }
}
