/*
 * Holds the local state of one paired tracker or lock device: identity, server-synced fields, lost
 * and found locations, and device configuration values. Setters that change name, password, type
 * or picture clear one of two sync flags, and isTrackSyncCmp reports true only once both flags are
 * 1 again. The numeric type decides the category: types up to 7 are trackers with an icon from a
 * fixed table, larger types are locks. Status changes are guarded so that setManualClose has no
 * effect on a removed device. The two locations are mutable nested objects that the setters update
 * in place.
 */
package com.mivevex.finder.model;

import com.mivevex.finder.R;

public class TrackR {

    public static final int DEV_DISCONN_ALERT_DISABLE = 0;
    public static final int DEV_DISCONN_ALERT_ENABLE = 1;
    public static final int DEV_DISCONN_ALERT_NOT_SUPPORT = 2;

    public static final int AUTO_LOCK_DISABLE = 0;
    public static final int AUTO_LOCK_ENABLE = 1;
    public static final int AUTO_LOCK_NOT_SUPPORT = 2;

    /**
     * Indexed by mTrackType for tracker devices; its eight entries cover types 0 through
     * MAX_iTRACK_TYPE_INDEX.
     */
    private static int[] DrawableIds = new int[]
            {
                    R.drawable.key, R.drawable.wallet, R.drawable.bag, R.drawable.computer, R.drawable.pet,
                    R.drawable.car, R.drawable.child, R.drawable.other
            };

    /**
     * Highest type treated as a tracker; getDeviceType puts any larger type in the lock category.
     */
    public static final int MAX_iTRACK_TYPE_INDEX = 7;

    public static final int TRACK_STATUS_NORMAL = 0;
    public static final int TRACK_STATUS_CLOSE = 1;
    public static final int TRACK_STATUS_RMVED = 2;

    // 20-is LockDevice Type
    public static final int DEF_LOCK_TYPE_INDEX = 20;
    /**
     * Types above this are replaced by DEF_TRACK_TYPE_INDEX in setTrackType and getTrackType.
     */
    public static final int MAX_DEV_TYPE_INDEX = 50;
    public static final int DEF_TRACK_TYPE_INDEX = 0;
    /**
     * Values stored in mDeclareStatus; that field starts at 0, which matches neither, so
     * isTrackDeclare returns false and getDeclareStatusInt returns 0 until setDeclareStatus is
     * called.
     */
    public static final int TRACK_DECLARE_NO = 2;
    public static final int TRACK_DECLARE_YES = 1;
    // 上传到服务器(服务器可查询得到)
    private int mUserID = 0;
    private String mMacAddress = "";
    private String mTrackName = "";
    private String mTrackPassword = "000000";
    private int mTrackType = DEF_TRACK_TYPE_INDEX;
    private int mPicID = 0;
    private int mDeclareStatus = 0;
    private int mTrackVersion = 0;
    private int mTrackStatus = 0; // 1-关闭 2-移除 0-正常
    /**
     * -1 means no time has been recorded; mFoundByOtherTime uses the same default.
     */
    private long mLostTime = -1;
    private long mFoundByOtherTime = -1;
    /**
     * Created once per object and changed in place by the setters, so a reference returned by
     * getLostLocation shows later updates.
     */
    private TrackLocation mLostLocation = new TrackLocation(0, 0, null);
    private TrackLocation mOtherFoundLocation = new TrackLocation(0, 0, null);
    // 本地系统标记
    private int mInfoSyncToSrvCmp = 0; // 0-未同步  1-同步完成
    private int mPicSyncToSrvCmp = 0; // 0-未同步  1-同步完成
    private int mDisconnAlertSW = 0; // 0-关闭离开推送 1-打开离开推送

    // 备份字段
    int mLockStatus = 0;  //1-关闭 0-开启
    int mAutoLockCfg = 0; //1-enable
    int mDevDisconnAlert = 0;   //1-enable
    /**
     * Starts at TRACK_DECLARE_NO (2) rather than 0, as does mDevMovingRcdCfg below.
     */
    int mDevMovingAlertCfg = TRACK_DECLARE_NO;
    int mDevMovingRcdCfg = TRACK_DECLARE_NO;
    int mDevDisablePhoneFind = 0;   //禁止手机查找
    int mKeyEnable = 0; // 1-enable  0-disable


