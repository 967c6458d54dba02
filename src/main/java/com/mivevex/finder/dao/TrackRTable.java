/*
 * Maps TrackR objects to rows of one SQLite table keyed by the pair (UserID, MacAddress), and maps
 * rows back to TrackR objects. The class holds the SQL strings that create, extend and drop the
 * table, plus a lazily built singleton that offers insert, whole-row update, single-field update
 * by numeric code, deletes by key or by user, and a per-user query. Every write fills
 * ContentValues from TrackR getters and, except insert, picks rows with the two-column key in a
 * WHERE clause. Reads look up each column by name, so column order in the table does not matter.
 * The static field-name map is filled only when the singleton is first built, and it is used only
 * for log text.
 */
package com.mivevex.finder.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.util.TrackLog;

import java.util.HashMap;

public class TrackRTable
{
   public static final String GEN_TABLE_NAME = "TrackRTable";
   public static final String GEN_TABLE_NAME_TMP = "TrackRTableTmp";
   /**
    * The _FIELD integers are codes for the single-field update, not cursor positions: Name sits at
    * table position 2 but has code 1, and the query always resolves positions by column name.
    */
   public static final String GEN_USER_ID = "UserID";
   /**
    * UserID and MacAddress both carry code 0, and the single-field update has no case for 0, so
    * passing 0 falls to the default branch and returns false.
    */
   public static final int GEN_USER_ID_FIELD = 0;
   public static final String GEN_TRACK_MACID = "MacAddress";
   public static final int GEN_TRACK_MACID_FIELD = 0;
   public static final String GEN_TRACK_NAME = "Name";
   public static final int GEN_TRACK_NAME_FIELD = 1;
   public static final String GEN_TRACK_TYPE = "Type";
   public static final int GEN_TRACK_TYPE_FIELD = 2;
   public static final String GEN_TRACK_LOST_TIME = "LostTime";
   /**
    * Codes 3, 4 and 5 overlap. Code 3 writes lost time and both lost coordinates. Code 4 writes
    * only lost time. Code 5 writes both coordinates plus the address, without the time.
    */
   public static final int GEN_TRACK_LOST_FIELD = 3;
   public static final int GEN_TRACK_LOST_LOCATION_FIELD = 5;
   public static final String GEN_TRACK_LOST_LONGITUDE = "Longitude";
   public static final String GEN_TRACK_LOST_LATITUDE = "Latitude";
   /**
    * Code 6 writes the other-found time and both other-found coordinates together; no code updates
    * any of these columns alone.
    */
   public static final int GEN_TRACK_OTHER_FOUND_FIELD = 6;
   public static final int GEN_TRACK_LOST_TIME_FIELD = 4;
   public static final String GEN_TRACK_OTHER_FIND_TIME = "OtherFoundTime";
   public static final String GEN_TRACK_OTR_FOUND_LONGITUDE = "OthrLongitude";
   public static final String GEN_TRACK_OTH_FOUND_LOSTLATITUDE = "OthrLatitude";
   public static final String GEN_TRACK_PIC_ID = "PicID";
   /**
    * No constant and no switch case exists for codes 7 and 8, so those numbers end in the default
    * branch.
    */
   public static final int GEN_TRACK_PIC_ID_FIELD = 9;
   public static final String GEN_TRACK_DECLARE_STATUS = "DeclareStatus";
   public static final int GEN_TRACK_DECLARE_STATUS_FIELD = 10;
   public static final String GEN_TRACK_STATUS = "TrackStatus";
   public static final int GEN_TRACK_STATUS_FIELD = 11;
   public static final String GEN_TRACK_INFO_SYNC_CMP = "InfoSyncCmp";
   public static final int GEN_TRACK_INFO_SYNC_CMP_FIELD = 12;
   public static final String GEN_TRACK_PIC_SYNC_CMP = "PicSyncCmp";
   public static final int GEN_TRACK_PIC_SYNC_CMP_FIELD = 13;
   public static final String GEN_TRACK_DIS_ALM_SW = "DisAlarmSw";
   public static final int GEN_TRACK_DIS_ALM_SW_FIELD = 14;
   public static final String GEN_TRACK_VERSION = "TrackVersion";
   public static final int GEN_TRACK_VERSION_FIELD = 15;
   public static final String GEN_TRACK_LOCATION_ADDRESS = "LocAddress";
   public static final int GEN_TRACK_LOCATION_FIELD = 16;
   public static final String GEN_TRACK_PASSWORD = "Password";
   public static final int GEN_TRACK_PASSWORD_FIELD = 17;
   public static final String GEN_LOCK_STATUS = "LockStatus";
   public static final int GEN_LOCK_STATUS_FIELD = 18;
   public static final String GEN_AUTO_LOCK_CFG = "AutoLock";
   public static final int GEN_AUTO_LOCK_FIELD = 19;
   public static final String GEN_DEV_DISCONN_ALERT = "DevDisconnAlert";
   public static final int GEN_DEV_DISCONN_ALERT_FIELD = 20;
   public static final String GEN_DEV_HAS_KEY = "GenDevHasKey";
   public static final int GEN_DEV_HAS_KEY_FIELD = 21;
   public static final String GEN_DEV_MOVING_ALERT = "DevMovingAlert";
   public static final int GEN_DEV_MOVING_ALERT_FIELD = 22;
   public static final String GEN_DEV_MOVING_RECORD = "DevMovingRecord";
   public static final int GEN_DEV_MOVING_RECORD_FIELD = 23;
   public static final String GEN_DISABLE_PHONE_FIND = "DisablePhoneFind";
   public static final int GEN_DISABLE_PHONE_FIND_FIELD = 24;

