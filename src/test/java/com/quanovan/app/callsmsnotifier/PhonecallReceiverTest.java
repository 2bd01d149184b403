/*
 * Checks how PhonecallReceiver maps call states to callbacks when every broadcast reaches a
 * brand-new Recorder. Only the base class's static fields link one broadcast to the next. Recorder
 * writes each callback as an event name with its number, and its dates, into this test's lists,
 * and the assertions compare those lists.
 */
package com.quanovan.app.callsmsnotifier;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The base class's state rules, each broadcast to a new receiver as on the phone. */
@RunWith(RobolectricTestRunner.class)
public class PhonecallReceiverTest {

    /**
     * Event names with their numbers, in call order; as fields of the test, they collect from
     * every Recorder instance.
     */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Every Date passed to a callback, start before end, flattened into one list in order.
     */
    private final List<Date> mTimes = new ArrayList<Date>();

    private class Recorder extends PhonecallReceiver {
        private void record(String event, String number, Date... times) {
            mEvents.add(event + " " + number);
            mTimes.addAll(Arrays.asList(times));
        }

        @Override protected void onIncomingCallStarted(Context ctx, String number, Date start) { record("incoming", number, start); }
        @Override protected void onOutgoingCallStarted(Context ctx, String number, Date start) { record("outgoing", number, start); }
        @Override protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) { record("incomingEnded", number, start, end); }
        @Override protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) { record("outgoingEnded", number, start, end); }
        @Override protected void onMissedCall(Context ctx, String number, Date start) { record("missed", number, start); }
        @Override protected void onIncomingCallAnswered(Context ctx, String number, Date start) { record("answered", number, start); }
    }

    /**
     * The number goes into the incoming-number extra, which the base class uses only on a ring;
     * later states report the number saved then.
     */
    private void state(String state, String number) {
        new Recorder().onReceive(RuntimeEnvironment.getApplication(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    @Test
    public void incomingCallsAreAnsweredAndEndedOrMissedAndRepeatedStatesDoNothing() {
        state(TelephonyManager.EXTRA_STATE_RINGING, "111");
        // A repeated RINGING matches the last state and is dropped.
        state(TelephonyManager.EXTRA_STATE_RINGING, "111");
        // OFFHOOK right after RINGING is the answer; its null number is ignored and 111, saved at
        // the ring, is reported.
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // IDLE after OFFHOOK, with the incoming flag set, ends the incoming call; the second IDLE
        // matches the last state and is dropped.
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        state(TelephonyManager.EXTRA_STATE_RINGING, "222");
        // IDLE straight after RINGING is reported as a missed call.
        state(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertEquals(Arrays.asList("incoming 111", "answered 111", "incomingEnded 111", "incoming 222", "missed 222"), mEvents);
        // The answer and the end keep the start time of the ring.
        assertEquals(mTimes.get(0), mTimes.get(1));
        // Indexes 0 to 3 hold the ring's start, the answer's start, and the ended call's start and
        // end.
        assertEquals(mTimes.get(0), mTimes.get(2));
        // The end time is taken when IDLE arrives, so it cannot be before the start.
        assertTrue(!mTimes.get(3).before(mTimes.get(2)));
    }

    @Test
    public void offHookWithoutRingIsAnOutgoingCallWithTheDialledNumber() {
        // NEW_OUTGOING_CALL only stores the number and records nothing.
        new Recorder().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "333"));
        // The last state is IDLE here, since the field starts there and the other test ends on
        // IDLE, so OFFHOOK counts as outgoing with the stored number.
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertEquals(Arrays.asList("outgoing 333", "outgoingEnded 333"), mEvents);
    }
}
