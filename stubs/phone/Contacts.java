// Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY): it holds the entries
// that the phone stand-in gives it and answers PhoneLookup.CONTENT_FILTER_URI queries from them.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Contacts extends ContentProvider {

    /** Numbers and the names saved for them. */
    final Map<String, String> mNames = new LinkedHashMap<String, String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The names whose number matches the last path segment, the number looked up. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
        for (Map.Entry<String, String> entry : mNames.entrySet()) {
            if (PhoneNumberUtils.compare(entry.getKey(), uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{entry.getValue()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