   public static final String LOG_TAG = GEN_TABLE_NAME;

   /**
    * The composite primary key TrackKey makes (UserID, MacAddress) unique, so a second insert of
    * the same pair fails. Every column added by the ALTER strings below is already declared here,
    * so a table built from this string has the full column set.
    */
   public static String GEN_CREATE_TABLE =
   "CREATE TABLE " + GEN_TABLE_NAME + "(" +
   GEN_USER_ID + " INTEGER, " +					// user id
   GEN_TRACK_MACID + " CHAR(40), " +				// track device mac address
   GEN_TRACK_NAME + " CHAR(100), " + 			// track device name
   GEN_TRACK_TYPE + " INTEGER, " + 			// track device type
   GEN_TRACK_LOST_TIME + " INTEGER, " +                          // track lost time
   GEN_TRACK_LOST_LONGITUDE + " DOUBLE, " +                  // track lost longitude
   GEN_TRACK_LOST_LATITUDE + " DOUBLE, " +                     // track lost latitude
   GEN_TRACK_OTHER_FIND_TIME + " INTEGER, " +                          // other find time
   GEN_TRACK_OTR_FOUND_LONGITUDE + " DOUBLE, " +                  // other find longitude
   GEN_TRACK_OTH_FOUND_LOSTLATITUDE + " DOUBLE, " +                     // other find latitude
   GEN_TRACK_PIC_ID + " INTEGER, " +                          // picture id
   GEN_TRACK_DECLARE_STATUS + " INTEGER, " +                     // loss or not
   GEN_TRACK_STATUS + " INTEGER, " + 				// track device status
   GEN_TRACK_INFO_SYNC_CMP + " INTEGER, " +                    // track info sync with server status
   GEN_TRACK_PIC_SYNC_CMP + " INTEGER, " +                     // track pic sync with server status
   GEN_TRACK_DIS_ALM_SW + " INTEGER, " +                                 // disconn alarm sw
   GEN_TRACK_VERSION + " INTEGER, " +//track version
   GEN_TRACK_LOCATION_ADDRESS + " CHAR(255), " + // track location address
   GEN_TRACK_PASSWORD + " CHAR(10), " +        //the track password
   GEN_LOCK_STATUS + " INTEGER, " +
   GEN_AUTO_LOCK_CFG + " INTEGER, " +
   GEN_DEV_DISCONN_ALERT + " INTEGER, " +
   GEN_DEV_HAS_KEY + " INTEGER, " +
   GEN_DEV_MOVING_ALERT + " INTEGER, " +
   GEN_DEV_MOVING_RECORD + " INTEGER, " +
   GEN_DISABLE_PHONE_FIND + " INTEGER, " +

   "constraint " +
   "TrackKey primary key (" + GEN_USER_ID + "," + GEN_TRACK_MACID + ")" +
   " )";

