/*
 * Holds process-wide device, app and locale details in one lazily created instance, plus a
 * free-form Snapshot map. getInstance creates the object on its first call. init must then be
 * given a Context before the fields are read, and it sets isInitialized last so callers can check
 * it.
 */
package it.syreren.android.smychat;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class AppDelegate {

    public String udid;

    public static String TAG = "SmyChat";

    public String filesDir;
    public String filesCacheDir;
    public String bundleId;
    public String deviceName;
    public String deviceModel;
    public String deviceVersion;
    public String deviceType;
    public int appVersionCode;
    public String appVersionName;
    public String osVersion;
    public String currentLanguageCode;
    /**
     * Pixels per one dp, taken from the display metrics in init; at density 2.0 it is 2.0, so 16
     * dp multiplies out to 32 px.
     */
    public float dpToPixelK;

    public boolean isInitialized = false;
    public boolean isVideoCalling = false;

    /**
     * A plain String-to-Object map on the shared instance, so its entries last as long as the
     * process.
     */
    public Snapshot snapshot = new Snapshot();

    public static class Snapshot extends HashMap<String, Object> {
    }

    //singleton
    private static AppDelegate instance = null;

    private AppDelegate() {
        //Constructor
    }

    public static AppDelegate getInstance() {
        if (instance == null) {
            instance = new AppDelegate();
        }
        return instance;
    }

    public void init(Context context) {
        filesDir = context.getFilesDir().getPath();
        // Only builds the path string, e.g. <filesDir>/files.cache; nothing is created on disk
        // here.
        filesCacheDir = context.getFilesDir().getPath() + File.separator + "files.cache";

        Package aPackage = this.getClass().getPackage();
        // Taken from this class's package, "it.syreren.android.smychat", rather than from the
        // context.
        this.bundleId = aPackage.getName();

        this.deviceName = "Android Device";
        this.deviceModel = Build.MODEL;
        this.deviceVersion = String.valueOf(Build.VERSION.SDK_INT);
        this.deviceType = "android";
        // The version values are set here as constants, not read from the installed package.
        this.appVersionCode =  18;
        this.appVersionName =  "1.3.3";
        this.osVersion =  Build.VERSION.RELEASE;
        this.udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        //Localization
        String systemLanguage = Locale.getDefault().getLanguage();

        // Only Italian is recognized; every other system language falls back to "en".
        if (systemLanguage.equals("it")) {
            this.currentLanguageCode = "it";  //italian
        } else {
            this.currentLanguageCode = "en";  //english
        }

        //ultility dp
        dpToPixelK = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        this.isInitialized = true;
    }
}
