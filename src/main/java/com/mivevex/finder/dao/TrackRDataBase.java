/*
 * Opens a per-user SQLite database under the name the caller supplies, at schema version 6, and
 * brings it to that version. Creation and upgrade both go through one static routine. Known jumps
 * from version 3, 4 or 5 run only the incremental statements from TrackRTable. Any other pair of
 * versions drops and recreates the location, user-data and TrackR tables. The remaining methods
 * wrap the helper's own open and close calls.
 */
package com.mivevex.finder.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackRDataBase extends SQLiteOpenHelper {

	public String mUserDbName;
	private final Context mContext;
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each new value
	 * needs matching branches below; otherwise existing installs fall to the drop-and-recreate
	 * branch and lose their rows.
	 */
	public static final int DB_VERSION = 6;

	public TrackRDataBase(Context context, String userDbname) {
		super(context, userDbname, null, DB_VERSION);
		mUserDbName = userDbname;
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Old version 0 matches no upgrade branch, so a new database is built by the final branch.
		updateDatabase(mContext, db, 0, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		updateDatabase(mContext, db, oldVersion, newVersion);
	}

	/**
	 * Branches match exact (old, new) pairs rather than stepping one version at a time; for
	 * example, 3 to 6 runs the 3→4 statements, then 4→5, then 5→6, in that order.
	 */
	private static void updateDatabase(Context context, SQLiteDatabase db,
			int oldVersion, int newVersion) {
		if (oldVersion == 2 && newVersion == 3) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE);
		} else if (oldVersion == 3 && newVersion == 4) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_PWD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_STATUS);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_CFG);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_DEV_DISALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_HAS_KEY);
		} else if (oldVersion == 3 && newVersion == 5) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_PWD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_STATUS);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_CFG);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_DEV_DISALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_HAS_KEY);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);		
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
		}else if (oldVersion == 4 && newVersion == 5) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);		
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
		}else if (oldVersion == 3 && newVersion == 6) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_PWD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_STATUS);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_CFG);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_DEV_DISALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_HAS_KEY);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);	
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
		}else if (oldVersion == 4 && newVersion == 6) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);	
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
		}else if (oldVersion == 5 && newVersion == 6) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
		} else {
			// Fresh install or unsupported upgrade path: recreate all tables
			db.execSQL(LocationTable.GEN_DROP_TABLE);
			db.execSQL(UserDataTable.GEN_DROP_TABLE);
			db.execSQL(TrackRTable.GEN_DROP_TABLE);
			// Creation follows all three drops.
			db.execSQL(LocationTable.GEN_CREATE_TABLE);
			db.execSQL(UserDataTable.GEN_CREATE_TABLE);
			db.execSQL(TrackRTable.GEN_CREATE_TABLE);
		}
	}

	public final Context getContext() {
		return mContext;
	}

	public final SQLiteDatabase getReadDatabase() {
		return getReadableDatabase();
	}

	/**
	 * The first call may run onCreate or onUpgrade on the calling thread.
	 */
	public final SQLiteDatabase getWritDatabase() {
		return getWritableDatabase();
	}

	/**
	 * A later get call on this helper reopens the database.
	 */
	public final void closeDatabase() {
		close();
	}

}