    /**
     * Non-static inner class, so each instance needs an enclosing TrackR; the field initializers
     * above create them that way.
     */
    public class TrackLocation {
        private double mLongtitude;
        private double mLatitude;
        private String mAddress;

        public void setLongtitude(double log)
        {
            mLongtitude = log;
        }

        public void setLatitude(double lat) {
            mLatitude = lat;
        }

        public void setAddress(String strAddress) {
            mAddress = strAddress;
        }

        public double getLongtitude()
        {
            return mLongtitude;
        }

        public double getLatitude()
        {
            return mLatitude;
        }

        public String getAddress()
        {
            return mAddress;
        }

        public TrackLocation(double longitude, double latitude, String strAddress) {
            this.mLongtitude = longitude;
            this.mLatitude = latitude;
            this.mAddress = strAddress;
        }

        /**
         * Compares coordinates with exact double equality and ignores the address, so locations
         * with different address text but identical coordinates count as equal.
         */
        public boolean equalLoction(TrackLocation otherLocation) {
            return this.mLongtitude == otherLocation.mLongtitude
                    && this.mLatitude == otherLocation.mLatitude;
        }

        public boolean equalLoction(double log, double lat) {
            return this.mLongtitude == log
                    && this.mLatitude == lat;
        }
    }

    public enum TrackRDeviceType {
        E_DEVICE_LOCK_DEVICE,
        E_DEVICE_TRACK_DEVICE,
    }
    public enum eLockStatus
    {
        E_LOCKER_STATUS_UNLOCKED,
        E_LOCKER_STATUS_LOCKED,
        E_LOCKER_STATUS_INVALID,
    }

    /**
     * Example: type 3 gives the tracker category; type 20, the lock default, gives the lock
     * category.
     */
    public TrackRDeviceType getDeviceType() {
        return mTrackType <= MAX_iTRACK_TYPE_INDEX ? TrackRDeviceType.E_DEVICE_TRACK_DEVICE :
                TrackRDeviceType.E_DEVICE_LOCK_DEVICE;
    }

    /**
     * A null devType matches neither branch and keeps DEF_TRACK_TYPE_INDEX from the field
     * initializer.
     */
    public TrackR(TrackRDeviceType devType) {
        if(devType == TrackRDeviceType.E_DEVICE_LOCK_DEVICE)
            mTrackType = DEF_LOCK_TYPE_INDEX;
        else if(devType == TrackRDeviceType.E_DEVICE_TRACK_DEVICE)
            mTrackType = DEF_TRACK_TYPE_INDEX;
    }
    // 以下需要同步
    public void setDeclareStatus(boolean bEnableDeclare) {
        mDeclareStatus = bEnableDeclare ? TRACK_DECLARE_YES : TRACK_DECLARE_NO;
    }
    public boolean isTrackDeclare() {
        return mDeclareStatus == TRACK_DECLARE_YES ? true : false;
    }

    public int getDeclareStatusInt() {
        return mDeclareStatus;
    }

    public void setTrackRmved() {
        mTrackStatus = TRACK_STATUS_RMVED;
    }
    public void setTrackStatus(int nStatus) {
    	// Values above TRACK_STATUS_RMVED are ignored and the current status is kept.
    	if (nStatus <= TRACK_STATUS_RMVED) {
    		mTrackStatus = nStatus;
    	}
    }
    public int getTrackStatus() {
    	return mTrackStatus;
    }

    /**
     * Switches between TRACK_STATUS_CLOSE and TRACK_STATUS_NORMAL; a removed device keeps its
     * status whichever way the flag is set.
     */
    public void setManualClose(boolean bEnable) {
        if(mTrackStatus != TRACK_STATUS_RMVED) { // 若已移除,就不能关闭
            if(bEnable)
                mTrackStatus = TRACK_STATUS_CLOSE;
            else
                mTrackStatus = TRACK_STATUS_NORMAL;
        }
    }
    public boolean isTrackManualClose() {
        return mTrackStatus == TRACK_STATUS_CLOSE ? true : false;
    }
    public void setLostTime(long lostTime) {
        mLostTime = lostTime;
    }
    public long getLostTime() {
        return mLostTime;
    }

    public void setUserID(int nUserID) {
        mUserID = nUserID;
    }

    public int getUserID() {
        return mUserID;
    }

