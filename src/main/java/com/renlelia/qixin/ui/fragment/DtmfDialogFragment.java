/*
 * Connects the Dialpad in its layout to the host activity. The host becomes the listener in
 * onAttach and is released in onDetach. Each key the pad reports arrives in onTrigger, which drops
 * the delete and call keys and forwards the rest with the call id from the arguments set by
 * newInstance.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.Dialpad;

/**
 * Dial pad shown over a running call: each digit key is handed to the host (OnDtmfListener) with
 * the call id, which sends it as a DTMF tone.
 */
public class DtmfDialogFragment extends DialogFragment implements Dialpad.OnDialKeyListener {

    private static final String EXTRA_CALL_ID = "call_id";

    public interface OnDtmfListener {
        void OnDtmf(int callId, int keyCode, int dialTone);
    }

    private OnDtmfListener mListener;

    /**
     * The call id travels in the arguments bundle, which stays with the fragment when it is
     * rebuilt.
     */
    public static DtmfDialogFragment newInstance(int callId) {
        DtmfDialogFragment fragment = new DtmfDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement OnDtmfListener gets nothing; keys are dropped silently in
        // onTrigger.
        if (activity instanceof OnDtmfListener) {
            mListener = (OnDtmfListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated from XML so that the pad wires its keys in onFinishInflate.
        View view = inflater.inflate(R.layout.dtmf_dialog_fragment, container, false);
        Dialpad dialpad = (Dialpad) view.findViewById(R.id.dtmf_dialpad);
        dialpad.setOnDialKeyListener(this);
        return view;
    }

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        // Delete and call are keys of the pad, not tones, so they are not forwarded.
        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_CALL) {
            return;
        }
        // The id is -1 when the fragment was made without newInstance's arguments.
        int callId = getArguments() == null ? -1 : getArguments().getInt(EXTRA_CALL_ID, -1);
        if (mListener != null) {
            mListener.OnDtmf(callId, keyCode, dialTone);
        }
    }

    @Override
    public void onLongPressed(int keyCode) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity and later keys go
        // nowhere.
        mListener = null;
    }
}
