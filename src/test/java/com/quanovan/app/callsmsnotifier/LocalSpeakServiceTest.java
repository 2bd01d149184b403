/*
 * Tests the speaking service on its own. It must wait for the engine to report ready before it
 * speaks. When it is started for the test tab, it speaks once and stops itself, which Phone.run
 * notices before destroying it.
 */
package com.quanovan.app.callsmsnotifier;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalSpeakServiceTest {

    @Test
    public void waitsForTheEngineAndSpeaksOnceItIsReady() {
        Phone.contacts("Alice=5551234");
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertNotNull(Phone.service());

        // A second and a half passes with the engine not ready, and nothing may be spoken in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Collections.emptyList(), Phone.spoken());

        Phone.engineReady(Phone.app().getTTS());
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // After the engine reports ready, 500 ms on the clock and one task are enough for the
        // first announcement.
        Phone.run(1);
        assertEquals(Arrays.asList(" Alice Calling"), Phone.spoken());
        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, "5551234");
    }

    @Test
    public void testTabSpeaksVoiceTestingOnceThenStops() {
        Phone.engineReady(Phone.app().getTTS());
        // Started directly with the test-tab flag rather than through a broadcast.
        Phone.app().startService(new Intent(Phone.app(), LocalSpeakService.class)
                .putExtra(ConstantUtil.INTENT_EXTRA_ACTIVE_TAB_FLAG, ConstantUtil.ACTIVE_TAB_TEST));
        Phone.run(4);
        assertEquals(Arrays.asList("voice testing"), Phone.spoken());
        // The service stopped itself, so Phone.run destroyed it and no service is left.
        assertNull(Phone.service());
    }
}