   /**
    * Each ALTER adds one column that the create string already declares, and SQLite rejects adding
    * a column that exists. These strings therefore apply only to a table created before that
    * column existed. Rows already present when a column is added hold NULL in it.
    */
   public static String GEN_UPDATE_TABLE =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_TRACK_LOCATION_ADDRESS + " CHAR(255) ";

   public static String GEN_UPDATE_TABLE3_4_PWD =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_TRACK_PASSWORD + " CHAR(10)";

   /**
    * The column type here is CHAR(10), while the create string declares LockStatus as INTEGER, so
    * the column's affinity depends on which path built the table.
    */
   public static String GEN_UPDATE_TABLE3_4_LOCK_STATUS =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_LOCK_STATUS + " CHAR(10)";

   public static String GEN_UPDATE_TABLE3_4_LOCK_CFG =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_AUTO_LOCK_CFG + " INTEGER";

   public static String GEN_UPDATE_TABLE3_4_DEV_DISALERT =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_DEV_DISCONN_ALERT + " INTEGER";

   public static String GEN_UPDATE_TABLE3_4_HAS_KEY =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_DEV_HAS_KEY + " INTEGER";

   public static String GEN_UPDATE_TABLE4_5_MOVING_ALERT =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_DEV_MOVING_ALERT + " INTEGER";

   public static String GEN_UPDATE_TABLE4_5_MOVING_RECORD =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_DEV_MOVING_RECORD + " INTEGER";

   /**
    * Adds the DisablePhoneFind column, the last one in the create string.
    */
   public static String GEN_UPDATE_TABLE5_6_MOVING_RECORD =
   "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN " + GEN_DISABLE_PHONE_FIND + " INTEGER";

   /**
    * IF EXISTS means the statement does not raise an error when the table is absent.
    */
   public static String GEN_DROP_TABLE = "DROP TABLE IF EXISTS " + GEN_TABLE_NAME;

   /**
    * Built on the first getInstance call and shared after that.
    */
   private static TrackRTable mInstance = null;
   /**
    * Maps a field code to a column name only for log text. It is static but filled by the
    * constructor, so it stays empty until getInstance first runs. Codes 1 and 5 have no entry, so
    * their log lines end in "null". Codes 3 and 4 both map to LostTime.
    */
   private static HashMap<Integer, String> mFieldName = new HashMap<Integer, String>(16);

   /**
    * Runs once, from getInstance, and fills the shared code-to-name map; a repeated put with the
    * same code would overwrite, not duplicate.
    */
   private TrackRTable()
   {
      mFieldName.put(GEN_TRACK_MACID_FIELD, GEN_TRACK_MACID);
      mFieldName.put(GEN_TRACK_TYPE_FIELD, GEN_TRACK_TYPE);
      mFieldName.put(GEN_TRACK_LOST_FIELD, GEN_TRACK_LOST_TIME);
      mFieldName.put(GEN_TRACK_LOST_TIME_FIELD, GEN_TRACK_LOST_TIME);
      mFieldName.put(GEN_TRACK_OTHER_FOUND_FIELD, GEN_TRACK_OTHER_FIND_TIME);
      mFieldName.put(GEN_TRACK_PIC_ID_FIELD, GEN_TRACK_PIC_ID);
      mFieldName.put(GEN_TRACK_DECLARE_STATUS_FIELD, GEN_TRACK_DECLARE_STATUS);
      mFieldName.put(GEN_TRACK_STATUS_FIELD, GEN_TRACK_STATUS);
      mFieldName.put(GEN_TRACK_INFO_SYNC_CMP_FIELD, GEN_TRACK_INFO_SYNC_CMP);
      mFieldName.put(GEN_TRACK_PIC_SYNC_CMP_FIELD, GEN_TRACK_PIC_SYNC_CMP);
      mFieldName.put(GEN_TRACK_DIS_ALM_SW_FIELD, GEN_TRACK_DIS_ALM_SW);
      mFieldName.put(GEN_TRACK_VERSION_FIELD, GEN_TRACK_VERSION);
      mFieldName.put(GEN_TRACK_LOCATION_FIELD, GEN_TRACK_LOCATION_ADDRESS);
      mFieldName.put(GEN_TRACK_PASSWORD_FIELD, GEN_TRACK_PASSWORD);
      mFieldName.put(GEN_LOCK_STATUS_FIELD, GEN_LOCK_STATUS);
      mFieldName.put(GEN_AUTO_LOCK_FIELD, GEN_AUTO_LOCK_CFG);
      mFieldName.put(GEN_DEV_DISCONN_ALERT_FIELD, GEN_DEV_DISCONN_ALERT);
      mFieldName.put(GEN_DEV_HAS_KEY_FIELD, GEN_DEV_HAS_KEY);
      mFieldName.put(GEN_DEV_MOVING_ALERT_FIELD, GEN_DEV_MOVING_ALERT);
      mFieldName.put(GEN_DEV_MOVING_RECORD_FIELD, GEN_DEV_MOVING_RECORD);
      mFieldName.put(GEN_DISABLE_PHONE_FIND_FIELD, GEN_DISABLE_PHONE_FIND);
   }

