/*
 * Shared steps for the contact tests. These cover getting to the contacts tab and a team's
 * directory, building raw component requests for peers to send and checking their replies, and
 * clicking any visible text in any open window, dialogs and popups included. Subclasses get the
 * app host, server and peers from the inherited base.
 */
package com.renlelia.qixin.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.TwoUserTest;

import org.jivesoftware.smack.packet.IQ;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Steps the contact and card jobs share: the contacts tab, a team's directory, peers' requests, popup items. */
public abstract class ContactTest extends TwoUserTest {
    /**
     * Namespaces of the organisation and friend components, used both in request bodies and when
     * matching events at peers.
     */
    static final String ORG = "je:eim:org", FRIEND = "je:eim:friend";

    /** Shows every tab, then the contacts tab again (its page was two tabs away meanwhile), and returns one of its lists. */
    ListView contactsTab(MainActivity main, int list) {
        // Index 2 comes last, so the contacts tab ends up showing after every other tab has been
        // visited.
        showTabs(main, 1, 2, 3, 0, 2);
        return (ListView) main.findViewById(list);
    }

    /** Opens the (only) team of the contacts tab. */
    OrgContactActivity openTeam(MainActivity main) {
        final ListView teams = contactsTab(main, R.id.tenement_list);
        // Waits on child views rather than the adapter count, because the click needs a laid-out
        // row at index 0.
        host.waitUntil("team row", TIMEOUT, () -> teams.getChildCount() > 0);
        teams.performItemClick(teams.getChildAt(0), 0, 0);
        return host.waitFor(OrgContactActivity.class, TIMEOUT);
    }

    /** A request in a component namespace, as the app's own requests are sent. */
    static IQ iq(final String ns, final String body) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                // Wraps the body in a jeExtension element in the given namespace; the body is raw
                // XML and is not escaped.
                return "<jeExtension xmlns='" + ns + "'>" + body + "</jeExtension>";
            }
        };
        // Sent as SET; assertOk then expects the reply type RESULT.
        iq.setType(IQ.Type.SET);
        return iq;
    }

    static void assertOk(IQ reply) {
        assertNotNull("no answer", reply);
        // The failure message is the reply's error, or "null" when there is none.
        assertEquals(String.valueOf(reply.getError()), IQ.Type.RESULT, reply.getType());
    }

    /** Clicks the shown view (a popup's or dialog's item too) whose text is exactly text. */
    void clickText(String text) {
        List<View> roots = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched from the last one in the list, so a later-added popup or dialog
        // wins over the screen beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), text);
            if (v != null) {
                // Matched text is often a plain label inside a clickable row, so the search climbs
                // to the nearest ancestor with a click listener, or stops at the root.
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                v.performClick();
                // Stepping the host lets the work queued by the click run before the caller goes
                // on.
                host.step();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static View find(View v, String text) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact match of the whole text counts; "Bob" does not match "Bob Li".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first in child order, so the first matching descendant is returned.
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

}
