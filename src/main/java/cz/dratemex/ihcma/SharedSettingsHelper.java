/*
 * Enum singleton that wraps the app's default SharedPreferences with typed getters and setters,
 * where missing keys read as "", false or 0. Every save goes through one shared Editor and calls
 * commit, which writes synchronously before returning.
 */
package cz.dratemex.ihcma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum SharedSettingsHelper {
    INSTANCE;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;


    /**
     * Runs on first use of INSTANCE and needs ITPMApplication's static instance to be set already.
     */
    private SharedSettingsHelper(){
        settings = PreferenceManager.getDefaultSharedPreferences(ITPMApplication.getApplication());
        editor = settings.edit();
    }

    public String getValueString(String key){
        return settings.getString(key,"");
    }

    public Boolean getValueBoolean(String key){
        return settings.getBoolean(key,false);
    }

    public void saveValueBoolean(String key, Boolean value){
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveValueString(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }

    public Integer getIntValue (String key){
        return settings.getInt(key,0);

    }

    public void saveIntValue(String key, Integer value){
        editor.putInt(key, value);
        editor.commit();
    }

    public long getLongValue (String key){
        return settings.getLong(key,0);

    }

    public void saveLongValue(String key, long value){
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Resets a fixed set of keys by writing default values rather than removing them, so later
     * reads return the same defaults; all other keys are left unchanged.
     */
    public void clear(){
        saveValueBoolean("miele", false);
        saveValueString("room", "");
        saveValueString("roomId", "");
        saveValueString("actualRoom", "");
        saveLongValue("EXPORT_LAST_MODIFIED",0);
        saveLongValue("ROOMS_LAST_MODIFIED",0);
        saveValueBoolean("NOTIFY_LAST_CHANGE",false);

    }
}
