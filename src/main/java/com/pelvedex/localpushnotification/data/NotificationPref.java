/*
 * Keeps scheduled notifications in a private SharedPreferences file so they can be restored later.
 * Each notification uses two keys: its id as a decimal string, holding the absolute trigger time
 * in milliseconds, and the same id prefixed with msg_, holding the message text. For example, id 7
 * gives the keys "7" and "msg_7". One shared instance wraps the file. Writes use apply, so they
 * reach memory at once and disk later.
 */
package com.pelvedex.localpushnotification.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

public class NotificationPref {
    private static final String PREF_NAME = "local_notification_pref";
    private static final String PREFIX_MSG = "msg_";

    // Singleton instance
    private static volatile NotificationPref sInstance = null;

    // SharedPreferences instance ref
    private SharedPreferences mPref;

    /**
     * Double-checked locking with the volatile field builds the instance once; the context from
     * the first call opens the file, and contexts passed later are ignored.
     */
    public static NotificationPref getInstance(Context context) {
        if(sInstance == null) {
            synchronized(NotificationPref.class) {
                if(sInstance == null) {
                    sInstance = new NotificationPref(context);
                }
            }
        }

        return sInstance;
    }

    private NotificationPref(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveNotification(int id, long atTimeMillis, String message) {
        String key = String.valueOf(id);
        mPref.edit()
                .putLong(key, atTimeMillis)
                .putString(PREFIX_MSG + key, message)
                .apply();
    }

    public SparseArray<Long> getAllSavedNotifications() {
        SparseArray<Long> savedNotifications = new SparseArray<>();
        Map<String, ?> allSaved = mPref.getAll();
        for(Map.Entry<String, ?> item: allSaved.entrySet()) {
            // Message keys are skipped so that only the id-to-time entries remain; each time value
            // is read back through its string form.
            if(!item.getKey().startsWith(PREFIX_MSG)) {
                savedNotifications.put(Integer.parseInt(item.getKey()), Long.parseLong(item.getValue().toString()));
            }
        }

        return savedNotifications;
    }

    public void deleteSavedNotification(int id) {
        String key = String.valueOf(id);
        mPref.edit()
                .remove(key)
                .remove(PREFIX_MSG + key)
                .apply();
    }

    /**
     * All removals go into one editor and are applied together; an empty list applies no changes.
     */
    public void deleteSavedNotifications(List<Integer> ids) {
        SharedPreferences.Editor editor = mPref.edit();
        for(int i = 0; i < ids.size(); i++) {
            String key = String.valueOf(ids.get(i));
            editor.remove(key);
            editor.remove(PREFIX_MSG + key);
        }

        editor.apply();
    }

    public void setMessage(int id, String message) {
        mPref.edit()
                .putString(PREFIX_MSG + String.valueOf(id), message)
                .apply();
    }

    public String getMessage(int id) {
        return mPref.getString(PREFIX_MSG + String.valueOf(id), null);
    }

}