   /**
    * Every data method is reached through this instance, and creating it is also what fills
    * mFieldName.
    */
   public static TrackRTable getInstance()
   {
      if (null == mInstance)
      {
         mInstance = new TrackRTable();
      }
      return mInstance;
   }

   /**
    * Writes every column, including the two key columns, and returns true when db.insert gives a
    * row id. Android's insert returns -1 on an error, such as an existing (UserID, MacAddress)
    * pair, which gives false. The lost and other-found location objects must be non-null, because
    * their getters are dereferenced.
    */
   public boolean insert(SQLiteDatabase db, TrackR track) throws RuntimeException
   {
      boolean retFlag = false;

      String tabname = GEN_TABLE_NAME;
      // A null column hack is enough because cv always holds entries, so the insert is never
      // empty.
      String nullcol = null;

      ContentValues cv = new ContentValues();
      cv.put(GEN_USER_ID, track.getUserID());
      cv.put(GEN_TRACK_MACID, track.getMacAddress());
      cv.put(GEN_TRACK_NAME, track.getTrackName());
      cv.put(GEN_TRACK_TYPE, track.getTrackType());
      cv.put(GEN_TRACK_LOST_TIME, track.getLostTime());
      cv.put(GEN_TRACK_LOST_LONGITUDE, track.getLostLocation().getLongtitude());
      cv.put(GEN_TRACK_LOST_LATITUDE, track.getLostLocation().getLatitude());
      cv.put(GEN_TRACK_LOCATION_ADDRESS, track.getLostLocation().getAddress());
      cv.put(GEN_TRACK_OTHER_FIND_TIME, track.getOtherFoundTime());
      cv.put(GEN_TRACK_OTR_FOUND_LONGITUDE, track.getOtherFoundLocation().getLongtitude());
      cv.put(GEN_TRACK_OTH_FOUND_LOSTLATITUDE, track.getOtherFoundLocation().getLatitude());
      cv.put(GEN_TRACK_PIC_ID, track.getPicID());
      // Boolean states are stored as integers through the *Int getters; the query turns them back
      // into booleans by comparing with 1.
      cv.put(GEN_TRACK_DECLARE_STATUS, track.getDeclareStatusInt());
      cv.put(GEN_TRACK_STATUS, track.getTrackStatus());
      cv.put(GEN_TRACK_INFO_SYNC_CMP, track.getInfoSyncCmpInt());
      cv.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
      cv.put(GEN_TRACK_DIS_ALM_SW, track.getDisConnAlmSWInt());
      cv.put(GEN_TRACK_VERSION, track.getTrackVersionInt());
      cv.put(GEN_TRACK_PASSWORD, track.getPassword());
      cv.put(GEN_LOCK_STATUS, track.getLockStatus());
      cv.put(GEN_AUTO_LOCK_CFG, track.getAutoLockCfg());
      cv.put(GEN_DEV_DISCONN_ALERT, track.getDevDisconnAlertCfg());
      cv.put(GEN_DEV_HAS_KEY, track.getKeyEnable());
      cv.put(GEN_DEV_MOVING_ALERT, track.getDevMovingAlertCfg());
      cv.put(GEN_DEV_MOVING_RECORD, track.getDevMovingRecordCfg());
      cv.put(GEN_DISABLE_PHONE_FIND, track.getDevDisablePhoneFind());

      if (-1 != db.insert(tabname, nullcol, cv))
      {
         TrackLog.i(LOG_TAG, track.getMacAddress() + ":add TrackR to db success.");
         retFlag = true;
      }
      else
      {
         TrackLog.e(LOG_TAG, track.getMacAddress() + ":add TrackR to db failed.");
         retFlag = false;
      }

      return retFlag;
   }

