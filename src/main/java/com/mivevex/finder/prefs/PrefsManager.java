/*
 * Keeps the app's account settings and tracked-device data in two stores: the default
 * SharedPreferences for uid, counters, timing, tone and Wi-Fi name sets, and an SQLite database of
 * tracks mirrored in two in-memory maps keyed by address. A single lazily created instance opens
 * the database only once a uid above 0 is stored, then loads that user's rows and splits active
 * tracks from those marked removed. Each per-track setter changes the cached TrackR and writes one
 * column group through TrackRTable, while the per-track getters read only the cache. Removal runs
 * in two stages: a track first moves to the removed map with its status stored, and is purged with
 * its photo once the server sync is reported.
 */
package com.mivevex.finder.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.dao.TrackRDataBase;
import com.mivevex.finder.dao.TrackRTable;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.util.CsstSHImageData;
import com.mivevex.finder.util.LocUtils;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.WiFiManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-track methods pass mSqlLiteBase straight to TrackRTable without checking it; they rely on
 * getUserTracksMap, whose non-null result means initUserTrackInfo succeeded and therefore
 * shareSqlDbInstance has already opened the handle.
 */
public class PrefsManager {

    private static final String LOG_TAG = "PrefsManager";

    /**
     * Stored under PREFS_UID_KEY at logout and returned by getUid when nothing is stored;
     * validUserLog rejects it together with 0.
     */
    public static final int INVALID_UID = -1;

    /**
     * Marker for times never stored: getLastSrvReportTime uses it both as the empty-cache marker
     * and as the preference default, and the lost and found time getters return it for unknown
     * addresses.
     */
    public static final int INVALID_TIME = -1;

    /**
     * Enforced only in saveNewTrack and only against the active map: with five active tracks a
     * sixth insert is refused, while tracks waiting in the removed map do not count.
     */
    public static final int MAX_TRACK_SUPPORT_COUNT = 5; // most support 5 devices for same user

    public static final String PREFS_NAME_KEY = "name";
    public static final String PREFS_PASSWORD_KEY = "password";
    public static final String PREFS_CUSTOMER_ID = "customer_id";

    public static final String PREFS_HOME_WIFI_SSID_SET_KEY = "home_wifi_ssid_set";
    public static final String PREFS_OFFICE_WIFI_SSID_SET_KEY = "office_wifi_ssid_set";
    public static final String PREFS_OTHER_WIFI_SSID_SET_KEY = "set_other_wifi_ssid";
    public static final String PREFS_SAFE_ZONE_ENABLED = "safe_zone_enabled";
    public static final String PREFS_SLEEP_MODE_KEY = "sleep_mode_prefs_key";
    public static final String PREFS_ALERT_TONE_KEY = "sleep_alert_tone_key";
    public static final String PREFS_SLEEP_START_TIME_KEY = "sleep_mode_start_time_key";
    public static final String PREFS_SLEEP_END_TIME_KEY = "sleep_mode_end_time_key";
    public static final String PREFS_ALERT_TIME_KEY = "alert_time_key";

    /**
     * Default sleep window bounds as milliseconds after midnight, 22 h = 79,200,000 and 8 h =
     * 28,800,000; getSleepTime falls back to them, so the default window wraps past midnight.
     */
    public static final int SLEEP_MODE_STATR_TIME_OFFSET = 22 * 3600 * 1000;
    public static final int SLEEP_MODE_END_TIME_OFFSET = 8 * 3600 * 1000;


    public static final String PREFS_UID_KEY = "uid";
    public static final String PREFS_OLD_UID_KEY = "old_uid"; // Used to track user changed in settings

    /**
     * Epoch milliseconds of the last location report, written by saveLastSrvReportTime.
     */
    public static final String PREFS_LAST_USR_LOCATION_RPT_TIME = "lastUserLocationRptTime";

    /**
     * Longitude and latitude are kept as floats under this key and the next; readLastUserLocation
     * treats both being 0 as nothing stored.
     */
    public static final String PREFS_LAST_USR_LOCATION_LOG = "lastUserLocationLog";

    public static final String PREFS_LAST_USR_LOCATION_LAT = "lastUserLocationLat";

    /**
     * Key prefix only: the lower-cased device address is appended, giving one tick entry per
     * address.
     */
    public static final String PREFS_OTHER_MAC_FOUND_TICK = "PREFS_OTHER_MAC_FOUND_TICK";

    /**
     * Key prefix only: the whole key, prefix plus user name, is lower-cased, so user names that
     * differ only in case share one counter.
     */
    public static final String PREFS_AUTH_SEQ = "PREFS_AUTH_SEQ";

    public static final String PREFS_EMAIL_KEY = "email";

    public static final String PREFS_SAVE_PASSWORD_CHECKED_KEY = "save_password_checked";

    public static final String PREFS_PUSH_UID = "pushuid";

    public static final int MAX_REPORT_SRV_INTERVAL = 1800000;

    /**
     * Created by the first singleInstance call and kept for the life of the process.
     */
    private static PrefsManager instance;

    /**
     * SharedPreferences for stored things in configure files
     */
    private SharedPreferences mPrefs;

    /**
     * Tracks of the current user, keyed by MAC address
     */
    private HashMap<String, TrackR> mTracksMap = null;

    /**
     * Tracks whose stored status is TrackR.TRACK_STATUS_RMVED, kept until the server sync for them
     * is reported; null until initUserTrackInfo succeeds, and only clearUserTrackInfo sets it back
     * to null.
     */
    private HashMap<String, TrackR> mTracksRmvedMap = null;

    private final Context mCtx;

    /**
     * In-memory copy of the last report time so getLastSrvReportTime reads preferences only while
     * it is still INVALID_TIME.
     */
    private long mLastUserRptTime = INVALID_TIME;

    /**
     * Opened on demand by shareSqlDbInstance and then reused; logoutUser neither closes nor resets
     * it.
     */
    private SQLiteDatabase mSqlLiteBase;

    /**
     * Returns the shared instance, building it on the first call; the context given to any later
     * call is ignored, since the instance keeps the application context from the first one.
     */
    public static final PrefsManager singleInstance(Context ctx) {
        if (instance == null) {
            instance = new PrefsManager(ctx);
        }

        return instance;
    }

    /**
     * Reduces the context to the application context before keeping it, so the long-lived instance
     * holds no reference to an Activity or Service; the default SharedPreferences come from that
     * same context.
     */
    private PrefsManager(Context ctx) {
        ctx = ctx.getApplicationContext();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        mCtx = ctx.getApplicationContext();
    }

    /**
     * Returns null until a uid above 0 is stored, so no database is opened while logged out. Once
     * opened, the handle is cached and handed to every later caller; the file name is fixed, so
     * all users share one database file and their rows are told apart by the uid passed to
     * TrackRTable.
     */
    public SQLiteDatabase shareSqlDbInstance() {
        if(validUserLog() == false) {
            TrackLog.e(LOG_TAG, "shareSqlDbInstance User in not valid user for init user track info");
            return null;
        }

        if (mSqlLiteBase != null) {
            return mSqlLiteBase;
        } else {
            final String strDbName = "iTrackEasy.db";
            TrackRDataBase trackDataBase = new TrackRDataBase(mCtx, strDbName);
            mSqlLiteBase = trackDataBase.getWritDatabase();
            return mSqlLiteBase;
        }
    }

