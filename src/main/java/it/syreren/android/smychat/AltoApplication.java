/*
 * Runs the data manager's setup and then Firebase initialization when the process starts, and
 * keeps a static foreground flag that other code sets through onResume and onPause.
 */
package it.syreren.android.smychat;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import it.syreren.android.smychat.dataManager.DataManager;

public class AltoApplication extends Application {

    /**
     * Static, so it is shared across the process and starts out false in each new process.
     */
    private static boolean isForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        DataManager.Companion.setupRealm(this);
        FirebaseApp.initializeApp(this);
    }

    public static void onResume() {
        isForeground = true;
    }

    public static void onPause() {
        isForeground = false;
    }

    public static boolean isForeground() {
        return isForeground;
    }
}
