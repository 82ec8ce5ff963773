/*
 * Wraps one SharedPreferences store with typed getters and setters for app settings. The
 * constructor works in a fixed order: it makes sure a random id exists, migrates two legacy keys,
 * decrypts the login info, turns the old demo flag into a version string, and caches the
 * enterprise address list and login token. The id, login info, demo version, address list and
 * token are then served from fields, while the other values are read from the store on each call.
 * Every write in this class goes through Editor.apply().
 */
package app.pie;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.widget.common.StringUtils;
import app.security.keystore.KeyStoreManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 애플리케이션 전반의 사용자 설정값을 저장 및 조회하는 클래스입니다.
 *
 * <p>{@link SharedPreferences}를 기반으로 설정 값을 읽고 쓰며,
 * 로그인 정보는 암호화/복호화하여 저장합니다.</p>
 *
 * <p>Enterprise 서버 주소, 알림 설정, 터치 설정, 팝업 안내 여부 등
 * 다양한 UI 및 기능 설정 값을 통합 관리합니다.</p>
 *
 * <h3>주요 기능</h3>
 * <ul>
 *   <li>앱 ID 자동 생성 및 저장</li>
 *   <li>로그인 정보 암호화 및 마이그레이션</li>
 *   <li>Enterprise 서버 주소 목록 관리</li>
 *   <li>터치, 팝업, 알림 등의 사용자 설정 반영</li>
 * </ul>
 *
 * @see SharedPreferences
 * @see KeyStoreManager
 */
public class AppSettings {

    private static final String TAG = "f";

    /**
     * Holds "" when no demo version has been recorded.
     */
    private String demoPieVersion;
    /**
     * Ordered list kept in memory; getEnterpriseAddress uses only its first entry.
     */
    private List<String> enterpriseAddresses;
    private String loginInfo;
    private String loginToken;
    private String vallavoId;

    private final SharedPreferences preferences;

    public AppSettings(SharedPreferences preferences) {
        this.demoPieVersion = "";
        this.preferences = preferences;

        // A missing or empty stored id is replaced by a random UUID and written back, so later
        // constructions over the same store reuse that id.
        this.vallavoId = preferences.getString("vallavo.id", "");
        if (vallavoId.isEmpty()) {
            vallavoId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("vallavo.id", vallavoId);
            editor.apply();
        }

        // The loginInfo migration must come before readLoginInfo; otherwise a value still under
        // the old plaintext key would not yet be in encrypted_loginInfo and the cached login info
        // would miss it.
        this.migratePopupPreference();
        this.migrateLoginInfo();

        this.loginInfo = this.readLoginInfo();

        // The old boolean flag is converted once: true becomes "3.7" and false becomes "". The old
        // key is removed in the same edit, so this branch does not run again on this store.
        if (preferences.contains("demoPieAdded")) {
            Log.i(TAG, "Migrating config demoPieAdded");

            this.demoPieVersion = preferences.getBoolean("demoPieAdded", false) ? "3.7" : "";

            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("demoPieAdded");
            editor.putString("demoPieVersion", this.demoPieVersion);
            editor.apply();
        } else {
            this.demoPieVersion = preferences.getString("demoPieVersion", "");
        }

        // The store holds all addresses as one string joined with a tab, the same separator
        // setEnterpriseAddresses uses when it writes.
        this.enterpriseAddresses = StringUtils.INSTANCE.split(preferences.getString("enterpriseServerAddress", null), "\t");
        // The token is read only here. clearLoginToken removes the stored key and clears this
        // cached value.
        this.loginToken = preferences.getString("loginToken", null);
    }

    /**
     * Each call opens its own editor and applies a single key.
     */
    private void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A null value deletes the key rather than storing anything, so getters with a null default
     * return null again afterwards.
     */
    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    @Nullable
    private String readLoginInfo() {
        // Only the encrypted key is read here; the plaintext key has already been moved by
        // migrateLoginInfo.
        String encrypted = this.preferences.getString("encrypted_loginInfo", null);
        return KeyStoreManager.INSTANCE.decrypt(encrypted);
    }

    /**
     * The old value is inverted into hideStopGuide (old true becomes false, old false becomes
     * true), and the old key is deleted so this runs once.
     */
    private void migratePopupPreference() {
        if (this.preferences.contains("pref_control_info_popup")) {
            Log.i(TAG, "Migrating preference pref_control_info_popup");

            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("hideStopGuide", !this.preferences.getBoolean("pref_control_info_popup", false));
            editor.remove("pref_control_info_popup");
            editor.apply();
        }
    }

    /**
     * Moves the plaintext value into encrypted_loginInfo and deletes the plaintext key in the same
     * edit.
     */
    private void migrateLoginInfo() {
        if (this.preferences.contains("loginInfo")) {
            Log.i(TAG, "Migrating preference: loginInfo");

            String loginInfo = this.preferences.getString("loginInfo", null);

            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString("encrypted_loginInfo", KeyStoreManager.INSTANCE.encrypt(loginInfo));
            editor.remove("loginInfo");
            editor.apply();
        }
    }

    public void setHideStopGuide(boolean hideStopGuide) {
        this.saveBoolean("hideStopGuide", hideStopGuide);
    }