    /**
     * Loads the tracks on first use. A null result means initUserTrackInfo failed, because no
     * valid uid is stored or the database could not be obtained; every caller in this class checks
     * for null and then does nothing.
     */
    private HashMap<String, TrackR> getUserTracksMap () {
        if(mTracksMap == null) {
            initUserTrackInfo();
        }
        if(mTracksMap == null) {
            TrackLog.e(LOG_TAG, "getUserTracksMap return null during sql fail or valid user log");
        }
        return mTracksMap;
    }

    /**
     * Same lazy load for removed tracks; since initUserTrackInfo rebuilds both maps together,
     * calling this while only this map is null also replaces the active map with a fresh load from
     * the database.
     */
    private HashMap<String, TrackR> getUsersRemoveTracksMap () {
        if(mTracksRmvedMap == null) {
            initUserTrackInfo();
        }
        if(mTracksRmvedMap == null) {
            TrackLog.e(LOG_TAG, "getUsersRemoveTracksMap return null during sql fail or valid user log");
        }
        return mTracksRmvedMap;
    }

    /**
     * Reloads the tracks of the uid already in preferences, without writing a new uid as loginUser
     * does.
     */
    public void loginDirectUser() {
        initUserTrackInfo();
    }
    /**
     * Tests only the removed map, which initUserTrackInfo always creates together with the active
     * map.
     */
    public boolean isTrackInfoInited () {
        return mTracksRmvedMap != null;
    }
    /**
     * Rebuilds both track maps from the database for the current uid. The checks run before
     * anything is cleared, so on failure it returns false and the previous maps stay as they were.
     * The old maps are then dropped and refilled; every setter here writes to the database at
     * once, so the reload matches memory. A null query result counts as no rows, still returns
     * true and leaves both maps empty.
     */
    public boolean initUserTrackInfo() {
        if(shareSqlDbInstance() == null) {
            return false;
        }

        if(validUserLog() == false) {
            TrackLog.e(LOG_TAG, "User in not valid user for init user track info");
            return false;
        }

        clearUserTrackInfo();

        mTracksMap = new HashMap<>(8);
        mTracksRmvedMap = new HashMap<>(8);
        TrackRTable trackTbl = TrackRTable.getInstance();
        HashMap<String, TrackR> tmpTrackMap = trackTbl.queryUserTracks(mSqlLiteBase, getUid());
        if(tmpTrackMap == null) {
            tmpTrackMap = new HashMap<>(8);
        }
        // Splits rows by status: three stored rows with one marked removed give two entries in
        // mTracksMap and one in mTracksRmvedMap, keyed as the query returned them.
        for(Map.Entry<String, TrackR> entry : tmpTrackMap.entrySet()) {
            TrackR tmpTrackR = entry.getValue();
            // status 2 marks a removed track
            if(tmpTrackR.getTrackStatus() != TrackR.TRACK_STATUS_RMVED) {
                mTracksMap.put(entry.getKey(), entry.getValue());
                TrackLog.i(LOG_TAG, String.format("%s %s init from user database",entry.getValue().getTrackName(), entry.getValue().getMacAddress()));
            } else {
                mTracksRmvedMap.put(entry.getKey(), entry.getValue());
                TrackLog.i(LOG_TAG, String.format("%s %s init from removed database",entry.getValue().getTrackName(), entry.getValue().getMacAddress()));
            }
        }
        TrackLog.w(LOG_TAG, "init user track info complete");
        return true;
    }

    /**
     * Empties and drops both maps; the next map getter call then triggers a fresh load.
     */
    private void clearUserTrackInfo() {
        if (mTracksMap != null) {
            mTracksMap.clear();
            mTracksMap = null;
        }

        if (mTracksRmvedMap != null) {
            mTracksRmvedMap.clear();
            mTracksRmvedMap = null;
        }
    }

