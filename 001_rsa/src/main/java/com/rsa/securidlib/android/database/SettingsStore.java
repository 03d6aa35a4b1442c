package com.rsa.securidlib.android.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings live in the app-private SharedPreferences file "DataKeySetting".
 */
final 
public class SettingsStore {
    private static SettingsStore instance = null;
    // context used to open the preferences
    private Context context;

    private SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * Returns a singleton instance of this class
     * 
     * @param context Context of the application package
     * 
     * @return a singleton instance of this class
     */
    public static SettingsStore getInstance(Context context) {
        // The first caller's context is kept; later calls return the same instance whatever
        // context they pass.
        if (instance == null)
            instance = new SettingsStore(context);
        return instance;
    }
    
    /**
     * Returns cached values for the current key type
     * 
     * @param keyType Current key type (e.g. IMEI)
     * @return a stored value for the key type saved in preferences, otherwise a blank value
     */
    public final String getCachedValue(int keyType) {
        SharedPreferences settings = getPreferences();
        String result =  "";
        
        if (keyType == 0) {
            // do nothing
        }
        else if (keyType == KeyType.IMEI) {
            result = settings.getString("AppSetting_CachedIMEI", "");
        }
        else if (keyType == KeyType.MAC) {
            result = settings.getString("AppSetting_CachedMAC", "");
        }
        else if (keyType == KeyType.ALT_IMEI) {
            result = settings.getString("AppSetting_CachedAltIMEI", "");
        }
        else if (keyType == KeyType.HWSN) {
            result = settings.getString("AppSetting_CachedHWSN", "");
        }
        
        return result;
    }

    /**
     * Saves a string value into Application Preferences
     * 
     * @param keyType Current key type (e.g. IMEI)
     * @param value - value to save the Preferences; null is stored as a blank value
     */
    public final void setCachedValue(int keyType, String value) {
        SharedPreferences.Editor mEditor;

        // Null is stored as "", so reading back cannot tell null from blank.
        if (value == null) {
            value = "";
        }
        
        // do nothing for an invalid key type
        if (keyType == 0) {
            return;
        }        
        
        mEditor = getPreferences().edit();
        if (keyType == KeyType.IMEI) {
            mEditor.putString("AppSetting_CachedIMEI", value);
        }
        else if (keyType == KeyType.MAC) {
            mEditor.putString("AppSetting_CachedMAC", value);
        }
        else if (keyType == KeyType.ALT_IMEI) {
            mEditor.putString("AppSetting_CachedAltIMEI", value);
        }
        else if (keyType == KeyType.HWSN) {
            mEditor.putString("AppSetting_CachedHWSN", value);
        }
        
        // commit writes to storage before returning.
        mEditor.commit();
    }
    
    /**
     * Set a flag to indicate if a blob needs to be saved
     */
    public final void setBlobFlag(int keyType, boolean enabled) {
        SharedPreferences.Editor mEditor;
        
        if (keyType == 0) {
            return;
        }
        
        // Uses the same type-to-key mapping as the cached values, with an "_Blob" suffix.
        mEditor = getPreferences().edit();
        if (keyType == KeyType.IMEI) {
            mEditor.putBoolean("AppSetting_IMEI_Blob", enabled);
        }
        else if (keyType == KeyType.MAC) {
            mEditor.putBoolean("AppSetting_MAC_Blob", enabled);
        }
        else if (keyType == KeyType.ALT_IMEI) {
            mEditor.putBoolean("AppSetting_AltIMEI_Blob", enabled);
        }
        else if (keyType == KeyType.HWSN) {
            mEditor.putBoolean("AppSetting_HWSN_Blob", enabled);
        }

        mEditor.commit();
    }
    
    /**
    * Sets the biometric key algorithm to the application settings.
    * 
    * @param value - value to save the Preferences
    */
    public final void setBiometricKeyAlg(String value) {
        // Overwrites any earlier value.
        SharedPreferences.Editor mEditor = getPreferences().edit();
        mEditor.putString("AppSetting_BIOMETRICKEY_ALG", value);
        mEditor.commit();
    }
    
    /**
     * Returns a SharedPreferences object for this application
     * 
     * @return SharedPreferences object for this application
     */
    public final SharedPreferences getPreferences() {
        // Opened on every call; MODE_PRIVATE keeps the file to this application.
        return context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
    }
    
}
