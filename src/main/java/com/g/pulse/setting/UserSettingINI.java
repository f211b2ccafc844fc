/*
 * Holds the user profile and feature flags in the "SETTING" preferences, one key per value. Each
 * value is read by a static getter that has its own default and written by a matching setter. The
 * setup wizard stores sex, height, birthday, weight and unit type here. Until a setter first runs,
 * callers see the getter's default, such as 0 for no birthday or 50 for weight. Keys are a mix of
 * named constants and literal strings, and renaming any of them leaves the earlier stored values
 * unreachable.
 */
package com.g.pulse.setting;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.g.pulse.alarm.BLEProximityBridge;

/**
 * Application subclass that opens the "SETTING" preferences in onCreate and exposes them through
 * static getters and setters. Every accessor except getNumberUnit dereferences shareData, so none
 * may be called before onCreate. Setters taking a Boolean unbox it, so null throws
 * NullPointerException. Writes use apply(): later reads see the new value at once while the disk
 * write happens in the background.
 */
public class UserSettingINI extends Application {

    /**
     * This key is written in full package form, unlike the short SETTING_* keys beside it, and the
     * two styles name separate entries.
     */
    public static final String PREF_ALARM_ALERT_LEVEL = "com.g.pulse.setting.PREF_ALARM_ALERT_LEVEL";

    /**
     * Stays null until onCreate assigns it.
     */
    private static SharedPreferences shareData;
    public static final String SETTING_ALARM_ENABLE = "SETTING_ALARM_ENABLE";
    public static final String SETTING_BIKE_ENABLE = "SETTING_BIKE_ENABLE";
    public static final String SETTING_HRM_ENABLE = "SETTING_HRM_ENABLE";

    public static final String PREF_ALARM_ENABLE = "com.g.pulse.setting.PREF_ALARM_ENABLE";
    private static Context context;

    /**
     * Maps the stored UNITTYPE boolean to a named unit; getUnit gives the boolean back, true for
     * METRIC.
     */
    public enum NumberUnit {
        METRIC(true), IMPERIAL(false);
        private final boolean unit;

        NumberUnit(final boolean unit) {
            this.unit = unit;
        }
        public boolean getUnit(){return unit;}
    }

    /**
     * Before onCreate this answers METRIC. After onCreate, a missing UNITTYPE also reads as true
     * and gives METRIC, in line with getUnitType.
     */
    public static NumberUnit getNumberUnit() {
        if (shareData == null)
            return NumberUnit.METRIC;

        boolean value = shareData.getBoolean("UNITTYPE", true);
        if (value)
            return NumberUnit.METRIC;
        else
            return NumberUnit.IMPERIAL;
    }

    public static Boolean getAlarmEnable() {
        return shareData.getBoolean(SETTING_ALARM_ENABLE, false);
    }
    public static void setAlarmEnable(Boolean val){
        shareData.edit().putBoolean(SETTING_ALARM_ENABLE, val).apply();
    }

    private static final String SETTING_ALARM_SOUND_ENABLE = "SETTING_ALARM_SOUND_ENABLE";

    public static Boolean getAlarmSoundEnable() {
        return shareData.getBoolean(SETTING_ALARM_SOUND_ENABLE, false);
    }
    public static void setAlarmSoundEnable(Boolean val){
        shareData.edit().putBoolean(SETTING_ALARM_SOUND_ENABLE, val).apply();
    }

    public static Boolean getBikeEnable() {
        return shareData.getBoolean(SETTING_BIKE_ENABLE, false);
    }
    public static void setBikeEnable(Boolean val){
        shareData.edit().putBoolean(SETTING_BIKE_ENABLE, val).apply();
    }

    public static Boolean getHrmEnable() {
        return shareData.getBoolean(SETTING_HRM_ENABLE, false);
    }
    public static void setHrmEnable(Boolean val){
        shareData.edit().putBoolean(SETTING_HRM_ENABLE, val).apply();
    }

    /**
     * The caller supplies the default, so different callers can see different values while the key
     * is unset.
     */
    public static int getAlarmAlertLevel(int _default) {
        return shareData.getInt(PREF_ALARM_ALERT_LEVEL, _default);
    }
    public static void setAlarmAlertLevel(int _val){
        shareData.edit().putInt(PREF_ALARM_ALERT_LEVEL, _val).apply();
    }

    private static final String ALARM_SOUND = "ALARM_SOUND";
    public static String getAlarmSound() {
        // Returns null when no sound was stored. Passing null to setAlarmSound removes the key, so
        // this returns null again.
        return shareData.getString(ALARM_SOUND,null);
    }
    public static void setAlarmSound(String uri){
        shareData.edit().putString(ALARM_SOUND, uri).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so activities can use the
        // static accessors.
        shareData = getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        context = this;

        // Application.onCreate runs once per process start, so one BLEProximityBridge is built per
        // run; no field keeps it here.
        BLEProximityBridge ha =new BLEProximityBridge();

    }

    /**
     * The application context, which is null before onCreate and lasts as long as the process.
     */
    public static Context getContext(){
        return context;
    }

    public static String getName() {
        return shareData.getString("NAME1", "");
    }

    public static void setName(String data) {
        shareData.edit().putString("NAME1", data).apply();
    }