    /**
     * Stores the uid with apply(); the in-memory preferences change at once, so the following
     * initUserTrackInfo already sees the new uid before the disk write ends. Returns true whatever
     * the load result, so a failed load shows up only later as null maps.
     */
    public boolean loginUser(int uid) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREFS_UID_KEY, uid);
        editor.apply();
        initUserTrackInfo();
        return true;
    }

    /**
     * Returns the stored counter for this user and stores the next value, so each call yields a
     * new number. A user never seen before gets 1 and the key then holds 2; with 5 stored, the
     * call returns 5 and leaves 6.
     */
    public long getAuthSequence(String strUserName) {
        String strSeqKey = PREFS_AUTH_SEQ + strUserName;
        strSeqKey = strSeqKey.toLowerCase();
        long nAuthSeq = mPrefs.getLong(strSeqKey, 1);
        mPrefs.edit().putLong(strSeqKey,  nAuthSeq+1).apply();
        return nAuthSeq;
    }

    /**
     * Records that nSequence has been used by storing nSequence + 1, so after setting 10 the next
     * getAuthSequence returns 11.
     */
    public void setAuthSequence(String strUserName, int nSequence) {
        String strSeqKey = PREFS_AUTH_SEQ + strUserName;
        strSeqKey = strSeqKey.toLowerCase();
        mPrefs.edit().putLong(strSeqKey,  nSequence + 1).apply();
    }

    /**
     * Order matters: the current uid is copied to PREFS_OLD_UID_KEY before saveUid overwrites it
     * with INVALID_UID, which lets userChanged compare the two later. The uid write uses commit(),
     * so it is on disk when this returns; the cached database handle stays open.
     */
    public void logoutUser() {
        clearUserTrackInfo();
        mPrefs.edit().putInt(PREFS_OLD_UID_KEY, getUid()).apply();
        saveUid(INVALID_UID);
    }

    /**
     * Get uid or error invalid uid (-1)
     * @return
     */
    public int getUid() {
        return mPrefs.getInt(PREFS_UID_KEY, INVALID_UID);
    }

    /**
     * Save user id
     *
     * @param uid
     */
    public boolean saveUid(int uid) {
        boolean bRet = false;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREFS_UID_KEY, uid);
        // commit() blocks until the write finishes and reports its success, unlike the apply() in
        // loginUser; this method does not reload the track maps.
        bRet = editor.commit();

        return bRet;
    }

    /**
     * Save push user channel id
     * @param strPushUserChannID
     */
    public boolean savePushUserChannID(String strPushUserChannID) {
        boolean bRet = false;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREFS_PUSH_UID, strPushUserChannID);
        bRet = editor.commit();

        return bRet;
    }

    /**
     * The address is lower-cased into the key, so "AA:BB" and "aa:bb" write the same entry;
     * getFoundTrackLastRptTick builds the key the same way.
     */
    public void saveFoundTrackLastRptTick(String strMacID, long nSavedTick) {
        SharedPreferences.Editor editor = mPrefs.edit();
        String strKey = PREFS_OTHER_MAC_FOUND_TICK + strMacID.toLowerCase();
        editor.putLong(strKey, nSavedTick);
        editor.apply();
    }

    /**
     * Returns 0 for an address never saved.
     */
    public long getFoundTrackLastRptTick(String strMacID) {
        String strKey = PREFS_OTHER_MAC_FOUND_TICK + strMacID.toLowerCase();
        return mPrefs.getLong(strKey, 0);
    }

    /**
     * Stamps the current epoch milliseconds into both the cache and preferences; the cache is set
     * even when commit() reports failure, so getLastSrvReportTime still returns the new time in
     * this process.
     */
    public boolean saveLastSrvReportTime() {
        boolean bRet = false;

        SharedPreferences.Editor editor = mPrefs.edit();
        long currTime = System.currentTimeMillis();
        editor.putLong(PREFS_LAST_USR_LOCATION_RPT_TIME, currTime);
        mLastUserRptTime = currTime;
        bRet = editor.commit();

        return bRet;
    }

    /**
     * Reads preferences only while the cache still holds INVALID_TIME; if nothing was ever saved
     * it returns INVALID_TIME and reads again on the next call.
     */
    public long getLastSrvReportTime() {
        if (mLastUserRptTime == INVALID_TIME) {
            mLastUserRptTime = mPrefs.getLong(PREFS_LAST_USR_LOCATION_RPT_TIME, INVALID_TIME);
        }
        return mLastUserRptTime;
    }

    /**
     * Fills the caller's Location instead of returning one. A stored pair of exactly 0,0 is taken
     * as no saved position, so the Location is left untouched and false is returned. Values come
     * back with float precision, since they are stored as floats.
     */
    public boolean readLastUserLocation(Location location) {
        boolean bRet = false;

        float fLog = mPrefs.getFloat(PREFS_LAST_USR_LOCATION_LOG, 0);
        float fLat = mPrefs.getFloat(PREFS_LAST_USR_LOCATION_LAT, 0);
        if (fLog != 0 || fLat != 0) {
            location.setLongitude(fLog);
            location.setLatitude(fLat);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Null until savePushUserChannID has stored a channel id.
     */
    public String getPushUserChannID() {
        return mPrefs.getString(PREFS_PUSH_UID, null);
    }
    /**
     * Used to track user changed in settings
     * @return true if changed, false if not
     */
    public boolean userChanged() {
        // Compares the uid kept at the last logout with the current one. Logging out as 12 stores
        // old 12 and current -1, so this is true; logging in again as 12 makes it false, as 15
        // makes it true. With no logout ever recorded the old value is -1, so any logged-in uid
        // counts as changed.
        return (mPrefs.getInt(PREFS_OLD_UID_KEY, INVALID_UID) != mPrefs.getInt(PREFS_UID_KEY,
                INVALID_UID));
    }

    /**
     * Returns a new set of active-map keys; the status test also drops an entry whose status was
     * set to removed through saveTrackStatus without it leaving the map. An empty set is returned
     * when the tracks cannot be loaded.
     */
    public HashSet<String> getTrackIds() {
        HashSet<String> trackSet = new HashSet<>(8);
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            for(Map.Entry<String, TrackR> entry : mTrackRMap.entrySet()) {
                TrackR tmpTrackR = entry.getValue();
                if(tmpTrackR.getTrackStatus() != TrackR.TRACK_STATUS_RMVED) {
                    trackSet.add(entry.getKey());
                }
            }
        }
        return trackSet;
    }

    /**
     * Appends to the two caller lists without clearing them. Every removed track goes to
     * rmvedTrackList, because it stays in the removed map until its sync is reported; active
     * tracks go to mdfedTrackList only while isTrackSyncCmp is false.
     */
    public void getUnsyncedTrackIds(ArrayList<TrackR> rmvedTrackList, ArrayList<TrackR> mdfedTrackList) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        HashMap<String, TrackR> mTrackRRmvedMap = getUsersRemoveTracksMap();

        if (mTrackRRmvedMap != null) {
            for (Map.Entry<String, TrackR> entry : mTrackRRmvedMap.entrySet()) {
                TrackR tmpTrackR = entry.getValue();
                rmvedTrackList.add(tmpTrackR);
            }
        }

        if (mTrackRMap != null) {
            for (Map.Entry<String, TrackR> entry : mTrackRMap.entrySet()) {
                TrackR tmpTrackR = entry.getValue();
                if (!tmpTrackR.isTrackSyncCmp()) {
                    mdfedTrackList.add(tmpTrackR);
                }
            }
        }
    }

    /**
     * Deletes an active track outright, with no pending server step: first the photo file named by
     * getPicFileName, then the database row for the current uid, then the map entry. An unknown
     * address does nothing.
     */
    public void removeUserTrackLocal(String strMacID) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR tmpTrack = mTrackRMap.get(strMacID);
            if (tmpTrack != null) {
                String strPicFileName = getPicFileName(strMacID);
                CsstSHImageData shareInst = CsstSHImageData.shareInstance();
                shareInst.removePhoto(strPicFileName);
                TrackRTable trackTbl = TrackRTable.getInstance();
                trackTbl.deleteUserTrack(mSqlLiteBase, String.valueOf(getUid()), tmpTrack.getMacAddress());
                mTrackRMap.remove(tmpTrack.getMacAddress());
                TrackLog.i(LOG_TAG, strMacID + ":removeTrackLocal successed");
            }
        }
    }

    /**
     * Final purge of a track from the removed map: photo, database row and map entry.
     * saveTrackInfoSync2SrvCmp calls it once the server sync is reported, and saveNewTrack calls
     * it when a removed address is added again.
     */
    public void removeTempTrackLocal(String strMacID) {
        HashMap<String, TrackR> mTrackRRmvedMap = getUsersRemoveTracksMap();
        if (mTrackRRmvedMap != null) {
            TrackR tmpTrack = mTrackRRmvedMap.get(strMacID);
            if (tmpTrack != null) {
                String strPicFileName = getPicFileName(strMacID);
                CsstSHImageData shareInst = CsstSHImageData.shareInstance();
                shareInst.removePhoto(strPicFileName);
                TrackRTable trackTbl = TrackRTable.getInstance();
                trackTbl.deleteUserTrack(mSqlLiteBase, String.valueOf(getUid()), tmpTrack.getMacAddress());
                mTrackRRmvedMap.remove(tmpTrack.getMacAddress());
                TrackLog.i(LOG_TAG, strMacID + ":removeTrackLocal successed");
            }
        }
    }

    /**
     * Checks only active tracks, so an address waiting in the removed map reports false.
     */
    public boolean isTrackExist(String strMacID) {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(strMacID);
            if (quyTrackR != null) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * The per-track setters below share one pattern: look up the active track, change the cached
     * TrackR, then write one column group with TrackRTable.update. The cached object keeps the new
     * value even if update returns false, which is only logged, and addresses not in the active
     * map, removed ones included, are ignored. Here true is stored as 1 and false as 0.
     */
    public void saveDisablePhoneCalling(String address, boolean bDisablePhoneCalling) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                int nIsDisablePhoneFinding = bDisablePhoneCalling?1:0;
                quyTrackR.setDevDisablePhoneFind(nIsDisablePhoneFinding);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_DISABLE_PHONE_FIND_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackName success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackName db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackName failed, track not exist");
            }
        }
    }

    /**
     * Any stored value above 0 reads as disabled; an unknown address gives false.
     */
    public boolean getDisablePhoneCalling(String address) {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                int nIsDisablePhoneFinding = quyTrackR.getDevDisablePhoneFind();
                bRet = nIsDisablePhoneFinding > 0?true:false;
            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackName failed, track not exist");
            }
        }

        return bRet;
    }

    /**
     * Writes the name column group; isTrackNameExist reads the cached name, so it sees the change
     * at once.
     */
    public void saveTrackName(String address, String strTrackName) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setTrackName(strTrackName);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_NAME_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackName success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackName db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackName failed, track not exist");
            }
        }
    }

    /**
     * Maps the enum to an int: E_LOCKER_STATUS_LOCKED becomes 1 and every other value 0, stored
     * through setLockStatus.
     */
    public void saveLockStatus(String address, TrackR.eLockStatus lockStatus) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                int nLockStatus = lockStatus==TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED? 1:0;
                quyTrackR.setLockStatus(nLockStatus);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_LOCK_STATUS_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackPassword success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackPassword db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackPassword failed, track not exist");
            }
        }
    }

    /**
     * Stores the given string as this track's password in the cache and the database;
     * getDevicePassword reads it back through getPassword.
     */
    public void saveTrackPassword(String address, String strPassword) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setTrackPassword(strPassword);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_PASSWORD_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackPassword success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackPassword db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackPassword failed, track not exist");
            }
        }
    }

    /**
     * Stores the value as given, with no range check; getDeviceAutoLockCfg returns it.
     */
    public void saveDeviceAutoLockCfg(String address, int nLockCfgSW) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setAutoLockCfg(nLockCfgSW);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_AUTO_LOCK_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackAutoLockCfg success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg failed, track not exist");
            }
        }
    }

    /**
     * Unlike saveLockStatus, hands the enum itself to setLockStatusSW and leaves the stored form
     * to TrackR; both write the GEN_LOCK_STATUS_FIELD group.
     */
    public void saveDeviceLockStatus(String address, TrackR.eLockStatus lockStatus) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setLockStatusSW(lockStatus);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_LOCK_STATUS_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackAutoLockCfg success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg failed, track not exist");
            }
        }
    }

    /**
     * Changes picture id and track type together and writes them through the picture-id column
     * group; the two-argument form below leaves the type alone.
     */
    public void saveTrackPicChg(String address, int nPicID, int nPicType) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setPicID(nPicID);
                quyTrackR.setTrackType(nPicType);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_PIC_ID_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "savePicPathChg success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":savePicPathChg db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":savePicPathChg failed, track not exist");
            }
        }
    }

    public void saveTrackPicChg(String address, int nPicID) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setPicID(nPicID);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_PIC_ID_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "savePicPathChg success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":savePicPathChg db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":savePicPathChg failed, track not exist");
            }
        }
    }

    /**
     * Receives the sync result for one address. An active track gets its info-sync flag set and
     * stored. A track found only in the removed map is purged by removeTempTrackLocal whatever
     * bSyncCmp says, which ends the two-stage removal. Nothing happens unless both maps load.
     */
    public void saveTrackInfoSync2SrvCmp(String address, boolean bSyncCmp) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        HashMap<String, TrackR> mTrackRRmvedMap = getUsersRemoveTracksMap();
        if (mTrackRMap != null && mTrackRRmvedMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setInfoSyncCmp(bSyncCmp);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_INFO_SYNC_CMP_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackInfoSync2SrvCmp success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackInfoSync2SrvCmp db failed, track not exist");
                }
            } else {
                TrackR rmvTrackR = mTrackRRmvedMap.get(address);
                if( rmvTrackR != null) {
                    removeTempTrackLocal(address);
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackInfoSync2SrvCmp failed, track not exist");
                }
            }
        }
    }

    /**
     * Stores the picture-sync flag for active tracks only; an address in the removed map is only
     * logged.
     */
    public void saveTrackPicSync2SrvCmp(String address, boolean bSyncCmp) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setPicSyncSrvCmp(bSyncCmp);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_PIC_SYNC_CMP_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackPicSync2SrvCmp success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackPicSync2SrvCmp db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackPicSync2SrvCmp failed, track not exist");
            }
        }
    }

    /**
     * Null for an unknown address.
     */
    public String getTrackName(String address) {
        String strRet = null;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                strRet = quyTrackR.getTrackName();
            } else {
                TrackLog.e(LOG_TAG, address + ":getTrackName failed, track not exist");
            }
        }
        return strRet;
    }

    /**
     * Exact, case-sensitive match against the names of active tracks only, so "Keys" and "keys"
     * differ and a removed track's name counts as free.
     */
    public boolean isTrackNameExist(String strTrackName) {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            for(Map.Entry<String, TrackR> entry : mTrackRMap.entrySet()) {
                TrackR tmpTrackR = entry.getValue();
                if(tmpTrackR.getTrackName().equals(strTrackName)) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    /**
     * Returns the old id plus 2, so 5 gives 7; nothing is stored.
     */
    public int createPicID(int nOldPicID) {
        int nPicUID = nOldPicID + 2;

        return nPicUID;
    }

    /**
     * Builds the photo file name from the address with every colon replaced by '&' and the current
     * uid appended, so "AA:BB:CC" for uid 42 gives "AA&BB&CC42". Because the uid is part of the
     * name, the result differs after logout, when the uid is -1.
     */
    public String getPicFileName(String strMacID) {
        String strNewMac = strMacID.replace(":", "&");
        return strNewMac + getUid();
    }

    /**
     * Refuses the track when five or more active tracks exist. If the address is still waiting in
     * the removed map, that old entry is purged first, row and photo included, so the address is
     * not held in both maps at once. The active map gains the track only after the insert
     * succeeds, and the result says whether it did.
     */
    public boolean saveNewTrack(TrackR newTrack) {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        HashMap<String, TrackR> mTrackRRmvedMap = getUsersRemoveTracksMap();
        if (mTrackRMap != null) {
            if (mTrackRMap.size() >= MAX_TRACK_SUPPORT_COUNT) {
                TrackLog.e(LOG_TAG, newTrack.getMacAddress() + ":addNewTrack db failed, exceed max number");
                return bRet;
            }
            TrackR tmpTrack = mTrackRRmvedMap.get(newTrack.getMacAddress());
            if (tmpTrack != null) {
                removeTempTrackLocal(tmpTrack.getMacAddress());
            }

            // Binds the track to the current uid before insertion, so queryUserTracks finds the
            // row for this user on the next load.
            newTrack.setUserID(getUid());
            TrackRTable trackTbl = TrackRTable.getInstance();
            bRet = trackTbl.insert(mSqlLiteBase, newTrack);
            if (!bRet) {
                TrackLog.e(LOG_TAG, newTrack.getMacAddress() + ":addNewTrack db failed");
            } else {
                mTrackRMap.put(newTrack.getMacAddress(), newTrack);
                TrackLog.e(LOG_TAG, newTrack.getMacAddress() + ":addNewTrack to db succes");
            }
        }
        return bRet;
    }

    /**
     * Returns the cached object itself, not a copy; changing it directly alters what the getters
     * report but writes nothing to the database until a save method runs for that field.
     */
    public TrackR getTrack(String address) {
        TrackR retTrackR = null;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap == null)
            return null;
        retTrackR = mTrackRMap.get(address);
        return retTrackR;
    }

    /**
     * Null when the address is not an active track.
     */
    public TrackR.TrackRDeviceType getDeviceType(String address) {
        TrackR.TrackRDeviceType type = null;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR track = mTrackRMap.get(address);
            if (track != null) {
                type = track.getDeviceType();
            }
        }

        return type;
    }

    /**
     * Stores the status number; removeTrackImageAndInfo uses it with TRACK_STATUS_RMVED, which
     * makes initUserTrackInfo put the track in the removed map on the next load.
     */
    public void saveTrackStatus(String address, int nTrackStatus) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setTrackStatus(nTrackStatus);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_STATUS_FIELD,
                        quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveClosedTrack success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveClosedTrack db failed, track not exist");
                }
            } else {
                TrackLog.e(LOG_TAG, address + ":saveClosedTrack failed, track not exist");
            }
        }
    }
    /**
     * Records whether the user closed this track by hand, writing through the
     * GEN_TRACK_STATUS_FIELD group; isClosedTrack reads the cached flag.
     */
    public void saveClosedTrack(String address, boolean cloased) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setManualClose(cloased);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_STATUS_FIELD,
                        quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveClosedTrack success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveClosedTrack db failed, track not exist");
                }
            } else {
                TrackLog.e(LOG_TAG, address + ":saveClosedTrack failed, track not exist");
            }
        }
    }

    /**
     * False both for an unknown address and for a track that is not closed.
     */
    public boolean isClosedTrack(String address) {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                bRet = quyTrackR.isTrackManualClose();
            } else {
                TrackLog.e(LOG_TAG, address + ":isClosedTrack failed, track not exist");
            }
        }
        return bRet;
    }

    /**
     * Sets the disconnect-alarm switch of one track; getPhoneAlertCfg returns it.
     */
    public void savePhoneAlert(String address, boolean enable) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setDisConnAlmSW(enable);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_DIS_ALM_SW_FIELD,quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "savePhoneAlert success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":savePhoneAlert db failed, track not exist");
                }
            } else {
                TrackLog.e(LOG_TAG, address + ":savePhoneAlert failed, track not exist");
            }
        }
    }

    /**
     * Null for an unknown address.
     */
    public String getDevicePassword(String address) {
        String strRet = null;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                strRet = quyTrackR.getPassword();
            } else {
                TrackLog.e(LOG_TAG, address + ":getPhoneAlert failed, track not exist");
            }
        }
        return strRet;
    }

    /**
     * False both when the switch is off and when the address is unknown.
     */
    public boolean getPhoneAlertCfg(String address) {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                bRet = quyTrackR.getDisConnAlmSW();
            } else {
                TrackLog.e(LOG_TAG, address + ":getPhoneAlert failed, track not exist");
            }
        }
        return bRet;
    }

    /**
     * Returns 0 for an unknown address, the same as a stored 0, so callers cannot tell the two
     * apart; the other int config getters below behave the same way.
     */
    public int getDeviceAutoLockCfg(String address) {
        int nRet = 0;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                nRet = quyTrackR.getAutoLockCfg();
            } else {
                TrackLog.e(LOG_TAG, address + ":getAutoLockCfgSW failed, track not exist");
            }
        }
        return nRet;
    }

    public int getDeviceDisconnAlertCfg(String address) {
        int nRet = 0;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                nRet = quyTrackR.getDevDisconnAlertCfg();
            } else {
                TrackLog.e(LOG_TAG, address + ":getAutoLockCfgSW failed, track not exist");
            }
        }
        return nRet;
    }

    /**
     * Passes the boolean to TrackR and writes the key column group; getKeyEnable reads it back as
     * an int.
     */
    public void setKeyEnable(String address, boolean bKeyEnable) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setKeyEnable(bKeyEnable);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_DEV_HAS_KEY_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackAutoLockCfg success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg failed, track not exist");
            }
        }
    }

    /**
     * Only a value of exactly 1 reads as enabled; 0, 2 or an unknown address all give false.
     */
    public boolean getKeyEnable(String address) {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                bRet = (quyTrackR.getKeyEnable() == 1)?true:false;
            } else {
                TrackLog.e(LOG_TAG, address + ":getKeyEnable failed, track not exist");
            }
        }
        return bRet;
    }

    public int getDevMovingAlertCfg(String address) {
        int nRet = 0;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                nRet = quyTrackR.getDevMovingAlertCfg();
            } else {
                TrackLog.e(LOG_TAG, address + ":getAutoLockCfgSW failed, track not exist");
            }
        }
        return nRet;
    }

    public int getDevMovingRecordCfg(String address) {
        int nRet = 0;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                nRet = quyTrackR.getDevMovingRecordCfg();
            } else {
                TrackLog.e(LOG_TAG, address + ":getAutoLockCfgSW failed, track not exist");
            }
        }
        return nRet;
    }

    /**
     * Moving-record config, stored as given; getDevMovingRecordCfg returns it.
     */
    public void saveDevMovingRecordCfg(String address, int nMoveRecordCfg) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setMovingRecordCfg(nMoveRecordCfg);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_DEV_MOVING_RECORD_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackAutoLockCfg success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg failed, track not exist");
            }
        }
    }

    /**
     * Moving-alert config, stored as given; getDevMovingAlertCfg returns it.
     */
    public void saveDevMovingAlertCfg(String address, int nMoveSensorCfg) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setMovingAlertCfg(nMoveSensorCfg);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_DEV_MOVING_ALERT_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackAutoLockCfg success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg failed, track not exist");
            }
        }
    }

    /**
     * Disconnect-alert config, stored as given; getDeviceDisconnAlertCfg returns it.
     */
    public void saveDeviceDisconnAlertCfg(String address, int nDevDisconnAlertCfg) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setDevDisconnAlertCfg(nDevDisconnAlertCfg);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_DEV_DISCONN_ALERT_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveTrackAutoLockCfg success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveTrackAutoLockCfg failed, track not exist");
            }
        }
    }

    /**
     * True only when every active track is sync-complete and the removed map is empty, since each
     * removed track is a removal still waiting for its sync. Three synced active tracks and one
     * removed track give false. It returns false as soon as one unsynced active track is found,
     * and also when the tracks cannot be loaded.
     */
    public boolean isAllTrackSyncCmp() {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        HashMap<String, TrackR> mTrackRRmvedMap = getUsersRemoveTracksMap();
        if (mTrackRMap != null) {
            for(Map.Entry<String, TrackR> entry : mTrackRMap.entrySet()) {
                TrackR tmpTrackR = entry.getValue();
                if(!tmpTrackR.isTrackSyncCmp()) {
                    return bRet;
                }
            }
            bRet = mTrackRRmvedMap.size() > 0 ?false:true;
        }
        return bRet;
    }

    /**
     * Updates lost location and lost time together in one write through GEN_TRACK_LOST_FIELD;
     * saveLastLostLocation and saveLastLostTime each change only one part.
     */
    public void saveLastLostInfo(String macID, long lostTime, double log, double lat, String strAddress) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(macID);
            if (quyTrackR != null) {
                quyTrackR.setLostLocation(log, lat, strAddress);
                quyTrackR.setLostTime(lostTime);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_LOST_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, macID + "saveLastLostInfo success.");
                } else {
                    TrackLog.e(LOG_TAG, macID + ":saveLastLostInfo db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, macID + ":saveLastLostInfo failed, track not exist");
            }
        }
    }
    public void saveLastLostLocation(String macID, double log, double lat, String strAddress) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(macID);
            if (quyTrackR != null) {
                quyTrackR.setLostLocation(log, lat, strAddress);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_LOST_LOCATION_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, macID + "saveLastLostLocation success.");
                } else {
                    TrackLog.e(LOG_TAG, macID + ":saveLastLostLocation db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, macID + ":saveLastLostLocation failed, track not exist");
            }
        }
    }

    /**
     * Builds a new Location from the cached longitude and latitude through
     * LocUtils.convertLocation; null for an unknown address.
     */
    public Location getLastLostLocation(String macID) {
        Location retLoc = null;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(macID);
            if (quyTrackR != null) {
                retLoc = LocUtils.convertLocation(quyTrackR.getLostLocation().getLongtitude(),
                        quyTrackR.getLostLocation().getLatitude());
            } else {
                TrackLog.e(LOG_TAG, macID + ":getLastLostLocation failed, track not exist");
            }
        }
        return retLoc;
    }

    /**
     * Also returns null when the track has no lost-location object attached.
     */
    public String getLastLostAddress(String macID) {
        String strAddress = null;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(macID);
            if (quyTrackR != null && quyTrackR.getLostLocation() != null) {
                strAddress = quyTrackR.getLostLocation().getAddress();
            } else {
                TrackLog.e(LOG_TAG, macID + ":getLastLostLocation failed, track not exist");
            }
        }
        return strAddress;
    }

    /**
     * Changes only the lost time, through its own column group.
     */
    public void saveLastLostTime(String address, long time) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setLostTime(time);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_LOST_TIME_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, "saveLastLostTime success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveLastLostTime db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveLastLostTime failed, track not exist");
            }
        }
    }

    /**
     * Stores the track's version number through its own column group.
     */
    public void saveTrackVersion(String address, int nVersion) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setTrackVersion(nVersion);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_VERSION_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, "saveLastLostTime success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveLastLostTime db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveLastLostTime failed, track not exist");
            }
        }
    }

    /**
     * INVALID_TIME for an unknown address.
     */
    public long getLastLostTime(String address) {
        long time = INVALID_TIME;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                time = quyTrackR.getLostTime();
            } else {
                TrackLog.e(LOG_TAG, address + ":getLastLostTime failed, track not exist");
            }
        }
        return time;
    }

    /**
     * INVALID_TIME for an unknown address, read from the cached found-by-others time.
     */
    public long getLastTimeFoundByOthers(String address) {
        long time = INVALID_TIME;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                time = quyTrackR.getOtherFoundTime();
            } else {
                TrackLog.e(LOG_TAG, address + ":getLastTimeFoundByOthers failed, track not exist");
            }
        }
        return time;
    }

    /**
     * Stores the found-by-others time and position as one update; getLastTimeFoundByOthers and
     * getLastLocFoundByOther read them back.
     */
    public void saveLastLocFoundByOthers(String address, long foundTime, double log, double lat) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setOtherFoundTime(foundTime);
                quyTrackR.setOtherFoundLocation(log, lat);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_OTHER_FOUND_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveLastLostLocation success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveLastLostLocation db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveLastLostLocation failed, track not exist");
            }
        }
    }

    /**
     * Converted through LocUtils in the same way as getLastLostLocation; null for an unknown
     * address.
     */
    public Location getLastLocFoundByOther(String address) {
        Location retLoc = null;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                retLoc = LocUtils.convertLocation(quyTrackR.getOtherFoundLocation().getLongtitude(),
                        quyTrackR.getOtherFoundLocation().getLatitude());
            } else {
                TrackLog.e(LOG_TAG, address + ":getLastLocFoundByOther failed, track not exist");
            }
        }
        return retLoc;
    }

    /**
     * Sets the declared-lost flag and writes it; isDeclaredLost reads it from the cache.
     */
    public void saveDeclareLost(String address, boolean declareLost) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                quyTrackR.setDeclareStatus(declareLost);
                TrackRTable trackTbl = TrackRTable.getInstance();
                boolean bRet = trackTbl.update(mSqlLiteBase, TrackRTable.GEN_TRACK_DECLARE_STATUS_FIELD, quyTrackR);
                if (bRet) {
                    TrackLog.i(LOG_TAG, address + "saveDeclareLost success.");
                } else {
                    TrackLog.e(LOG_TAG, address + ":saveDeclareLost db failed, track not exist");
                }

            } else {
                TrackLog.e(LOG_TAG, address + ":saveDeclareLost failed, track not exist");
            }
        }
    }

    public boolean isDeclaredLost(String address) {
        boolean bRet = false;
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        if (mTrackRMap != null) {
            TrackR quyTrackR = mTrackRMap.get(address);
            if (quyTrackR != null) {
                bRet = quyTrackR.isTrackDeclare();
            } else {
                TrackLog.e(LOG_TAG, address + ":isDeclaredLost failed, track not exist");
            }

        }
        return bRet;
    }

    /**
     * First stage of removing a track: both sync flags are cleared, so getUnsyncedTrackIds and
     * isAllTrackSyncCmp report the removal as pending, and the track moves to the removed map. Its
     * photo and row stay until saveTrackInfoSync2SrvCmp purges them.
     */
    public void removeTrackImageAndInfo(String address) {
        HashMap<String, TrackR> mTrackRMap = getUserTracksMap();
        HashMap<String, TrackR> mTrackRRmvedMap = getUsersRemoveTracksMap();
        if (mTrackRMap != null) {
            TrackR tmpTrack = mTrackRMap.get(address);
            if (tmpTrack != null) {
                tmpTrack.setInfoSyncCmp(false);
                tmpTrack.setPicSyncSrvCmp(false);
                mTrackRRmvedMap.put(address, tmpTrack);
                // saveTrackStatus must run before the entry leaves mTrackRMap, because it finds
                // the track by looking it up there; in the other order the removed status would
                // never reach the database and the track would reload as active.
                saveTrackStatus(address, TrackR.TRACK_STATUS_RMVED);
                mTrackRMap.remove(address);
            } else {
                TrackLog.e(LOG_TAG, address + "removeTrackImageAndInfo failed during not found track");
            }
        }
    }

    /**
     * Turns the Wi-Fi zone check on or off; isCurrentInSafeArea scans only while this is true.
     */
    public void saveSafeZoneEnable(boolean enabled) {
        mPrefs.edit().putBoolean(PREFS_SAFE_ZONE_ENABLED, enabled).apply();
    }

    /**
     * Off unless saved.
     */
    public boolean getSafeZoneEnable() {
        return mPrefs.getBoolean(PREFS_SAFE_ZONE_ENABLED, false);
    }

    /**
     * Adds the name when bSelect is true and removes it otherwise; null or empty names are
     * ignored, and adding a name twice keeps one copy. The stored set is copied before editing
     * because SharedPreferences may hand back its own internal set, which must not be changed in
     * place.
     */
    public void saveHomeWifiSsid(String ssid, boolean bSelect) {
        if (ssid == null || ssid.equals(""))
            return ;

        Set<String> setOldSaved = new HashSet<String>(mPrefs.getStringSet(PREFS_HOME_WIFI_SSID_SET_KEY, new HashSet<String>()));
        if (bSelect) {
            setOldSaved.add(ssid);
        } else {
            setOldSaved.remove(ssid);
        }
        // The key is dropped and the edited copy then written, in two separate edits, so the
        // stored set is replaced as a whole.
        mPrefs.edit().remove(PREFS_HOME_WIFI_SSID_SET_KEY).apply();
        mPrefs.edit().putStringSet(PREFS_HOME_WIFI_SSID_SET_KEY, setOldSaved).apply();
    }

    /**
     * Returns the set as held by SharedPreferences, or a new empty set; callers should copy it
     * before changing it.
     */
    public Set<String> getHomeWifiSsid() {
        return mPrefs.getStringSet(PREFS_HOME_WIFI_SSID_SET_KEY, new HashSet<String>());
    }

    /**
     * Same add-or-remove rules as saveHomeWifiSsid, applied to the office set.
     */
    public void saveOfficeSsid(String ssid, boolean bSelect) {
        if (ssid == null || ssid.equals(""))
            return ;

        Set<String> setOldSaved = new HashSet<String>(mPrefs.getStringSet(PREFS_OFFICE_WIFI_SSID_SET_KEY, new HashSet<String>()));
        if (bSelect) {
            setOldSaved.add(ssid);
        } else {
            setOldSaved.remove(ssid);
        }
        mPrefs.edit().remove(PREFS_OFFICE_WIFI_SSID_SET_KEY).apply();
        mPrefs.edit().putStringSet(PREFS_OFFICE_WIFI_SSID_SET_KEY, setOldSaved).apply();
    }

    public Set<String> getOfficeSsid() {
        return mPrefs.getStringSet(PREFS_OFFICE_WIFI_SSID_SET_KEY, new HashSet<String>());
    }

    /**
     * Same rules again, for the set under PREFS_OTHER_WIFI_SSID_SET_KEY.
     */
    public void saveOtherSsid(String ssid, boolean bSelect) {
        if (ssid == null || ssid.equals(""))
            return ;

        Set<String> setOldSaved = new HashSet<String>(mPrefs.getStringSet(PREFS_OTHER_WIFI_SSID_SET_KEY, new HashSet<String>()));
        if (bSelect) {
            setOldSaved.add(ssid);
        } else {
            setOldSaved.remove(ssid);
        }
        mPrefs.edit().remove(PREFS_OTHER_WIFI_SSID_SET_KEY).apply();
        mPrefs.edit().putStringSet(PREFS_OTHER_WIFI_SSID_SET_KEY, setOldSaved).apply();
    }

    public Set<String> getOtherSsid() {
        return  mPrefs.getStringSet(PREFS_OTHER_WIFI_SSID_SET_KEY, new HashSet<String>());
    }

    /**
     * Stores a position in the tone list, which getAlertToneFileName maps to a name; 0 is used
     * until this runs.
     */
    public void saveAlertToneIndex(int nPos) {
        mPrefs.edit().putInt(PREFS_ALERT_TONE_KEY, nPos).apply();
    }

    public int getAlertToneIndex() {
        return mPrefs.getInt(PREFS_ALERT_TONE_KEY, 0);
    }

    public String getAlertToneFileName() {
        int nAlertToneIndex = getAlertToneIndex();
        return getAlertToneFileName(nAlertToneIndex);
    }

    /**
     * Maps indexes 0 to 9 to fixed tone names; any other index, negative or above 9, falls back to
     * "Breeze", the same as 0. For example 3 gives "Alarm" and 12 gives "Breeze".
     */
    public String getAlertToneFileName(int nAlertToneIndex) {
        String  strToneName = "Breeze";
        switch (nAlertToneIndex) {
            case 0:
                strToneName = "Breeze";
                break;
            case 1:
                strToneName = "Glass";
                break;
            case 2:
                strToneName = "Siren";
                break;
            case 3:
                strToneName = "Alarm";
                break;
            case 4:
                strToneName = "Buzz";
                break;
            case 5:
                strToneName = "Carbon";
                break;
            case 6:
                strToneName = "Dione";
                break;
            case 7:
                strToneName = "Helium";
                break;
            case 8:
                strToneName = "Krypton";
                break;
            case 9:
                strToneName = "Sendna";
                break;
        }
        return strToneName;
    }

    public void saveSleepMode(boolean enable) {
        mPrefs.edit().putBoolean(PREFS_SLEEP_MODE_KEY, enable).apply();
    }

    /**
     * Sleep mode counts as on until it is turned off.
     */
    public boolean getSleepMode() {
        return mPrefs.getBoolean(PREFS_SLEEP_MODE_KEY, true);
    }

    /**
     * Compares the time of day, in milliseconds after midnight, with the stored window; seconds
     * are ignored. At 14:30 nowTime is (14*60+30)*60*1000 = 52,200,000; with the default window
     * 79,200,000 to 28,800,000 it is neither at or after the start nor before the end, so the
     * result is false. Returns false at once when sleep mode is off.
     */
    public boolean isCurrentInSleepTime() {
        boolean bCurrentInSleepTime = false;
        boolean bSleepMode = getSleepMode();
        if (bSleepMode) {
            long startTime = getSleepTime(true);
            long endTime = getSleepTime(false);

            Calendar  calendar = Calendar.getInstance ();
            int  nHour   = calendar.get ( Calendar.HOUR_OF_DAY);
            int  nMinuts = calendar.get ( Calendar.MINUTE );
            long nowTime = (nHour*60 + nMinuts)*60*1000;
            if(startTime == endTime) {
                bCurrentInSleepTime = true; // always in sleep mode
            } else if (startTime > endTime) {
                // for ex:
                // start time: 22:00 --- end time 8:00 AM
                // startTime = 22 * 60 * 60 * 1000
                // endTime   =  8 * 60 * 60 * 1000
                if(nowTime >= startTime || nowTime < endTime) {   // nowTime is 23:00 or 1:00 AM is in sleep mode
                    bCurrentInSleepTime = true;
                }
            } else { //startTime < endTime
                // for ex:
                // start time: 8:00 AM --- end time 22:00
                // startTime = 8 * 60 * 60 * 1000
                // endTime   = 22 * 60 * 60 * 1000
                if(nowTime >= startTime && nowTime < endTime) {   // nowTime is 10:00 is in sleep mode
                    bCurrentInSleepTime = true;
                }
            }
        }
        return bCurrentInSleepTime;
    }

    /**
     * Uses the shared WiFiManager built from the application context.
     */
    public boolean isCurrentInSafeArea() {
        WiFiManager wifiManager = WiFiManager.shareWifiMgr(mCtx);
        return isCurrentInSafeArea(wifiManager);
    }

    /**
     * Returns false without scanning when the zone flag is off. Otherwise it starts a scan, reads
     * getWifiList straight away and looks for any listed name present in the home, office or other
     * set; names must match exactly, null or empty entries are skipped, and the first match
     * returns true. A null list gives false.
     */
    public boolean isCurrentInSafeArea(WiFiManager wifiManager) {
        boolean bRet = false;
        Set<String> homeSsidSet = getHomeWifiSsid();
        Set<String> officeSsid  = getOfficeSsid();
        Set<String> otherSsid = getOtherSsid();

        boolean bWifiSSIDRunnable = getSafeZoneEnable();
        if (bWifiSSIDRunnable) {
            // scan nearby wifi SSID
            wifiManager.startScan();
            List<String> listScanWifi = wifiManager.getWifiList();
            if (listScanWifi == null) {
                return bRet;
            }
            for (int i = 0; i < listScanWifi.size(); i++) {
                String wifiName = listScanWifi.get(i);
                if (wifiName != null && !wifiName.equals("") && (homeSsidSet.contains(wifiName) ||
                        officeSsid.contains(wifiName) || otherSsid.contains(wifiName))) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    /**
     * Strips one leading and one trailing double quote, so a name written with surrounding quotes
     * loses them while a name without quotes comes back unchanged.
     */
    private String unornamatedSsid(String ssid) {
        return ssid.replaceFirst("^\"","").replaceFirst("\"$","");
    }
    /**
     * Stores the value as given; isCurrentInSleepTime compares it with milliseconds after
     * midnight, so it must be a time-of-day offset in that unit, not an epoch timestamp.
     */
    public void saveSleepTime(boolean start, long timestamp) {
        String key = start ? PREFS_SLEEP_START_TIME_KEY : PREFS_SLEEP_END_TIME_KEY;
        mPrefs.edit().putLong(key, timestamp).apply();
    }

    /**
     * Falls back to 22:00 for the start and 08:00 for the end, as milliseconds after midnight.
     */
    public long  getSleepTime(boolean isStart) {
        String key = isStart ? PREFS_SLEEP_START_TIME_KEY : PREFS_SLEEP_END_TIME_KEY;
        int nOffSet = isStart?SLEEP_MODE_STATR_TIME_OFFSET : SLEEP_MODE_END_TIME_OFFSET;
        return mPrefs.getLong(key, nOffSet);
    }

    /**
     * 5 when nothing is stored.
     */
    public int getAlertTime() {
        return mPrefs.getInt(PREFS_ALERT_TIME_KEY, 5);
    }

    public void saveAlertTime(int time) {
        mPrefs.edit().putInt(PREFS_ALERT_TIME_KEY, time).apply();
    }

    /**
     * Falls back to TrackRApplication.DEF_CUSTOMER_ID until saveCustomerID has run.
     */
    public int getCustomerID() {
        return mPrefs.getInt(PREFS_CUSTOMER_ID, TrackRApplication.DEF_CUSTOMER_ID);
    }

    public void saveCustomerID(int nCustomerID) {
        mPrefs.edit().putInt(PREFS_CUSTOMER_ID, nCustomerID).apply();
    }

    /**
     * Only a uid above 0 counts, so both INVALID_UID and 0 are rejected; shareSqlDbInstance and
     * initUserTrackInfo use this as their gate.
     */
    public boolean validUserLog() {
        boolean bRet = false;
        if(getUid() > 0) {
            bRet = true;
        }
        return  bRet;
    }

    public void saveEmail(String email) {
        mPrefs.edit().putString(PREFS_EMAIL_KEY, email).apply();
    }

    /**
     * Empty string rather than null when no address is stored.
     */
    public String getEmail() {
        return mPrefs.getString(PREFS_EMAIL_KEY, "");
    }

    /**
     * Returns the versionName of this app's package from PackageManager, or null when the lookup
     * throws NameNotFoundException.
     */
    public String getCurrentVersion(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        PackageInfo info = new PackageInfo();
        String curntver = null;
        try {
            PackageManager manager = context.getPackageManager();
            info = manager.getPackageInfo(context.getPackageName(), 0);
            curntver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TrackLog.e(LOG_TAG, "validateUserInputAndLogin Version is not found for this app" + e.getMessage());
        }

       return  curntver;
    }

    /**
     * Stored as given under PREFS_PASSWORD_KEY; getPassword returns it, or an empty string when
     * none is saved.
     */
    public void savePassword(String password) {
        mPrefs.edit().putString(PREFS_PASSWORD_KEY, password).apply();
    }

    public String getPassword() {
        return mPrefs.getString(PREFS_PASSWORD_KEY, "");
    }

    /**
     * Remembers the save-password choice; getSavePasswordChecked gives false until it is set.
     */
    public void setSavePasswordChecked(boolean savePasswordChecked) {
        mPrefs.edit().putBoolean(PREFS_SAVE_PASSWORD_CHECKED_KEY, savePasswordChecked).apply();
    }

    public boolean getSavePasswordChecked() {
        return mPrefs.getBoolean(PREFS_SAVE_PASSWORD_CHECKED_KEY, false);
    }

    //Add a listener when the specified key is in SharedPreferences Changed.
    public void addPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps registered listeners only weakly, so the caller must hold its
        // own reference for callbacks to keep arriving, and pass the same object to
        // removePrefsListener.
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removePrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
