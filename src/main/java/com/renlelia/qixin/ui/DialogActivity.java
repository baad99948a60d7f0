/*
 * Chooses the title and message from the request code and labels both buttons. On a tap it returns
 * RESULT_OK, with "YES" true only for the first button, then finishes. Leaving by back sets no
 * result, so the caller gets RESULT_CANCELED with no data.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.R;

/**
 * A yes/no question shown as an activity. The caller starts it for a result with the extra
 * "request_code", which picks the question; the answer comes back as the boolean extra "YES".
 */
public class DialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        int title;
        int message;
        // A missing extra reads as 0 and falls to the default case.
        switch (getIntent().getIntExtra("request_code", 0)) {
        case 20: // the admin dissolves the room
            title = R.string.dissolve_room;
            message = R.string.dissolve_room_msg;
            break;
        case 21: // a member quits the room
            title = R.string.exit_room;
            message = R.string.exit_room_msg;
            break;
        case 22: // empty the conference member list
        case 23:
            title = R.string.conf_clear_list;
            message = R.string.dialog_clear_conf_list_msg;
            break;
        case 24: // start a conference although some members have no phone picked
            title = R.string.tip;
            message = R.string.dialog_conf_no_phone_msg;
            break;
        default:
            title = R.string.tip;
            // 0 marks no message, so the content view keeps whatever text the layout gives it.
            message = 0;
            break;
        }
        ((TextView) findViewById(R.id.dialog_header)).setText(title);
        if (message != 0) {
            ((TextView) findViewById(R.id.dialog_content)).setText(message);
        }
        Button yes = (Button) findViewById(R.id.dialoge_Button1);
        yes.setText(R.string.yes);
        yes.setOnClickListener(this);
        Button no = (Button) findViewById(R.id.dialoge_Button2);
        no.setText(R.string.no);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        // Both buttons give RESULT_OK, so the caller must read "YES" to tell them apart: the first
        // button yields true, the second false.
        data.putExtra("YES", v.getId() == R.id.dialoge_Button1);
        setResult(RESULT_OK, data);
        finish();
    }
}