    public static Boolean getUnitType() {
        return shareData.getBoolean("UNITTYPE", true);
    }

    public static void setUnitType(Boolean val) {
        shareData.edit().putBoolean("UNITTYPE", val).apply();
    }

    /**
     * 0 means no birthday was stored; the setup page then falls back to 1 January 1990.
     */
    public static long getBirthDay(){
        return shareData.getLong("BIRTHDAY2", 0);
    }

    public static void setBirthDay(long data){
        shareData.edit().putLong("BIRTHDAY2", data).apply();
    }

    /**
     * Height in centimetres as the setup wizard writes it, or 0 if it was never set.
     */
    public static float getHeight(){
        return shareData.getFloat("HEIGHT", 0);
    }

    public static void setHeight(float height){
        shareData.edit().putFloat("HEIGHT", height).apply();
    }

    /**
     * Defaults to 50, not 0, when no weight was stored.
     */
    public static float getWeight(){
        return shareData.getFloat("WEIGHT", 50);
    }

    public static void setWeight(float weight){
        shareData.edit().putFloat("WEIGHT", weight).apply();
    }

    /**
     * true matches the wizard's "MEN" choice and is also the default.
     */
    public static boolean getSex(){
        return shareData.getBoolean("SEX", true);
    }

    public static void setSex(boolean sex){
        shareData.edit().putBoolean("SEX", sex).apply();
    }

    public static float getCal(){
        return shareData.getFloat("CAL", 0);
    }

    public static void setCal(float cal){
        shareData.edit().putFloat("CAL", cal).apply();
    }

    public static int getTotalTime(){
        return shareData.getInt("TOTALTIME", 0);
    }

    public static void setTotalTime(int time){
        shareData.edit().putInt("TOTALTIME", time).apply();
    }

    public static void setFirstStartup(Boolean d){
        shareData.edit().putBoolean("STARTUP", d).apply();
    }

    /**
     * Reads true until something stores false, so a fresh install counts as a first start.
     */
    public static Boolean getFirstStartup(){
        return shareData.getBoolean("STARTUP", true);
    }

    public static int getTireSize(){
        return shareData.getInt("TIRESIZE", 0);
    }

    public static void setTireSize(int _TireSize){
        shareData.edit().putInt("TIRESIZE", _TireSize).apply();
    }

    public static boolean getEmailLogin(){
        return shareData.getBoolean("LOGIN", false);
    }

    public static void setEmailLogin(boolean _login){
        shareData.edit().putBoolean("LOGIN", _login).apply();
    }

    public static String getEmail(){
        return shareData.getString("UserEmail", "");
    }

    public static void setEmail(String _email){
        shareData.edit().putString("UserEmail", _email).apply();
    }

    public static int getExeLevel(){
        return shareData.getInt("ExeLevel", 0);
    }

    public static void setExeLevel(int level){
        shareData.edit().putInt("ExeLevel", level).apply();
    }

    public static float getExeLevelVal(){
        return shareData.getFloat("ExeLevelVal", 0);
    }

    public static void setExeLevelVal(float val){
        shareData.edit().putFloat("ExeLevelVal", val).apply();
    }

    /**
     * Stored as a colon-separated string, which reads "-1:0" when unset.
     */
    public static String getWeekGoalVal(){
        return shareData.getString("WeekGoalVal", "-1:0");
    }

    public static void setWeekGoalVal(String val){
        shareData.edit().putString("WeekGoalVal", val).apply();
    }

    public static Boolean getReachGoal() {
        return shareData.getBoolean("ReachGoal", false);
    }

    public static void setReachGoal(Boolean val) {
        shareData.edit().putBoolean("ReachGoal", val).apply();
    }

    public static Boolean getNotify() {
        return shareData.getBoolean("Notify", false);
    }

    public static void setNotify(Boolean val) {
        shareData.edit().putBoolean("Notify", val).apply();
    }

    /**
     * Last week's goal as "week:value:0", kept apart from the current week's "WeekGoalVal".
     */
    public static String getLastWeekGoalVal(){
        return shareData.getString("LastWeekGoalVal", "-1:0:0");
    }

    public static void setLastWeekGoalVal(String val){
        shareData.edit().putString("LastWeekGoalVal", val).apply();
    }

    public static void setFirstStartupYearWeek(String d){
        shareData.edit().putString("STARTUP2", d).apply();
    }

    /**
     * Reads "-1:-1" when unset.
     */
    public static String getFirstStartupYearWeek(){
        return shareData.getString("STARTUP2", "-1:-1");
    }

    public static Boolean getRecording() {
        return shareData.getBoolean("Recording", false);
    }

    public static void setRecording(Boolean val) {
        shareData.edit().putBoolean("Recording", val).apply();
    }

    public static void setRecordUserData(Boolean val) {
        shareData.edit().putBoolean("isRecordUserData", val).apply();
    }

    public static void setAskRecordUserData(Boolean val) {
        shareData.edit().putBoolean("isAskRecordUserData", val).apply();
    }

    /**
     * Before either setter runs, the ask flag reads true and isRecordUserData reads false.
     */
    public static boolean getAskRecordUserData() {
        return shareData.getBoolean("isAskRecordUserData", true);
    }

    public static boolean isRecordUserData() {
        return shareData.getBoolean("isRecordUserData", false);
    }
}