   /**
    * Writes every column except UserID and MacAddress, which only select the row through the WHERE
    * clause. It returns db.update's count of changed rows: 0 when no row has the key, and at most
    * 1 because of the primary key.
    */
   public long update(SQLiteDatabase db, TrackR track) throws RuntimeException
   {
      String tabname = GEN_TABLE_NAME;
      // The user id is bound as text from getUserIDString; the INTEGER affinity of the UserID
      // column converts that text for the comparison.
      String whereCause = GEN_USER_ID + "=? AND " + GEN_TRACK_MACID + "=?";
      String[] whereArgs = new String[]
      {
         track.getUserIDString(), track.getMacAddress()
      };

      ContentValues cv = new ContentValues();

      cv.put(GEN_TRACK_NAME, track.getTrackName());
      cv.put(GEN_TRACK_TYPE, track.getTrackType());
      cv.put(GEN_TRACK_LOST_TIME, track.getLostTime());
      cv.put(GEN_TRACK_LOST_LONGITUDE, track.getLostLocation().getLongtitude());
      cv.put(GEN_TRACK_LOST_LATITUDE, track.getLostLocation().getLatitude());
      cv.put(GEN_TRACK_LOCATION_ADDRESS, track.getLostLocation().getAddress());
      cv.put(GEN_TRACK_OTHER_FIND_TIME, track.getOtherFoundTime());
      cv.put(GEN_TRACK_OTR_FOUND_LONGITUDE, track.getOtherFoundLocation().getLongtitude());
      cv.put(GEN_TRACK_OTH_FOUND_LOSTLATITUDE, track.getOtherFoundLocation().getLatitude());
      cv.put(GEN_TRACK_PIC_ID, track.getPicID());
      cv.put(GEN_TRACK_DECLARE_STATUS, track.getDeclareStatusInt());
      cv.put(GEN_TRACK_STATUS, track.getTrackStatus());
      cv.put(GEN_TRACK_INFO_SYNC_CMP, track.getInfoSyncCmpInt());
      cv.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
      cv.put(GEN_TRACK_DIS_ALM_SW, track.getDisConnAlmSWInt());
      cv.put(GEN_TRACK_VERSION, track.getTrackVersionInt());
      cv.put(GEN_TRACK_PASSWORD, track.getPassword());
      cv.put(GEN_LOCK_STATUS, track.getLockStatus());
      cv.put(GEN_AUTO_LOCK_CFG, track.getAutoLockCfg());
      cv.put(GEN_DEV_DISCONN_ALERT, track.getDevDisconnAlertCfg());
      cv.put(GEN_DEV_HAS_KEY, track.getKeyEnable());
      cv.put(GEN_DEV_MOVING_ALERT, track.getDevMovingAlertCfg());
      cv.put(GEN_DEV_MOVING_RECORD, track.getDevMovingRecordCfg());
      cv.put(GEN_DISABLE_PHONE_FIND, track.getDevDisablePhoneFind());

      return db.update(tabname, cv, whereCause, whereArgs);
   }

