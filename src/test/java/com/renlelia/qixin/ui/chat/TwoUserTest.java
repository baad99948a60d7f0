package com.renlelia.qixin.ui.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.host.AppTest;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.utils.Utils;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-user jobs: the app logged in from the program's start as one seeded user, the other side a
 * plain Smack client (Peer).
 */
public abstract class TwoUserTest extends AppTest {
    private final List<Peer> peers = new ArrayList<Peer>();

    @After
    public void closePeers() {
        for (Peer p : peers) {
            p.close();
        }
    }

    protected Peer peer(String user) throws Exception {
        return peer(user, true);
    }

    /** A peer that gets no pushed messages when present is false (see Peer). */
    protected Peer peer(String user, boolean present) throws Exception {
        Peer p = new Peer(server, user, present);
        peers.add(p);
        return p;
    }

    /** Starts the program as the user (new install: wizard, number, password) and waits for the main screen. */
    protected MainActivity start(String user) {
        return loginAs(user);
    }

    /** Opens the chat with a seeded user the way the card and contact screens do. */
    protected ChatActivity chatWith(String user) {
        Utils.startChat(host.top(), ChatActivity.class, server.jid(user), user, 1);
        final ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        host.waitUntil("chat ready", TIMEOUT, () -> chat.mMessageListView != null);
        return chat;
    }

    /** The texts shown anywhere under a view. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The row of a list whose texts contain text, or null. */
    protected static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** In the forward picker: the recent contacts, then the named one, then yes. */
    protected void pickRecent(String name) {
        host.waitFor(ForwardMemberActivity.class, TIMEOUT);
        host.waitUntil("picker ready", TIMEOUT, () -> host.top().findViewById(R.id.recent_contacts) != null);
        host.click(R.id.recent_contacts);
        host.waitUntil("recent contacts", TIMEOUT, () -> row((ListView) host.view(R.id.fragment_recently), name) != null);
        ListView recent = (ListView) host.view(R.id.fragment_recently);
        View r = row(recent, name);
        recent.performItemClick(r, recent.getPositionForView(r), 0);
        host.step();
        confirm();
    }

    /** Picks an item by its text from the latest dialog shown that has it. */
    protected void pick(final String item) {
        final View[] v = new View[1];
        host.waitUntil("dialog item " + item, TIMEOUT, () -> {
            List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && v[0] == null; i--) {
                v[0] = shown.get(i).isShowing() ? clickable(shown.get(i).getWindow().getDecorView(), item) : null;
            }
            return v[0] != null;
        });
        v[0].performClick();
        host.step();
    }

    /** Presses the yes (positive) button of the latest dialog shown that has one. */
    protected void confirm() {
        final View[] yes = new View[1];
        host.waitUntil("a dialog to confirm", TIMEOUT, () -> (yes[0] = yesButton()) != null);
        yes[0].performClick();
        host.step();
    }

    private static View yesButton() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            View v = !d.isShowing() ? null : d instanceof MaterialDialog
                    ? ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE) : d.findViewById(R.id.btn_yes);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    /** The innermost view under root that takes clicks and shows text. */
    protected static View clickable(View root, String text) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = clickable(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return root.hasOnClickListeners() && texts(root).contains(text) ? root : null;
    }

    /** The app's core service, bound as a screen binds it. */
    protected ICoreService core() {
        final IBinder[] binder = new IBinder[1];
        app.bindService(new Intent().setComponent(new ComponentName(app, CoreService.class)), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.waitUntil("core service", TIMEOUT, () -> binder[0] != null);
        return ICoreService.Stub.asInterface(binder[0]);
    }
}
