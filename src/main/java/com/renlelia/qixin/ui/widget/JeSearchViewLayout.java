/*
 * Search box view that inflates search_view_layout into itself and reports edit events to an
 * optional JeSearchViewListener. Touching the field shows the clear button and calls
 * onShowSearchView. The clear button hides itself, empties the field and calls onClearInput, and
 * each text change is reported before and after through SearchEditWatcher. Only the two-argument
 * constructor inflates the layout and attaches these listeners.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renlelia.qixin.R;

public class JeSearchViewLayout extends RelativeLayout {

    private Context mContext;
    private View mView;

    private EditText mEditText;
    private ImageView mClearBtn;

    private JeSearchViewListener mListener;

    /**
     * Neither inflates nor wires anything, so mEditText and mClearBtn stay null.
     */
    public JeSearchViewLayout(Context context) {
        super(context);

    }

    public JeSearchViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mView = LayoutInflater.from(context).inflate(R.layout.search_view_layout, this);

        initViews();

        setListeners();

    }

    public JeSearchViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();

    }

    private void initViews() {
        mEditText = (EditText) findViewById(R.id.search_edit);
        mClearBtn = (ImageView) findViewById(R.id.search_clear_img);
    }

    private void setListeners() {
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClearBtn.setVisibility(View.GONE);
                // setText("") runs the text watcher synchronously, so the listener gets
                // onBeforeTextChanged and onAfterTextChanged("") before onClearInput.
                mEditText.setText("");

                if (mListener != null) {
                    mListener.onClearInput();
                }
            }
        });

        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN counts, so a gesture notifies once. Returning false leaves the
                // event to the EditText for focus and cursor handling.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mClearBtn.setVisibility(View.VISIBLE);
                    if (mListener != null) {
                        mListener.onShowSearchView();
                    }
                }
                return false;
            }
        });

        mEditText.addTextChangedListener(new SearchEditWatcher());
    }

    /**
     * Can be set at any time, including to null, because every callback checks for null first.
     */
    public void setSearchViewListener(JeSearchViewListener listener) {
        mListener = listener;
    }

    /**
     * Forwards the before and after callbacks, with the full text passed as a String after the
     * change; onTextChanged is not forwarded.
     */
    private class SearchEditWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mListener != null) {
                mListener.onBeforeTextChanged();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mListener != null) {
                mListener.onAfterTextChanged(s.toString());
            }
        }
    }



    public interface JeSearchViewListener {
        void onClearInput();
        void onAfterTextChanged(String s);
        void onBeforeTextChanged();
        void onShowSearchView();
    }
}