   /**
    * Writes only the columns tied to nFieldNum, then updates the row matching the key. It returns
    * false for an unknown code or a -1 result, and true otherwise. For example, code 2 writes Type
    * and PicSyncCmp. nFieldNum is unboxed by the switch, so a null value throws
    * NullPointerException.
    */
   public boolean update(SQLiteDatabase db, Integer nFieldNum, TrackR track) throws RuntimeException
   {
      long nRet = -1;

      String tabname = GEN_TABLE_NAME;
      String whereCause = GEN_USER_ID + "=? AND " + GEN_TRACK_MACID + "=?";
      String[] whereArgs = new String[]
      {
         track.getUserIDString(), track.getMacAddress()
      };

      ContentValues cv = new ContentValues();

      switch (nFieldNum)
      {
         // Changing the name or the type also rewrites the picture sync flag, so callers must set
         // that flag on the TrackR object before calling.
         case GEN_TRACK_NAME_FIELD:
            cv.put(GEN_TRACK_NAME, track.getTrackName());
            cv.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
            break;
         case GEN_TRACK_TYPE_FIELD:
            cv.put(GEN_TRACK_TYPE, track.getTrackType());
            cv.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
            break;
         // Unlike code 5, this case leaves LocAddress untouched.
         case GEN_TRACK_LOST_FIELD:
            cv.put(GEN_TRACK_LOST_TIME, track.getLostTime());
            cv.put(GEN_TRACK_LOST_LONGITUDE, track.getLostLocation().getLongtitude());
            cv.put(GEN_TRACK_LOST_LATITUDE, track.getLostLocation().getLatitude());
            break;
         case GEN_TRACK_LOST_TIME_FIELD:
            cv.put(GEN_TRACK_LOST_TIME, track.getLostTime());
            break;
         case GEN_TRACK_LOST_LOCATION_FIELD:
            cv.put(GEN_TRACK_LOST_LONGITUDE, track.getLostLocation().getLongtitude());
            cv.put(GEN_TRACK_LOST_LATITUDE, track.getLostLocation().getLatitude());
            cv.put(GEN_TRACK_LOCATION_ADDRESS, track.getLostLocation().getAddress());
            break;
         case GEN_TRACK_OTHER_FOUND_FIELD:
            cv.put(GEN_TRACK_OTHER_FIND_TIME, track.getOtherFoundTime());
            cv.put(GEN_TRACK_OTR_FOUND_LONGITUDE, track.getOtherFoundLocation().getLongtitude());
            cv.put(GEN_TRACK_OTH_FOUND_LOSTLATITUDE, track.getOtherFoundLocation().getLatitude());
            break;
         // The picture id is stored together with the type and the picture sync flag.
         case GEN_TRACK_PIC_ID_FIELD:
            cv.put(GEN_TRACK_PIC_ID, track.getPicID());
            cv.put(GEN_TRACK_TYPE, track.getTrackType());
            cv.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
            break;
         case GEN_TRACK_DECLARE_STATUS_FIELD:
            cv.put(GEN_TRACK_DECLARE_STATUS, track.getDeclareStatusInt());
            break;
         // For any other status, only the status column is written and the stored sync flags keep
         // their old values.
         case GEN_TRACK_STATUS_FIELD:
            // status 2: sync flags are stored together with the status
            if (track.getTrackStatus() == TrackR.TRACK_STATUS_RMVED)
            {
               cv.put(GEN_TRACK_INFO_SYNC_CMP, track.getInfoSyncCmpInt());
               cv.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
            }
            cv.put(GEN_TRACK_STATUS, track.getTrackStatus());
            break;
         case GEN_TRACK_INFO_SYNC_CMP_FIELD:
            cv.put(GEN_TRACK_INFO_SYNC_CMP, track.getInfoSyncCmpInt());
            break;
         case GEN_TRACK_PIC_SYNC_CMP_FIELD:
            cv.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
            break;
         case GEN_TRACK_DIS_ALM_SW_FIELD:
            cv.put(GEN_TRACK_DIS_ALM_SW, track.getDisConnAlmSWInt());
            break;
         case GEN_TRACK_VERSION_FIELD:
            cv.put(GEN_TRACK_VERSION, track.getTrackVersionInt());
            break;
         case GEN_TRACK_PASSWORD_FIELD:
            cv.put(GEN_TRACK_PASSWORD, track.getPassword());
            break;
         case GEN_LOCK_STATUS_FIELD:
            cv.put(GEN_LOCK_STATUS, track.getLockStatus());
            break;
         case GEN_AUTO_LOCK_FIELD:
            cv.put(GEN_AUTO_LOCK_CFG, track.getAutoLockCfg());
            break;
         case GEN_DEV_DISCONN_ALERT_FIELD:
            cv.put(GEN_DEV_DISCONN_ALERT, track.getDevDisconnAlertCfg());
            break;
         case GEN_DEV_HAS_KEY_FIELD:
            cv.put(GEN_DEV_HAS_KEY, track.getKeyEnable());
            break;
         case GEN_DEV_MOVING_ALERT_FIELD:
            cv.put(GEN_DEV_MOVING_ALERT, track.getDevMovingAlertCfg());
            break;
         case GEN_DEV_MOVING_RECORD_FIELD:
            cv.put(GEN_DEV_MOVING_RECORD, track.getDevMovingRecordCfg());
            break;
         case GEN_DISABLE_PHONE_FIND_FIELD:
            cv.put(GEN_DISABLE_PHONE_FIND, track.getDevDisablePhoneFind());
            break;
         // Logs the failure and returns false without touching the database. This covers 0, 7, 8
         // and any code above 24.
         default:
            TrackLog.e(LOG_TAG, track.getMacAddress() + ":Update TrackR field failed:" + nFieldNum);
            return false;
      }

      // db.update returns a row count, so a key that matches no row gives 0, which is not -1, and
      // the method still reports success.
      nRet = db.update(tabname, cv, whereCause, whereArgs);
      if (-1 == nRet)
      {
         // The code and the column name are joined with no separator; for example, code 11 logs
         // "...:11TrackStatus".
         TrackLog.e(LOG_TAG, track.getMacAddress() + ":Update TrackR field failed:" + nFieldNum
               + mFieldName.get(nFieldNum));
         return false;
      }
      else
      {
         // Success is logged at the same level as failure, through TrackLog.e.
         TrackLog.e(LOG_TAG, track.getMacAddress() + ":Update TrackR field success:" + nFieldNum
               + mFieldName.get(nFieldNum));
         return true;
      }

   }

