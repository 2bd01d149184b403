/*
 * Checks that an SMS delivered through Phone.sms is spoken once, with the sender's contact name
 * and the body. It also checks how the SMS settings shorten the announcement or suppress it.
 */
package com.quanovan.app.callsmsnotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * 88 characters, more than the 70 that fit in one PDU, so Phone.pdus splits it into two parts
     * of at most 67.
     */
    private static final String LONG_BODY = "Running late, the train stopped outside the station for twenty minutes. See you at eight";

    @Test
    public void smsInPartsSpeaksSenderAndBodyOnceThenStops() {
        Phone.engineReady(Phone.app().getTTS());
        // The number is stored with spaces and arrives without them; PhoneNumberUtils.compare
        // still matches the two.
        Phone.contacts("Bob=+44 20 7946 0000");

        Phone.sms("+442079460000", LONG_BODY);

        // The two parts come back as one body, spoken after the name and a newline and ending with
        // a full stop.
        assertEquals(Arrays.asList("SMS from Bob \n" + LONG_BODY + "."), Phone.spoken());
        assertNull(Phone.service());
    }

    @Test
    public void readContentOffLeavesOutTheBodyAndReadSenderOffStartsNoService() {
        Phone.engineReady(Phone.app().getTTS());
        Phone.contacts("");
        SharedPref.saveBooleanValueInSharedPref(Phone.app(), false, SharedPref.SMS_READ_MESSAGE_CONTENT_SHARED_PREF_KEY);
        Phone.sms("5559876", "Hi");
        // No contact matches, so the number is spoken in digit groups, and with message content
        // off nothing follows it.
        assertEquals(Arrays.asList("SMS from 55598 76  "), Phone.spoken());

        SharedPref.saveBooleanValueInSharedPref(Phone.app(), false, SharedPref.SMS_READ_SENDER_NAME_SHARED_PREF_KEY);
        Phone.sms("5559876", "Hi");
        // With reading of the sender turned off, no service start is left waiting and nothing more
        // is spoken.
        assertNull(shadowOf(Phone.app()).getNextStartedService());
        assertEquals(1, Phone.spoken().size());
    }
}