    public String getUserIDString() {

        return String.valueOf(mUserID);
    }
    public void setOtherFoundTime(long time) {
        mFoundByOtherTime = time;
    }
    public long getOtherFoundTime() {
        return mFoundByOtherTime;
    }

    // setter/getter function

    // 以下从本地获取
    public void setInfoSyncCmp(boolean bSyncCmp) {
        // Stored as 1 or 0; getInfoSyncCmp tests for exactly 1.
        mInfoSyncToSrvCmp = bSyncCmp ? 1 : 0;
    }

    public boolean getInfoSyncCmp() {
        return (mInfoSyncToSrvCmp == 1) ? true : false;
    }

    public int getInfoSyncCmpInt() {
        return mInfoSyncToSrvCmp;
    }
    public void setPicSyncSrvCmp(boolean bSyncCmp) {
        mPicSyncToSrvCmp = bSyncCmp ? 1 : 0;
    }

    public boolean getPicSyncSrvCmp() {
        return (mPicSyncToSrvCmp == 1) ? true : false;
    }

    public int getPicSyncSrvCmpInt() {
        return mPicSyncToSrvCmp;
    }
    public void setDisConnAlmSW(boolean bDisAlm) {
        mDisconnAlertSW = bDisAlm ? 1 : 0;
    }
    public boolean getDisConnAlmSW() {
        return (mDisconnAlertSW == 1) ? true : false;
    }

	/**
	 * 判断Track在本地是否同步到服务器
	 * @return true：已经成功同步；false：还没有同步成功
	 */
	public boolean isTrackSyncCmp() {
		// Both flags must equal 1; setTrackName, setTrackPassword and setTrackType reset the info
		// flag, and setPicID resets the picture flag.
		return (mInfoSyncToSrvCmp == 1 && mPicSyncToSrvCmp == 1) ? true : false;
	}

    public int getDisConnAlmSWInt() {
        return mDisconnAlertSW;
    }
    public int getTrackVersionInt() {
        return mTrackVersion;
    }
    public void setTrackVersion(int nVersion) {
        mTrackVersion = nVersion;
    }
    public int getTrackType() {
        // Repeats the clamp from setTrackType, so any value above MAX_DEV_TYPE_INDEX reads back as
        // DEF_TRACK_TYPE_INDEX.
        return mTrackType > MAX_DEV_TYPE_INDEX ? DEF_TRACK_TYPE_INDEX : mTrackType;
    }
    /**
     * Trackers take their icon from DrawableIds by raw type, e.g. type 1 gives the second entry;
     * every lock type shares the single lock image.
     */
    public int getDefaultTrackDrawID() {
    	int trackdrawID;
    	if (getDeviceType() == TrackRDeviceType.E_DEVICE_TRACK_DEVICE) {
    		trackdrawID = DrawableIds[mTrackType];
    	}else if (getDeviceType() == TrackRDeviceType.E_DEVICE_LOCK_DEVICE) {
    		trackdrawID = R.drawable.lockdevice;
    	} else {
    		trackdrawID = R.drawable.other;
    	}
        return trackdrawID;
    }

    public void setMacAddress(String strMacAddress) {
        // Null or empty input keeps the previous address.
        if (strMacAddress != null && !strMacAddress.equals("")) {
            mMacAddress = strMacAddress;
        }

    }
    public String getMacAddress() {
        return mMacAddress;
    }
    public boolean setTrackName(String strTrackName) {
        boolean changed = false;
        // Returns true only when the value actually changes; a null or identical name neither
        // clears the info sync flag nor reports a change.
        if (strTrackName != null && !strTrackName.equals(mTrackName)) {
            mTrackName = strTrackName;
            mInfoSyncToSrvCmp = 0; // setDirtyFlag
            changed = true;
        }
        return changed;
    }

    public boolean setTrackPassword(String strPassword) {
        boolean changed = false;
        // Same rule as setTrackName: only a real change clears the info sync flag and returns
        // true.
        if (strPassword != null && !strPassword.equals(mTrackPassword)) {
            mTrackPassword = strPassword;
            mInfoSyncToSrvCmp = 0; // setDirtyFlag
            changed = true;
        }
        return changed;
    }
    public String getTrackName() {
        return mTrackName;
    }
    public String getPassword() {
        return mTrackPassword;
    }

