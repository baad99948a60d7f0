/*
 * Binds to the core service in onCreate and builds the list only once the binder arrives: it
 * fetches the member's Vcard, shows its phones in a multiple-choice list and ticks the ones
 * already checked. A button click writes the ticks back onto that Vcard's PhoneNum objects and
 * closes the dialog. onDestroy unbinds only if the bind succeeded.
 */
package com.renlelia.qixin.conference;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;

import java.util.List;

/**
 * Lets the user choose which phones of a conference member (extra "jid") are called. OK keeps the
 * ticked phones; delete unticks them all and takes the member out of the conference list.
 */
public class PickPhoneNumberDialogActivity extends Activity implements View.OnClickListener {

    /**
     * An explicit component, so the bind reaches exactly that service class.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    private ListView mListView;
    private Vcard mVcard;
    /**
     * Holds bindService's result; onDestroy unbinds only when it was true.
     */
    private boolean mBinded;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mVcard = ICoreService.Stub.asInterface(service).getContactManager()
                        .getCheckedVcard(getIntent().getStringExtra("jid"));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // If the member is not found, or the remote call fails, the dialog closes before
            // anything is shown.
            if (mVcard == null) {
                finish();
                return;
            }
            ((TextView) findViewById(R.id.dialog_list_title)).setText(mVcard.getNickName());
            List<PhoneNum> phones = mVcard.getPhoneList();
            mListView.setAdapter(new ArrayAdapter<PhoneNum>(PickPhoneNumberDialogActivity.this,
                    android.R.layout.simple_list_item_multiple_choice, phones) {
                @Override
                public View getView(int position, View convertView, android.view.ViewGroup parent) {
                    TextView v = (TextView) super.getView(position, convertView, parent);
                    // Shows only the number; ArrayAdapter would otherwise show
                    // PhoneNum.toString().
                    v.setText(getItem(position).getPhoneNum());
                    return v;
                }
            });
            // Ticks must be set after setAdapter, and list positions match phones indexes because
            // the adapter holds the same list.
            for (int i = 0; i < phones.size(); i++) {
                mListView.setItemChecked(i, phones.get(i).isCheck());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_member_phone);
        findViewById(R.id.dialog_list_name_edit).setVisibility(View.GONE);
        mListView = (ListView) findViewById(R.id.dialog_list_pick_num_list_view);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.pick_phone_button_ok).setOnClickListener(this);
        findViewById(R.id.pick_phone_button_delete).setOnClickListener(this);
        // Everything that needs data waits for onServiceConnected; until then the list is empty.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        // A click before the service connects finds mVcard null and just closes the dialog.
        if (mVcard != null) {
            boolean delete = v.getId() == R.id.pick_phone_button_delete;
            boolean anyChecked = false;
            List<PhoneNum> phones = mVcard.getPhoneList();
            for (int i = 0; i < phones.size(); i++) {
                // Delete forces every phone to false; OK copies each row's tick.
                boolean check = !delete && mListView.isItemChecked(i);
                phones.get(i).setCheck(check);
                anyChecked |= check;
            }
            // With 2 of 3 phones ticked the member stays in the conference; with none ticked, or
            // after delete, the member is taken out.
            mVcard.setCheckInConference(anyChecked);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }
        super.onDestroy();
    }
}
