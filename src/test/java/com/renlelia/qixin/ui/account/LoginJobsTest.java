package com.renlelia.qixin.ui.account;

import com.renlelia.qixin.R;
import com.renlelia.qixin.host.AppTest;
import com.renlelia.qixin.host.Host;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.WizardActivity;

import org.junit.Test;

/** Account jobs from the program's start (jobs J01, J04, J05). */
public class LoginJobsTest extends AppTest {

    @Test
    public void newInstallLogsInByNumberAndPasswordThenNextStartLogsInByItself() {
        host.launch();
        host.waitFor(WizardActivity.class, TIMEOUT);
        host.click(R.id.wizard_start);
        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);
        host.typeInto(R.id.input_phone_num, "13800000002");
        host.click(R.id.next_step);
        host.waitFor(AccountLoginActivity.class, TIMEOUT);
        host.typeInto(R.id.input_auth_code, "bob12345");
        host.click(R.id.submit_btn);
        host.waitFor(MainActivity.class, TIMEOUT);

        // the next start: the saved account logs in by itself
        host.shutdown();
        host = new Host();
        host.launch();
        host.waitFor(MainActivity.class, TIMEOUT);
    }
}
