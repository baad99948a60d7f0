/*
 * Full-screen viewer for a single message text. onCreate sets the layout, hides the action bar,
 * fills the text view from the intent and then wires the taps, in that order; initViews must run
 * before setListeners because the listeners are attached to mTextView. Closing always goes through
 * finish, which plays the zoom exit animation.
 */
package com.renlelia.qixin.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.SmileyUtils;

/**
 * Shows one message text (extra "show_text") large and full screen, with its smileys; a tap
 * anywhere closes it again.
 */
public class ShowTextActivity extends JeActivity {

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_text);
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void initViews() {
        mTextView = getViewById(R.id.show_text);
        String text = getIntent().getStringExtra("show_text");
        // A missing or null extra becomes "" so the smiley parser always receives a string.
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        // The text is parsed into smiley spans before display, with 60 passed as the size argument
        // to SmileyUtils.
        mTextView.setText(SmileyUtils.parseSmileySpans(this, text, 60));
        // A scrolling movement method lets text longer than the screen scroll inside the TextView
        // itself.
        mTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void setListeners() {
        mTextView.setOnClickListener(this);
        // Both the text and the surrounding layout close the screen, so a tap outside the text
        // also works.
        getViewById(R.id.show_text_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // An enter animation of 0 means the screen underneath appears with no animation while this
        // one zooms out.
        overridePendingTransition(0, R.anim.zoom_exit);
    }
}