    public void setLastEnterpriseAddress(String address) {
        this.saveString("lastEnterpriseAddress", address);
    }

    public void setSceneListMode(String sceneListMode) {
        this.saveString("sceneListMode", sceneListMode);
    }

    public void setNotchAreas(boolean isNotchAreas) {
        this.saveBoolean("pref_notch_areas", isNotchAreas);
    }

    public void setRecentAddresses(String addressesJson) {
        this.saveString("vallavo.recentAddresses", addressesJson);
    }

    public void setMissingFontPopup(boolean isMissingFontPopup) {
        this.saveBoolean("pref_missing_font_popup", isMissingFontPopup);
    }

    public void setNotiSound(boolean isNotiSound) {
        this.saveBoolean("pref_noti_sound", isNotiSound);
    }

    /**
     * Writes any string key through saveString, so null removes it; getPreference reads the same
     * keys back.
     */
    public void setPreference(String key, String value) {
        this.saveString(key, value);
    }

    public void setShowTouchHint(boolean isShowTouchHint) {
        this.saveBoolean("pref_show_touch_hint", isShowTouchHint);
    }

    public void setTouchPointer(boolean isTouchPointer) {
        this.saveBoolean("pref_touch_pointer", isTouchPointer);
    }

    public void clearLoginToken() {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove("loginToken");
        editor.apply();
        this.loginToken = null;
    }

    /**
     * Read fresh from the store on each call, so a value written through
     * setPreference("cloudAddress", ...) shows up here.
     */
    @Nullable
    public String getCloudAddress() {
        return this.preferences.getString("cloudAddress", null);
    }

    @Nullable
    public String getLoginInfo() {
        // The value is decrypted once in the constructor. setLoginInfo writes storage and also
        // updates what this returns.
        return this.loginInfo;
    }

    @NonNull
    public String getDemoPieVersion() {
        return this.demoPieVersion;
    }

    /**
     * Returns null when no address is stored.
     */
    public String getEnterpriseAddress() {
        return this.enterpriseAddresses.isEmpty() ? null : this.enterpriseAddresses.get(0);
    }

    public String getVallavoId() {
        return this.vallavoId;
    }

    @Nullable
    public String getLastEnterpriseAddress() {
        return this.preferences.getString("lastEnterpriseAddress", null);
    }

    @Nullable
    public String getSceneListMode() {
        return this.preferences.getString("sceneListMode", null);
    }

    @Nullable
    public String getLoginToken() {
        return this.loginToken;
    }

    @Nullable
    public String getRecentAddresses() {
        return this.preferences.getString("vallavo.recentAddresses", null);
    }

    /**
     * Defaults differ by key: bottom swipe, three-finger tap, missing-font popup and stop guide
     * default to false, while notch areas, sound, touch hint, touch pointer and two-finger double
     * tap default to true.
     */
    public boolean isBottomSwipeEnabled() {
        return this.preferences.getBoolean("pref_pcg_bottom_swipe", false);
    }

    public boolean isStopGuideHidden() {
        return this.preferences.getBoolean("hideStopGuide", false);
    }

    public boolean isNotchAreasEnabled() {
        return this.preferences.getBoolean("pref_notch_areas", true);
    }

    @Nullable
    public String getPreference(String key) {
        return this.preferences.getString(key, null);
    }

    public boolean isMissingFontPopupEnabled() {
        return this.preferences.getBoolean("pref_missing_font_popup", false);
    }

    public boolean isNotiSoundEnabled() {
        return this.preferences.getBoolean("pref_noti_sound", true);
    }

    public boolean isThreeFingerTapEnabled() {
        return this.preferences.getBoolean("pref_pcg_three_finger_tap", false);
    }

    public boolean isShowTouchHintEnabled() {
        return this.preferences.getBoolean("pref_show_touch_hint", true);
    }

    public boolean isTouchPointerEnabled() {
        return this.preferences.getBoolean("pref_touch_pointer", true);
    }

    public boolean isTwoFingerDoubleTapEnabled() {
        return this.preferences.getBoolean("pref_pcg_two_finger_double_tap", true);
    }

    /**
     * A null argument removes the stored ciphertext through saveString. The field gets the
     * plaintext, so getLoginInfo needs no second decryption.
     */
    public void setLoginInfo(@Nullable String loginInfo) {
        String encrypted = (null != loginInfo) ? KeyStoreManager.INSTANCE.encrypt(loginInfo) : null;
        this.saveString("encrypted_loginInfo", encrypted);
        this.loginInfo = loginInfo;
    }

    /**
     * Updates the field and the store together; unlike saveString, the value is always put, never
     * removed.
     */
    public void setDemoPieVersion(@NonNull String version) {
        this.demoPieVersion = version;

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("demoPieVersion", this.demoPieVersion);
        editor.apply();
    }

    /**
     * Copies the list so later changes to the caller's list don't reach the cached addresses, then
     * stores it tab-joined for the constructor to split.
     */
    public void setEnterpriseAddresses(List<String> enterpriseAddresses) {
        this.enterpriseAddresses = new ArrayList<>(enterpriseAddresses);
        this.saveString("enterpriseServerAddress", StringUtils.INSTANCE.join(this.enterpriseAddresses, "\t"));
    }

}
