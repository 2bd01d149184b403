package com.quanovan.app.callsmsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone's call state broadcasts into the start, answer, miss and end of incoming and
 * outgoing calls. A receiver declared in the manifest is a new object for each broadcast, so what
 * one call's broadcasts share is kept in static fields.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    private static int mLastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date mCallStartTime;
    private static boolean mIsIncoming;
    private static String mSavedNumber;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The outgoing number comes only with this broadcast, before the phone goes off hook.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            mSavedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }

        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        onCallStateChanged(ctx, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    }

    private void onCallStateChanged(Context ctx, int state, String number) {
        if (state == mLastState) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                mIsIncoming = true;
                mCallStartTime = new Date();
                mSavedNumber = number;
                onIncomingCallStarted(ctx, number, mCallStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off hook with no ring before it is an outgoing call.
                if (mLastState != TelephonyManager.CALL_STATE_RINGING) {
                    mIsIncoming = false;
                    mCallStartTime = new Date();
                    onOutgoingCallStarted(ctx, mSavedNumber, mCallStartTime);
                }
                else {
                    onIncomingCallAnswered(ctx, mSavedNumber, mCallStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (mLastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(ctx, mSavedNumber, mCallStartTime);
                }
                else if (mIsIncoming) {
                    onIncomingCallEnded(ctx, mSavedNumber, mCallStartTime, new Date());
                }
                else {
                    onOutgoingCallEnded(ctx, mSavedNumber, mCallStartTime, new Date());
                }
                break;
        }
        mLastState = state;
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);
}
