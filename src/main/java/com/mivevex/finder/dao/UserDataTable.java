package com.mivevex.finder.dao;

/**
 * The signed-in users' account data, one row per user.
 */
public class UserDataTable
{
   public static final String GEN_TABLE_NAME = "UserDataTable";
   public static final String GEN_USER_ID = "UserID";
   public static final String GEN_USER_EMAIL = "Email";

   public static String GEN_CREATE_TABLE =
   "CREATE TABLE " + GEN_TABLE_NAME + "(" +
   GEN_USER_ID + " INTEGER PRIMARY KEY, " +		// user id
   GEN_USER_EMAIL + " CHAR(100)" +				// account email
   " )";

   public static String GEN_DROP_TABLE = "DROP TABLE IF EXISTS " + GEN_TABLE_NAME;
}
