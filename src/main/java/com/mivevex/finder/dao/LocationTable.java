package com.mivevex.finder.dao;

/**
 * Places where a user's devices were seen, one row per device and time.
 */
public class LocationTable
{
   public static final String GEN_TABLE_NAME = "LocationTable";
   public static final String GEN_USER_ID = "UserID";
   public static final String GEN_TRACK_MACID = "MacAddress";
   public static final String GEN_LOCATION_TIME = "Time";
   public static final String GEN_LOCATION_LONGITUDE = "Longitude";
   public static final String GEN_LOCATION_LATITUDE = "Latitude";
   public static final String GEN_LOCATION_ADDRESS = "Address";

   public static String GEN_CREATE_TABLE =
   "CREATE TABLE " + GEN_TABLE_NAME + "(" +
   GEN_USER_ID + " INTEGER, " +					// user id
   GEN_TRACK_MACID + " CHAR(40), " +				// track device mac address
   GEN_LOCATION_TIME + " INTEGER, " +				// time the device was seen
   GEN_LOCATION_LONGITUDE + " DOUBLE, " +			// longitude
   GEN_LOCATION_LATITUDE + " DOUBLE, " +			// latitude
   GEN_LOCATION_ADDRESS + " CHAR(255)" +			// address
   " )";

   public static String GEN_DROP_TABLE = "DROP TABLE IF EXISTS " + GEN_TABLE_NAME;
}
