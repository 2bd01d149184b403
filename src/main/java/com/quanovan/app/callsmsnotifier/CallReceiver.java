/*
 * Starts LocalSpeakService to announce an incoming caller when the call-speak preference allows
 * it. It stops that service when the incoming call is answered, missed or ended. The preference is
 * read once at call start into a field, and the three stop handlers check that field. Outgoing
 * calls are ignored.
 */
package com.quanovan.app.callsmsnotifier;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

    private boolean mCallSpeak = true;

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start){

        // Defaults to true when the preference has never been set, and the value stays in the
        // field so the stop handlers below act on the same decision.
        mCallSpeak = SharedPref.getBooleanValueFromSharedPref(ctx, true,
                SharedPref.CALL_SPEAK_CALLER_NAME_SHARED_PREF_KEY);

        if(mCallSpeak) {
            Intent i = new Intent(ctx, LocalSpeakService.class);
            i.putExtra(ConstantUtil.INTENT_EXTRA_PHONE_NUM_FLAG, number);
            i.putExtra(ConstantUtil.INTENT_EXTRA_ACTIVE_TAB_FLAG, ConstantUtil.ACTIVE_TAB_CALL);
            ctx.startService(i);
        }
    }
    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){
    }
    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){
        Intent i = new Intent(ctx, LocalSpeakService.class);

        if(mCallSpeak) {
            ctx.stopService(i);
        }
    }
    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){
    }
    @Override
    protected void onMissedCall(Context ctx, String number, Date start){
        Intent i = new Intent(ctx, LocalSpeakService.class);

        if(mCallSpeak) {
            ctx.stopService(i);
        }
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start){
        Intent i = new Intent(ctx, LocalSpeakService.class);

        if(mCallSpeak) {
            ctx.stopService(i);
        }
    }
}
