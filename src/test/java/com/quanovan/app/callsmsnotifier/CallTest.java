/*
 * Each test drives the app as the phone would. Phone.callState and Phone.dial send broadcasts to
 * the manifest's receivers and then run up to four main-looper tasks, starting, running and
 * stopping the speaking service along the way. Phone.spoken reads back what the application's
 * engine has said. The assertions cover the repeated announcement while a call rings, silence
 * after an answer, the stop on a missed call, the caller-name settings, and outgoing calls.
 */
package com.quanovan.app.callsmsnotifier;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls through the manifest's CallReceiver and the service, each ended with IDLE. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * The EXTRA_STATE strings that Phone.callState puts into each PHONE_STATE broadcast.
     */
    private static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    private static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    private static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    @Test
    public void ringAnnouncesTheContactRepeatedlyUntilAnswered() {
        Phone.engineReady(Phone.app().getTTS());
        // The saved number has a dash and the ringing number does not; the contacts provider
        // matches them with PhoneNumberUtils.compare, so the name is still found.
        Phone.contacts("Alice=555-1234");

        Phone.callState(RINGING, "5551234");
        // The default text before the name is empty and the text after it is "Calling", so the
        // expected announcement starts with a space.
        assertEquals(" Alice Calling", Phone.spoken().get(0));
        // Runs up to four more looper tasks; the repeats keep coming while it rings, so at least
        // three identical announcements must be there.
        Phone.run(4);
        assertTrue(Phone.spoken().size() >= 3);
        assertTrue(Phone.spoken().stream().allMatch(" Alice Calling"::equals));

        Phone.callState(OFFHOOK, "5551234");
        assertNull(Phone.service());
        // The count is taken after the answer, so the next four tasks must add nothing to it.
        int spoken = Phone.spoken().size();
        Phone.run(4);
        assertEquals(spoken, Phone.spoken().size());
        Phone.callState(IDLE, "5551234");
    }

    @Test
    public void answeredDuringThePauseBetweenRepeatsSpeaksNoMore() throws Exception {
        Phone.contacts("Alice=5551234");
        // The ring comes before the engine is ready, so nothing is spoken until the clock moves
        // 500 ms and one more task runs.
        Phone.callState(RINGING, "5551234");
        Phone.engineReady(Phone.app().getTTS());
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        Phone.run(1);
        assertEquals(Arrays.asList(" Alice Calling"), Phone.spoken());

        // onDone pauses between repeats while the answered call stops the service on another thread.
        Future<?> answered = Executors.newSingleThreadScheduledExecutor()
                .schedule(Phone.service()::onDestroy, 100, TimeUnit.MILLISECONDS);
        Phone.run(2);
        // Waits for the destroy to finish and rethrows anything it threw, so a failure on that
        // thread fails the test.
        answered.get();
        assertEquals(1, Phone.spoken().size());
        Phone.callState(IDLE, "5551234");
    }

    @Test
    public void missedCallStopsTheServiceAndTheSettingsShapeTheAnnouncement() {
        Phone.engineReady(Phone.app().getTTS());
        Phone.contacts("");
        SharedPref.saveStringValueInSharedPref(Phone.app(), "Call from", SharedPref.CALL_TEXT_BEFORE_CALLER_NAME_SHARED_PREF_KEY);
        SharedPref.saveStringValueInSharedPref(Phone.app(), "now", SharedPref.CALL_TEXT_AFTER_CALLER_NAME_SHARED_PREF_KEY);
        SharedPref.saveBooleanValueInSharedPref(Phone.app(), false, SharedPref.CALL_REPEAT_CALLER_NAME_SHARED_PREF_KEY);

        // No contact matches, so the expected text holds the number in groups of five digits; with
        // repeat off it is spoken just once.
        Phone.callState(RINGING, "123456789012");
        Phone.run(4);
        assertEquals(Arrays.asList("Call from 12345 67890 12  now"), Phone.spoken());
        // While the call still rings the service keeps running; the IDLE that turns it into a
        // missed call is what stops it.
        assertNotNull(Phone.service());

        Phone.callState(IDLE, "123456789012");
        assertNull(Phone.service());
    }

    @Test
    public void speakCallerOffStartsNoService() {
        SharedPref.saveBooleanValueInSharedPref(Phone.app(), false, SharedPref.CALL_SPEAK_CALLER_NAME_SHARED_PREF_KEY);
        // With speaking of the caller's name turned off, a ring starts no service at all.
        Phone.callState(RINGING, "5551234");
        assertNull(Phone.service());
        Phone.callState(IDLE, "5551234");
    }

    @Test
    public void outgoingCallSpeaksNothing() {
        Phone.engineReady(Phone.app().getTTS());
        // The dialled number comes only with NEW_OUTGOING_CALL; the OFFHOOK and IDLE broadcasts
        // that follow carry none.
        Phone.dial("5551234");
        Phone.callState(OFFHOOK, null);
        Phone.callState(IDLE, null);
        // The engine is ready, yet no service start is left waiting and nothing is spoken.
        assertNull(shadowOf(Phone.app()).getNextStartedService());
        assertEquals(Collections.emptyList(), Phone.spoken());
    }
}
