/*
 * Stores two contact cards and checks how phone numbers are matched to names, jids and number
 * types. The user preferences hold a sip_code of 8001 that the helper combines with the short SIP
 * number. Bob's stored 800112 reads back as 12, and either form finds him.
 */
package com.renlelia.qixin.providers;

import android.content.Context;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Who a number belongs to: the caller's name on calls and call logs and the card's numbers. */
@RunWith(RobolectricTestRunner.class)
public class VcardHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VcardHelper vcards;

    private void card(String jid, String name, String cells, String sip) {
        Vcard v = new Vcard(jid);
        v.setNickName(name);
        // Several work numbers go into one string, separated by semicolons; Bob's second one,
        // 01062345678, is matched as an other number.
        v.setWorkCell(new PhoneNum(cells, 1));
        v.setSipAccount(new PhoneNum(sip, 0));
        vcards.addVcard(v);
    }

    @Before
    public void setUp() {
        SessionHelperTest.openUserDb(context);
        PrefUtils.createUserPref(context, "unit");
        // The helper reads sip_code from the user preference file, so it is written before the
        // cards are added.
        context.getSharedPreferences(PrefUtils.fileName, 0).edit().putString("sip_code", "8001").commit();
        vcards = new VcardHelper(context);
        card("bob@eim.local", "Bob", "13800000002;01062345678", "800112");
        card("carol@eim.local", "Carol", "13800000003", "800113");
    }

    @Test
    public void numbersMatchByMobileTailOrSipAccountWithOrWithoutCode() {
        // A +86 prefix still finds Bob by the tail of his mobile, and 12 finds him through the SIP
        // code. An unknown number gives an empty string here, but the unknown label from
        // getNickNameByCallnumber.
        assertEquals("Bob", vcards.matchNicknameByNumber("+8613800000002", context));
        assertEquals("Bob", vcards.matchNicknameByNumber("12", context));
        assertEquals("Carol", vcards.matchNicknameByNumber("800113", context));
        assertEquals("", vcards.matchNicknameByNumber("13900000009", context));
        assertEquals(context.getString(R.string.unknown), vcards.getNickNameByCallnumber("99"));
        assertEquals("pager", vcards.matchNumberType(context, "13"));
        assertEquals("mobile", vcards.matchNumberType(context, "013800000003"));
        assertEquals("other", vcards.matchNumberType(context, "01062345678"));
        assertEquals("carol@eim.local", vcards.getJidByWorkCell(context, "13800000003"));
        assertEquals("bob@eim.local", vcards.getJidFromSipAccountOrWorkCell("800112"));
    }

    @Test
    public void cardShowsTheShortNumberWithoutTheSipCode() {
        Vcard bob = vcards.getVcardById("bob@eim.local");
        assertEquals("Bob", bob.getNickName());
        assertEquals("12", bob.getSipAccount().getPhoneNum());
        assertEquals("13800000002;01062345678", bob.getWorkCell().getPhoneNum());
        // A card stored without a gender reads back as 0.
        assertEquals("0", bob.getSex());
        assertEquals(null, vcards.getVcardById("nobody@eim.local"));
    }
}
