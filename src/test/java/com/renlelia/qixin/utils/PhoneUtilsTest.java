/*
 * Checks PhoneUtils on sample numbers: recognising mobile numbers, cutting them down to eleven
 * digits, and tidying landline, extension and SIP forms.
 */
package com.renlelia.qixin.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The number rules the call, card and caller-ID jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PhoneUtilsTest {

    @Test
    public void mobileNumbersAreRecognisedAndReducedToTheirBase() {
        assertTrue(PhoneUtils.isMobileNumber("13800000001"));
        assertTrue(PhoneUtils.isMobileNumber("013800000001"));
        // isMobileNumber takes a leading 0 but not +86 or a 12 prefix, while
        // getMobilePhoneBaseNumber strips either prefix and gives "" for a landline.
        assertFalse(PhoneUtils.isMobileNumber("+8613800000001"));
        assertFalse(PhoneUtils.isMobileNumber("12800000001"));
        assertEquals("13800000001", PhoneUtils.getMobilePhoneBaseNumber("+8613800000001"));
        assertEquals("13800000001", PhoneUtils.getMobilePhoneBaseNumber("013800000001"));
        assertEquals("", PhoneUtils.getMobilePhoneBaseNumber("01012345678"));
        // Leading digits before an 11-digit 13x number, here 9 or 17, are cut; a short number
        // comes back as it is.
        assertEquals("13800000001", PhoneUtils.intercepPhoneNumWithPrefix("913800000001"));
        assertEquals("13800000001", PhoneUtils.intercepPhoneNumWithPrefix("1713800000001"));
        assertEquals("80012", PhoneUtils.intercepPhoneNumWithPrefix("80012"));
    }

    @Test
    public void landlinesLoseFormattingAndExtensions() {
        assertEquals("01012345678", PhoneUtils.replaceSpecialNum("+86 (10) 12345678"));
        assertEquals("13800000001", PhoneUtils.replaceSpecialNum("+86 138 0000 0001"));
        // The two 010 numbers have the same shape, yet only the one starting 6 is joined and loses
        // its extension, so the rule depends on the digits, not only on the dashes.
        assertEquals("01062345678", PhoneUtils.getSwitchBoard("010-62345678"));
        assertEquals("01062345678", PhoneUtils.getSwitchBoard("010-62345678-123"));
        assertEquals("010-12345678", PhoneUtils.getSwitchBoard("010-12345678"));
        assertEquals("123455678", PhoneUtils.formatWorkVoice("12345-5678"));
        // The first dash is dropped and the second one becomes a comma.
        assertEquals("0101234,56", PhoneUtils.formatWorkVoice("010-1234-56"));
        assertEquals("8001", PhoneUtils.getCallNum("sip:8001@127.0.0.1"));
        // A sip code is removed only at the start and only once: 80018001 keeps its second 8001.
        assertEquals("12", PhoneUtils.delSipCodeFromWorkPager("800112", "8001"));
        assertEquals("700112", PhoneUtils.delSipCodeFromWorkPager("700112", "8001"));
        assertEquals("8001", PhoneUtils.delSipCodeFromWorkPager("80018001", "8001"));
    }
}