    public int getLockStatus()
    {
        return mLockStatus;
    }

    public eLockStatus getELockStatus()
    {
        // Only 1 maps to locked; any other stored value reads as unlocked, and
        // E_LOCKER_STATUS_INVALID is never returned.
        return mLockStatus == 1 ? eLockStatus.E_LOCKER_STATUS_LOCKED : eLockStatus.E_LOCKER_STATUS_UNLOCKED;
    }
    public void setLockStatus(int nLocked)
    {
        mLockStatus = nLocked;
    }

    public void setLockStatusSW(eLockStatus lockStatus)
    {
        // E_LOCKER_STATUS_INVALID and null both fall to the else branch and store 0.
        if (lockStatus == eLockStatus.E_LOCKER_STATUS_LOCKED) {
            mLockStatus = 1;
        }else{
            mLockStatus = 0;
        }
    }

    // 备份字段get function
    public int getAutoLockCfg() {
        return mAutoLockCfg;
    }
    /**
     * These configuration setters store the given int with no range check.
     */
    public void setAutoLockCfg(int nAutoLockCfg) {
        mAutoLockCfg = nAutoLockCfg;
    }

    public int getDevDisconnAlertCfg() {
        return mDevDisconnAlert;
    }

    public void setDevDisconnAlertCfg(int nDisconnAlertCfg) {
        mDevDisconnAlert = nDisconnAlertCfg;
    }
    public int getDevMovingAlertCfg() {
        return mDevMovingAlertCfg;
    }
    public int getDevMovingRecordCfg() {
        return mDevMovingRcdCfg;
    }

    public int getDevDisablePhoneFind() {
        return mDevDisablePhoneFind;
    }

    public void setDevDisablePhoneFind(int nPhoneFind) {
        mDevDisablePhoneFind = nPhoneFind;
    }

    public int getKeyEnable() {
        return mKeyEnable;
    }

    public void setKeyEnable(boolean bKeyEnable) {
        mKeyEnable = bKeyEnable ? 1 : 0;
    }

    public void setKeyEnableCfg(int nKeyEnable) {
        mKeyEnable = nKeyEnable;
    }
    public void setMovingAlertCfg(int nMovingAlertCfg) {
        mDevMovingAlertCfg = nMovingAlertCfg;
    }
    public void setMovingRecordCfg(int nMovingRecordCfg) {
        mDevMovingRcdCfg = nMovingRecordCfg;
    }

    public void setPicID(int nPicID) {
        // Only a different id clears the picture sync flag, so setting the same id again keeps a
        // finished upload marked as done.
        if(mPicID != nPicID) {
            mPicID = nPicID;
            mPicSyncToSrvCmp = 0;
        }
    }
    
    public int getPicID()
    {
    	return mPicID;
    }

    public void setTrackType(int type) {
    	// Any requested change clears the info sync flag, even when clamping keeps the value: from
    	// type 0, setTrackType(60) stores 0 again yet still marks the info unsynced.
    	if (mTrackType != type) {
	        if(type > MAX_DEV_TYPE_INDEX)
	        {
	            mTrackType = DEF_TRACK_TYPE_INDEX;
	        }
	        else
	            mTrackType = type;
	        mInfoSyncToSrvCmp = 0;
    	}
    }
    // location get /set function
    public TrackLocation getLostLocation() {
        return mLostLocation;
    }

    /**
     * Mutates the shared mLostLocation, so a TrackLocation obtained earlier from getLostLocation
     * changes too.
     */
    public void setLostLocation(double log, double lat, String address) {
        mLostLocation.setLongtitude(log);
        mLostLocation.setLatitude(lat);
        mLostLocation.setAddress(address);
    }

    public TrackLocation getOtherFoundLocation() {
        return mOtherFoundLocation;
    }

    /**
     * Updates only the coordinates; the address of the found location stays as it was, null from
     * the initializer.
     */
    public void setOtherFoundLocation(double log, double lat) {
        mOtherFoundLocation.setLongtitude(log);
        mOtherFoundLocation.setLatitude(lat);
    }
    public String getPicFileName() {
        // Colons in the MAC become '&' and the user id is appended, e.g. "AA:BB" with user 12
        // gives "AA&BB12".
        String strNewMac = mMacAddress.replace(":", "&");
        return strNewMac + mUserID;
    }
}
