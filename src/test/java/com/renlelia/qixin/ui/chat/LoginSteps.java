package com.renlelia.qixin.ui.chat;

import com.renlelia.qixin.R;
import com.renlelia.qixin.host.Host;
import com.renlelia.qixin.ui.WizardActivity;
import com.renlelia.qixin.ui.account.AccountInputPhoneActivity;
import com.renlelia.qixin.ui.account.AccountLoginActivity;

import stubserver.StubServer;

/** Placeholder until the login path is up: the new-install login by number and password. */
final class LoginSteps {
    private static final String[][] PHONES = {{"alice", "13800000001"}, {"bob", "13800000002"},
        {"carol", "13800000003"}, {"dave", "13800000004"}};

    static void login(Host host, StubServer server, String user) {
        String phone = null;
        for (String[] p : PHONES) {
            if (p[0].equals(user)) {
                phone = p[1];
            }
        }
        host.launch();
        host.waitFor(WizardActivity.class, 20000);
        host.click(R.id.wizard_start);
        host.waitFor(AccountInputPhoneActivity.class, 20000);
        host.typeInto(R.id.input_phone_num, phone);
        host.click(R.id.next_step);
        host.waitFor(AccountLoginActivity.class, 20000);
        host.typeInto(R.id.input_auth_code, server.password(user));
        host.click(R.id.submit_btn);
    }
}
