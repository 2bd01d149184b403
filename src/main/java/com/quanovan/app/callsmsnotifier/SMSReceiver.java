/*
 * Turns an incoming SMS broadcast into a request for LocalSpeakService. The message parts are
 * joined into one body, the sender address is taken, and the service is started with the SMS tab
 * marker, but only while the SMS read-sender preference is on.
 */
package com.quanovan.app.callsmsnotifier;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/*
 * SMS Receiver BroadCast Receiver.*/
public class SMSReceiver extends BroadcastReceiver {
 
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Broadcasts with any other action are ignored.
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			String messageBody = null;
			String sendersAddress = null;
			for (SmsMessage smsmsg : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				// A long SMS arrives in several parts; join them in order
				messageBody = (messageBody == null) ? smsmsg.getMessageBody() : messageBody + smsmsg.getMessageBody();
				// Each part carries an address, and the value from the last part is the one kept.
				sendersAddress = smsmsg.getOriginatingAddress();
			}
			// Defaults to true, so SMS announcements stay on until the user switches the SMS
			// toggle off in MainActivity.
			boolean SMSSpeak = SharedPref.getBooleanValueFromSharedPref(ctx, true, SharedPref.SMS_READ_SENDER_NAME_SHARED_PREF_KEY);
			if(SMSSpeak) {
				Intent serviceIntent = new Intent(ctx, LocalSpeakService.class);
				serviceIntent.putExtra(ConstantUtil.INTENT_EXTRA_PHONE_NUM_FLAG, sendersAddress);
				serviceIntent.putExtra(ConstantUtil.INTENT_EXTRA_SMS_BODY_FLAG, messageBody);
				serviceIntent.putExtra(ConstantUtil.INTENT_EXTRA_ACTIVE_TAB_FLAG, ConstantUtil.ACTIVE_TAB_SMS);
				ctx.startService(serviceIntent);
			}
		}
	}

}