   /**
    * Deletes the single row for the given user and MAC. The result is false only if delete returns
    * -1. A count of 0, meaning no such row, still gives true. strUserID must be the text form of
    * the numeric id.
    */
   public boolean deleteUserTrack(SQLiteDatabase db, String strUserID, String strMacID)
         throws RuntimeException
   {
      boolean retFlag = false;

      String tabname = GEN_TABLE_NAME;
      String whereCause = GEN_USER_ID + "=? AND " + GEN_TRACK_MACID + "=?";
      String[] whereArgs = new String[]
      {
         strUserID, strMacID
      };

      if (-1 == db.delete(tabname, whereCause, whereArgs))
      {
         TrackLog.e(LOG_TAG, strMacID + ":delete TrackR in db failed");
         retFlag = false;
      }
      else
      {
         TrackLog.i(LOG_TAG, strMacID + ":delete TrackR in db success");
         retFlag = true;
      }

      return retFlag;
   }

   /**
    * Deletes every row of one user by matching UserID alone. The same -1 rule applies, so a user
    * with no rows still gives true.
    */
   public boolean deleteUserAll(SQLiteDatabase db, String strUserID)
         throws RuntimeException
   {
      boolean retFlag = false;

      String tabname = GEN_TABLE_NAME;
      String whereCause = GEN_USER_ID + "=?";
      String[] whereArgs = new String[]
      {
         strUserID
      };

      if (-1 == db.delete(tabname, whereCause, whereArgs))
      {
         TrackLog.e(LOG_TAG, strUserID + ":delete TrackR in db failed");
         retFlag = false;
      }
      else
      {
         TrackLog.i(LOG_TAG, strUserID + ":delete TrackR in db success");
         retFlag = true;
      }

      return retFlag;
   }

