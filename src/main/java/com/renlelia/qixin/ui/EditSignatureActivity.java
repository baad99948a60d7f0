/*
 * Edits one text, such as the profile signature, with a live "len/max" counter and a cap on its
 * measured length. The title, starting text, hint and cap come from intent extras. Leaving by the
 * back key or the back button always returns RESULT_OK with the current text, so the caller gets a
 * result whether or not the text changed.
 */
package com.renlelia.qixin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.Utils;

/**
 * Edits a length-limited text and returns it as the "content" extra.
 */
public class EditSignatureActivity extends JeActivity implements View.OnClickListener {
    private static final String TAG = EditSignatureActivity.class.getSimpleName();

    private String mTitleText = "";
    private String mEditContent = "";
    private String mHitContent = "";
    private int mMaxLength = 0;

    private TextView mTextEditCount;
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_signature);

        // get informations;
        mTitleText = getIntent().getStringExtra("title");
        mEditContent = getIntent().getStringExtra("content");
        mHitContent = getIntent().getStringExtra("hitContent");
        // Defaults to 0 when the extra is missing, and then any non-empty text is over the cap.
        mMaxLength = getIntent().getIntExtra("maxlength", 0);

        // The order matters: the action bar title and initViews read the fields just filled from
        // the intent.
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mTextEditCount = (TextView) getViewById(R.id.text_count);

        mEditText = (EditText) getViewById(R.id.text_edit);
        mEditText.addTextChangedListener(new TextWatcher() {

            private int editStart;

            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After typing, the caret sits just past the newest char, so deleting at
                // editStart-1 removes that char. For example, with max 64 and characters that each
                // count 1, a 65th char typed at the end is deleted and the counter shows 64/64.
                editStart = mEditText.getSelectionStart();
                editEnd = mEditText.getSelectionEnd();

                int len = Utils.countStringLength(s.toString());
                if (len > mMaxLength) {
                    // A caret at 0 is moved to 1 so that the delete range stays valid; the first
                    // char is then removed.
                    if (editStart < 1) {
                        editStart = 1;
                        editEnd = Math.max(editEnd, 1);
                    }
                    // This removes the char before the caret plus any selection. Changing s
                    // re-enters this callback, so an overshooting paste is trimmed one char per
                    // pass, and the re-entered passes overwrite editStart.
                    int tempSelection = editStart - 1;
                    s.delete(editStart - 1, editEnd);

                    mEditText.setText(s);
                    // The passes that setText re-entered may have shortened the text further.
                    mEditText.setSelection(Math.min(tempSelection, mEditText.length()));
                    len = Utils.countStringLength(s.toString());
                }
                mTextEditCount.setText(len + "/" + mMaxLength);
            }
        });

        mEditText.setHint(mHitContent);
        // Setting the starting text runs afterTextChanged, so an overlong start is trimmed and the
        // counter filled before any typing. mEditContent must be non-null here because length() is
        // called on it.
        mEditText.setText(mEditContent);
        mEditText.setSelection(mEditContent.length());
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void initActionBar() {
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout6, null);
        ((TextView) headView.findViewById(R.id.titleText)).setText(mTitleText);
        ((View) headView.findViewById(R.id.tab_back)).setOnClickListener(this);
        headView.findViewById(R.id.tab_more).setVisibility(View.INVISIBLE);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(headView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        enforceCustomViewMatchActionbar(headView);
    }

    @Override
    protected void initOnService() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard even when the activity ends without going through goBack.
        hideKeyBord();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The back key is consumed and handled like the back button, so a result is always set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back: {
                goBack();
            }
            break;

            default:
                break;
        }
    }

    private void goBack() {
        Intent intent = new Intent();
        intent.putExtra("content", mEditText.getText().toString());
        setResult(RESULT_OK, intent);
        hideKeyBord();
        finish();
    }

    private void hideKeyBord() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token. HIDE_NOT_ALWAYS leaves in place a keyboard the user
        // opened explicitly.
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView()
                .getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
