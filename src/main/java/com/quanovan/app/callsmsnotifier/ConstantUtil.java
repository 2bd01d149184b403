/*
 * Holds the intent extra keys and tab indices shared with LocalSpeakService, plus two helpers: one
 * opens the system share chooser and one opens the store listing for the running package.
 */
package com.quanovan.app.callsmsnotifier;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ConstantUtil {

    /**
     * Tab indices travel in the ACTIVE_TAB extra, and LocalSpeakService treats any value other
     * than call or SMS as the test tab.
     */
    public static int ACTIVE_TAB_CALL = 0;
    public static int ACTIVE_TAB_SMS = 1;
    public static int ACTIVE_TAB_TEST = 2;

    public static String INTENT_EXTRA_PHONE_NUM_FLAG = "INTENT_EXTRA_PHONE_NUM_FLAG";
    public static String INTENT_EXTRA_SMS_BODY_FLAG = "INTENT_EXTRA_SMS_BODY_FLAG";
    public static String INTENT_EXTRA_ACTIVE_TAB_FLAG = "INTENT_EXTRA_ACTIVE_TAB_FLAG";

    private static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";
    private static final String MARKET_PLAY_STORE_URL = "market://details?id=";


    public static void startShare(Context context){

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        int stringId = R.string.share_app;
        int stringSubject = R.string.share_app_subject;
        // The shared text is the subject string, a newline, and then the web store link with the
        // running package name appended after id=.
        String text = context.getString(stringSubject) + "\n" + PLAY_STORE_URL + context.getPackageName();
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getText(stringSubject));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser title comes from share_app, while the subject extra reuses the
        // share_app_subject string that also starts the body.
        context.startActivity(Intent.createChooser(i, context
                .getResources().getText(stringId)));

    }

    public static void rateApp(Context context) {

        Intent ratingIntent = new Intent(Intent.ACTION_VIEW);
        // Uses the market scheme, so an installed app must handle that URI for startActivity to
        // resolve it.
        ratingIntent.setData(Uri.parse(MARKET_PLAY_STORE_URL + context.getPackageName()));
        context.startActivity(ratingIntent);
    }
}