   /**
    * Builds one TrackR per stored row of the user and returns them keyed by MAC address. The map
    * is empty when the cursor is null or there are no rows.
    */
   public HashMap<String, TrackR> queryUserTracks(SQLiteDatabase db, int nUserID)
   {
      String tabname = GEN_TABLE_NAME;
      String whereCause = GEN_USER_ID + "=?";
      String[] whereArgs = new String[]
      {
         String.valueOf(nUserID)
      };
      // A null projection selects all columns, so every column name used below is present in a
      // fully upgraded table, and getColumnIndexOrThrow would throw on a missing one.
      Cursor c = db.query(tabname, null, whereCause, whereArgs, null, null, null);

      // Keying by MAC loses nothing here, because the primary key makes each MAC unique within one
      // user.
      HashMap<String, TrackR> list = new HashMap<String, TrackR>(8);

      if (null != c)
      {
         if (c.moveToFirst())
         {
            do
            {
               // Every object starts with the E_DEVICE_TRACK_DEVICE kind; the stored Type column
               // is applied separately through setTrackType.
               TrackR tmpTrack = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
               tmpTrack.setUserID(c.getInt(c.getColumnIndexOrThrow(GEN_USER_ID)));
               tmpTrack.setMacAddress(c.getString(c.getColumnIndexOrThrow(GEN_TRACK_MACID)));
               tmpTrack.setTrackName(c.getString(c.getColumnIndexOrThrow(GEN_TRACK_NAME)));
               tmpTrack.setTrackType(c.getInt(c.getColumnIndexOrThrow(GEN_TRACK_TYPE)));
               // Argument order is longitude, latitude, then address, matching how insert and
               // update read getLostLocation.
               tmpTrack.setLostLocation(c.getDouble(c
                     .getColumnIndexOrThrow(GEN_TRACK_LOST_LONGITUDE)), c.getDouble(c
                     .getColumnIndexOrThrow(GEN_TRACK_LOST_LATITUDE)), c.getString(c
                     .getColumnIndexOrThrow(GEN_TRACK_LOCATION_ADDRESS)));
               tmpTrack.setOtherFoundLocation(c.getDouble(c
                     .getColumnIndexOrThrow(GEN_TRACK_OTR_FOUND_LONGITUDE)),
                     c.getDouble(c.getColumnIndexOrThrow(GEN_TRACK_OTH_FOUND_LOSTLATITUDE)));
               tmpTrack.setPicID(c.getInt(c.getColumnIndexOrThrow(GEN_TRACK_PIC_ID)));
               // Only a stored value of exactly 1 reads as true; 0, any other number, or a NULL
               // read back as something other than 1 all give false.
               tmpTrack.setDeclareStatus(c.getInt(c
                     .getColumnIndexOrThrow(GEN_TRACK_DECLARE_STATUS)) == 1);
               tmpTrack.setTrackStatus(c.getInt(c.getColumnIndexOrThrow(GEN_TRACK_STATUS)));
               tmpTrack.setLostTime(c.getLong(c.getColumnIndexOrThrow(GEN_TRACK_LOST_TIME)));
               tmpTrack.setOtherFoundTime(c.getLong(c
                     .getColumnIndexOrThrow(GEN_TRACK_OTHER_FIND_TIME)));
               tmpTrack.setInfoSyncCmp(c.getInt(c.getColumnIndexOrThrow(GEN_TRACK_INFO_SYNC_CMP)) == 1);
               tmpTrack.setPicSyncSrvCmp(c.getInt(c.getColumnIndexOrThrow(GEN_TRACK_PIC_SYNC_CMP)) == 1);
               tmpTrack.setDisConnAlmSW(c.getInt(c.getColumnIndexOrThrow(GEN_TRACK_DIS_ALM_SW)) == 1);
               tmpTrack.setTrackVersion(c.getInt(c.getColumnIndexOrThrow(GEN_TRACK_VERSION)));
               tmpTrack.setTrackPassword(c.getString(c.getColumnIndexOrThrow(GEN_TRACK_PASSWORD)));
               // LockStatus, AutoLock, DevDisconnAlert, GenDevHasKey, DevMovingAlert,
               // DevMovingRecord and DisablePhoneFind are read as raw integers, not as booleans.
               tmpTrack.setLockStatus(c.getInt(c.getColumnIndexOrThrow(GEN_LOCK_STATUS)));
               tmpTrack.setAutoLockCfg(c.getInt(c.getColumnIndexOrThrow(GEN_AUTO_LOCK_CFG)));
               tmpTrack.setDevDisconnAlertCfg(c.getInt(c
                     .getColumnIndexOrThrow(GEN_DEV_DISCONN_ALERT)));
               tmpTrack.setKeyEnableCfg(c.getInt(c.getColumnIndexOrThrow(GEN_DEV_HAS_KEY)));
               tmpTrack.setMovingAlertCfg(c.getInt(c
                     .getColumnIndexOrThrow(GEN_DEV_MOVING_ALERT)));
               tmpTrack.setMovingRecordCfg(c.getInt(c.getColumnIndexOrThrow(GEN_DEV_MOVING_RECORD)));
               tmpTrack.setDevDisablePhoneFind(c.getInt(c.getColumnIndexOrThrow(GEN_DISABLE_PHONE_FIND)));
               // Each row is put under its MAC, after all of its setters have run.
               list.put(tmpTrack.getMacAddress(), tmpTrack);
            }
            while (c.moveToNext());
         }

         // The cursor is closed only after every row has been copied into TrackR objects, so the
         // returned map does not depend on it.
         c.close();
      }
      return list;
   }

}
