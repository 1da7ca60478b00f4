/*
 * Reads and writes typed settings in the private "imconfig" SharedPreferences file, covering
 * feature switches, account data, update bookkeeping and virus database versions. Each setter puts
 * one key through a single editor made in the constructor and commits it at once, so the value is
 * written before the setter returns. Each getter reads the same key and falls back to a fixed
 * default while the key is still unset. Within one process, getSharedPreferences returns the same
 * object for a given name, so several Preferences instances see each other's committed values.
 */
package com.jallaren.antivirussc;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    /**
     * Opened by name, so every instance works on the same file.
     */
    private SharedPreferences mPref;
    /**
     * Made once and reused by every setter. Because each setter commits right after its put, no
     * edit is left pending between calls.
     */
    private SharedPreferences.Editor mEditor;

    public Preferences(Context context) {
        mPref = context.getSharedPreferences("imconfig", Context.MODE_PRIVATE);
        mEditor = mPref.edit();
    }

    /**
     * The listener is told about changes to any key in this file. The preferences object holds
     * listeners only weakly, so the caller has to keep its own reference for callbacks to keep
     * arriving.
     */
    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Takes effect only when given the same listener object that was registered.
     */
    public void unRegisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void setIsFirstRun(boolean b) {
        mEditor.putBoolean("IsFirstRun", b);
        // commit writes synchronously and returns whether it succeeded. That result is discarded
        // here and in every other setter.
        mEditor.commit();
    }

    public boolean getIsFirstRun() {
        // Reads true until setIsFirstRun(false) has been called at least once.
        return mPref.getBoolean("IsFirstRun", true);
    }

    public void setShowFirstPage(boolean b) {
        mEditor.putBoolean("ShowFirstPage", b);
        mEditor.commit();
    }

    public boolean getShowFirstPage() {
        return mPref.getBoolean("ShowFirstPage", true);
    }

    /**
     * set the sms desktop remind
     * 
     * @param b
     *            true:remind;false:no remind
     */
    public void setSpamSmsDeskRemind(boolean b) {
        mEditor.putBoolean("SpamSmsDeskRemind", b);
        mEditor.commit();
    }

    /**
     * 
     * @return 设置垃圾短信提醒的状态
     */
    public boolean getSpamSmsDeskRemind() {
        // Off until explicitly turned on, as is the vibrate option below.
        return mPref.getBoolean("SpamSmsDeskRemind",
                false);
    }

    /**
     * set the sms remind with vibrate
     * 
     * @param b
     *            true: remind. false: no remind
     */
    public void setSpamSmsVibrate(boolean b) {
        mEditor.putBoolean("SpamSmsVibrate", b);
        mEditor.commit();
    }

    /**
     * 
     * @return 设置垃圾短信提醒是否震动
     */
    public boolean getSpamSmsVibrate() {
        return mPref.getBoolean("SpamSmsVibrate", false);
    }

    public void setAutoRun(boolean b) {
        mEditor.putBoolean("IsAutoRun", b);
        mEditor.commit();
    }

    public boolean getIsAutoRun() {
        // Auto-run is on by default, while the run monitor below is off by default.
        return mPref.getBoolean("IsAutoRun", true);
    }

    public void setRunMonitor(boolean b) {
        mEditor.putBoolean("IsRunMonitor", b);
        mEditor.commit();
    }

    public boolean getIsRunMonitor() {
        return mPref.getBoolean("IsRunMonitor", false);
    }

    public void setShowRegion(boolean b) {
        mEditor.putBoolean("ShowRegion", b);
        mEditor.commit();
    }

    public boolean getIsShowRegion() {
        return mPref.getBoolean("ShowRegion", true);
    }

    public void setCheatCallNotify(boolean b) {
        mEditor.putBoolean("CheatCallNotify", b);
        mEditor.commit();
    }

    public boolean getIsCheatCallNotify() {
        return mPref.getBoolean("CheatCallNotify",
                true);
    }

    public void setHangupCallNotify(boolean b) {
        mEditor.putBoolean("HangupCallNotify", b);
        mEditor.commit();
    }

    public boolean getIsHangupCallNotify() {
        return mPref.getBoolean("HangupCallNotify",
                true);
    }

    /**
     * The int modes here and in setPrivateCallAcceptMode are stored as given, with no range check.
     * Both read as 0 when unset.
     */
    public void setSmsFilterMode(int mode) {
        mEditor.putInt("SmsFilterMode", mode);
        mEditor.commit();
    }

    public int getSmsFilterMode() {
        return mPref.getInt("SmsFilterMode", 0);
    }

    public void setFilterStrangeSms(boolean b) {
        mEditor.putBoolean("FilterStrangeSms", b);
        mEditor.commit();
    }

    public boolean getIsFilterStrangeSms() {
        return mPref.getBoolean("FilterStrangeSms",
                false);
    }

    public void setCheatSmsNotify(boolean b) {
        mEditor.putBoolean("IsCheatSmsNotify", b);
        mEditor.commit();
    }

    public boolean getCheatSmsNotify() {
        return mPref.getBoolean("IsCheatSmsNotify",
                true);
    }

    public void setReportSpamSms(boolean b) {
        mEditor.putBoolean("IsReportSpamSms", b);
        mEditor.commit();
    }

    public boolean getReportSpamSms() {
        return mPref.getBoolean("IsReportSpamSms",
                true);
    }

    public void setPrivateSpaceUsable(boolean b) {
        mEditor.putBoolean("IsPrivateSpaceUsable", b);
        mEditor.commit();
    }

    public boolean getPrivateSpaceUsable() {
        // Private space defaults to unusable, while the SMS filter below defaults to usable.
        return mPref.getBoolean("IsPrivateSpaceUsable",
                false);
    }

    public void setSmsFilterUsable(boolean b) {
        mEditor.putBoolean("IsSmsFilterUsable", b);
        mEditor.commit();
    }

    public boolean getSmsFilterUsable() {
        return mPref.getBoolean("IsSmsFilterUsable",
                true);
    }
    
    public void setUID(String sUID) {
        mEditor.putString("uid", sUID);
        mEditor.commit();
    }
    
    public String getUID() {
        // The default is the four-character text "null", not a Java null. A missing UID therefore
        // has to be detected with equals("null") rather than a null check. getIMSI works the same
        // way.
        return mPref.getString("uid", "null");
    }       

    public void setExpired(String sExpired) {
        mEditor.putString("expired", sExpired);
        mEditor.commit();        
    }

    public String getExpired() {
        // This "expired" key lives in "imconfig" and is separate from the "isexpired" key in the
        // "jallaren" file that the main list adapter reads, so writing one does not change the
        // other.
        return mPref.getString("expired", "");
    }
    
    public void setUserLevel(int nLevel) {
        mEditor.putInt("user_level", nLevel);
        mEditor.commit();
    }

    public int getUserLevel() {
        return mPref.getInt("user_level", 0);
    }
    
    public void setUserLevelName(String sName) {
        mEditor.putString("user_level_name", sName);
        mEditor.commit();
    }
    
    public String getUserLevelName() {
        // Returns this fixed label until a level name is stored. It is not derived from
        // getUserLevel.
        return mPref.getString("user_level_name", "Unregistered user");
    }
    
    public void setUserStatus(int nStatus) {
        mEditor.putInt("user_status", nStatus);
        mEditor.commit();
    }
    
    public int getUserStatus() {
        return mPref.getInt("user_status", 0);
    }
    
    public void setIMSI(String imsi) {
        mEditor.putString("imsi", imsi);
        mEditor.commit();
    }
    
    public String getIMSI() {
        return mPref.getString("imsi", "null");
    }
    
    public void setSpamSmsFilterSwitch(boolean b) {
        mEditor.putBoolean("spam_sms_filter_open", b);
        mEditor.commit();
    }
    
    public boolean getSpamSmsFilterSwitch() {
        // The spam filter switch defaults to off, while the private SMS filter switch below
        // defaults to on.
        return mPref.getBoolean("spam_sms_filter_open", false);
    }
    
    public void setPrivateSmsFilterSwitch(boolean b) {
        mEditor.putBoolean("private_sms_filter_open", b);
        mEditor.commit();
    }
    
    public boolean getPrivateSmsFilterSwitch() {
        return mPref.getBoolean("private_sms_filter_open", true);
    }
    
    public void setPrivateCallAcceptMode(int nMode) {
        mEditor.putInt("private_incomingcall_mode", nMode);
        mEditor.commit();
    }
    
    public int getPrivateCallAcceptMode() {
        return mPref.getInt("private_incomingcall_mode", 0);
    }
    
    public void setReplySms(String sReplySms) {
        mEditor.putString("reply_sms", sReplySms);
        mEditor.commit();        
    }
    
    public String getReplySms() {
        // Returns a built-in text until a reply is stored. The row id kept by setReplySmsRowId is
        // stored separately and is not updated here.
        return mPref.getString("reply_sms", "\u73b0\u5728\u4e0d\u65b9\u4fbf\uff0c\u7a0d\u540e\u8054\u7cfb");
    }
    
    public void setReplySmsRowId(long nReplySmsRowId) {
        mEditor.putLong("reply_sms_rowid", nReplySmsRowId);
        mEditor.commit();        
    }
    
    public long getReplySmsRowId() {
        return mPref.getLong("reply_sms_rowid", 0L);
    }

    public void setPrivateSmsRemind(boolean b) {
        mEditor.putBoolean("private_sms_remind", b);
        mEditor.commit();        
    }
    
    public boolean getPrivateSmsRemind() {
        return mPref.getBoolean("private_sms_remind", true);
    }
    
    public void setPrivatePwd(String sPwd) {
        mEditor.putString("private_password", sPwd);
        mEditor.commit();
    }
    
    public String getPrivatePwd() {
        // Returns a fixed default until a password is stored. setPrivatePwd does not touch the
        // PwdModified flag, so callers have to call setPwdModified themselves.
        return mPref.getString("private_password", "123456");
    }
    
    public void setSpamSmsRemindTime(int remindTime) {
        mEditor.putInt("spam_sms_remind_time", remindTime);
        mEditor.commit();
    }
    
    public int getSpamSmsRemindTime() {
        return mPref.getInt("spam_sms_remind_time", 17);
    }
    
    public void setApn(long l) {
        mEditor.putLong("apn_id", l);
        mEditor.commit();
    }
    
    public long getApn() {
        return mPref.getLong("apn_id", 0L);
    }
    
    public void setSceneModeId(long l) {
        // The scene mode id and name are separate keys, so a caller changing modes has to write
        // both for them to stay in step.
        mEditor.putLong("scene_mode_id", l);
        mEditor.commit();
    }

    public long getSceneModeId() {
        return mPref.getLong("scene_mode_id", 1L);
    }   

    public void setSceneModeName(String sName) {
        mEditor.putString("scene_mode_name", sName);
        mEditor.commit();        
    }

    public String getSceneModeName() {
        return mPref.getString("scene_mode_name", "\u53ea\u62d2\u9ed1\u540d\u5355");
    }
    
    public void setBlackWhiteListVersion(String sBlackWhiteListVersion) {
        // The black/white list and trash SMS versions share the same default string until each is
        // set on its own.
        mEditor.putString("BlackWhiteListVersion", sBlackWhiteListVersion);
        mEditor.commit();        
    }
    
    public String getBlackWhiteListVersion() {
        return mPref.getString("BlackWhiteListVersion", "20080911");
    }
    
    public void setTrashSmsVersion(String sBlackWhiteListVersion) {
        // Writes only the TrashSmsVersion key, whatever the parameter is named.
        mEditor.putString("TrashSmsVersion", sBlackWhiteListVersion);
        mEditor.commit();        
    }
    
    public String getTrashSmsVersion() {
        return mPref.getString("TrashSmsVersion", "20080911");
    }

    public void setIMEI(String s) {
        mEditor.putString("imei", s);
        mEditor.commit();         
    }
    
    public String getIMEI() {
        return mPref.getString("imei", "");
    }
    
    public void setPwdModified() {
        // Only ever writes true, and no method here clears the flag once it is set.
        mEditor.putBoolean("PwdModified", true);
        mEditor.commit();        
    }
    
    public boolean getPwdModified() {
        return mPref.getBoolean("PwdModified", false);
    }
    
    public void setSoftNeedUpdate(boolean b) {
        // Need-update and could-update are two independent flags that both default to false.
        // Setting one leaves the other unchanged.
        mEditor.putBoolean("IsSoftNeedUpdate", b);
        mEditor.commit();
    }
    
    public boolean getSoftNeedUpdate() {
        return mPref.getBoolean("IsSoftNeedUpdate", false);
    }   
    
    public void setSoftCouldUpdate(boolean b) {
        mEditor.putBoolean("IsSoftCouldUpdate", b);
        mEditor.commit();
    }
    
    public boolean getSoftCouldUpdate() {
        return mPref.getBoolean("IsSoftCouldUpdate", false);
    }   
    
    public void setUpdateAppRemindTimes(int times) {
        // Stored as given and 0 when unset. Nothing here increments it, so callers read, change
        // and write it back themselves.
        mEditor.putInt("app_update_remind_times", times);
        mEditor.commit();
    }
    
    public int getUpdateAppRemindTimes() {
        return mPref.getInt("app_update_remind_times", 0);
    }
    
    public void setSoftVersion(int version) {
        mEditor.putInt("soft_version", version);
        mEditor.commit();
    }
    
    public int getSoftVersion() {
        // Reads as 1 until a version is stored.
        return mPref.getInt("soft_version", 1);
    }     
    
    public void setUpdateAppFileName(String name) {
        mEditor.putString("update_app_filename", name);
        mEditor.commit();
    }
    
    public String getUpdateAppFileName() {
        return mPref.getString("update_app_filename", "");
    }
    
    public void setNextDBUpdateTime(String nextDBUpdateTime) {
        // Both scheduled update times are kept as plain text in whatever form callers pass, and
        // read as empty until set.
        mEditor.putString("next_db_update_time", nextDBUpdateTime);
        mEditor.commit();
    }
    
    public String getNextDBUpdateTime() {
        return mPref.getString("next_db_update_time", "");
    }
    
    public void setNextAppUpdateTime(String nextAppUpdateTime) {
        mEditor.putString("next_app_update_time", nextAppUpdateTime);
        mEditor.commit();
    }
    
    public String getNextAppUpdateTime() {
        return mPref.getString("next_app_update_time", "");
    }
    
    public void setSC(String sc) {
        mEditor.putString("sc", sc);
        mEditor.commit();
    }
    
    public String getSC() {
        return "";
    }  
    
    public void setPromptSubscribeMsg(String promptMsg) {
        mEditor.putString("PromptSubscribe", promptMsg);
        mEditor.commit();
    }
    
    public String getPromptSubscribeMsg() {
        return mPref.getString("PromptSubscribe", "");
    }  
    
    public void setVirusDBVersion(String ver){
    	mEditor.putString("virusDBVer",ver);
    	mEditor.commit();
    }
    
    public String getVirusDBVersion(){
    	// The main list adapter shows at most the first eight characters of this value.
    	return mPref.getString("virusDBVer", "2010030801");
    }
    
    public void setNewVirusDBVersion(String ver){
    	// Kept apart from virusDBVer, so recording a new version and its path leaves
    	// getVirusDBVersion unchanged until setVirusDBVersion is called.
    	mEditor.putString("newVirusDBVer",ver);
    	mEditor.commit();
    }
    
    public String getNewVirusDBVersion(){
    	return mPref.getString("newVirusDBVer", "");
    }
    
    public void setNewVirusDBPath(String path){
    	mEditor.putString("newVirusDBPath",path);
    	mEditor.commit();
    }
    
    public String getNewVirusDBPath(){
    	return mPref.getString("newVirusDBPath", "");
    }
    
    public void setLastScanTime(String time){
    	// Stored as given and read back as empty before any scan time is saved.
    	mEditor.putString("lastScan",time);
    	mEditor.commit();
    }
    
    public String getLastScanTime(){
    	return mPref.getString("lastScan", "");
    }
}
