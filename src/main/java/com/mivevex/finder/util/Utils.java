/*
 * Gathers static helpers used across the app: name filters for scanned trackers and locks,
 * coordinate and MAC checks, runtime-permission checks, date formatting, toasts, bitmap scaling
 * and rotation, BLE GATT connection, and collection of package and build data into a log. The two
 * name sets are filled once by the static initializer from the name arrays, lowercased, and the
 * name checks lowercase their input before lookup, so matching ignores case. Every permission
 * helper defers to isMPhone and reports granted below Android M. The date helpers share two static
 * SimpleDateFormat instances, and -1 is their common value for no time.
 */
package com.mivevex.finder.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLngBounds;
import com.mivevex.finder.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * Common utility methods
 */
public class Utils {

	public static final String LOG_TAG = "Utils";
	public static final String NAME_NEED_VERSION = "version";

	/**
	 * Lowercased tracker names built from DEVICE_NAME_ARRAY in the static initializer; the set is
	 * public and mutable, so names added elsewhere also widen isTrackNameValid.
	 */
	public static HashSet<String> mTrackNameSet;
	/**
	 * Lowercased lock names built from LOCK_DEVICE_NAME_ARRAY; isLockNameValid looks names up
	 * here.
	 */
	public static HashSet<String> mLockNameSet;

	/*TiTack accept name for scan
	disqq, iTrack, Beenode, Beenode2, WIMy
	 */
	public static final String[] DEVICE_NAME_ARRAY =  {
		"disqq",
		"iTrack",
		"Beenode",
		"Beenode2",
		"WIMy"
	};

	/*lock accept name for scan
	ilck, ilck2, ilck3
	 */
	public static final String[] LOCK_DEVICE_NAME_ARRAY =  {
		"ilck",
		"ilck2",
		"ilck3"
	};

	//===========================begin to verify code ===============================
	/**
	 * Different device may have different method to verify
	 */
	public static final byte[] DEF_VERIFY_CODE = {(byte)0xA1, (byte)0xA2, (byte)0xA3, (byte)0xA4};
	public static final byte[] VER_2_VERIFY_CODE = {(byte)0xA1, (byte)0xA5, (byte)0x26, (byte)0xA4};

	public static final byte[] CC2540_V4V5_VERIFY_CODE = {(byte)0xA1, (byte)0xA3, (byte)0x48, (byte)0xA4};
	public static final byte[] CC2540_V3_VERIFY_CODE = {(byte)0xA1, (byte)0xA3, (byte)0x24, (byte)0xA4};
	//========================end to verify code ========================


	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Day and month with time and no year, e.g. 5 March at 14:07 formats as "05/03, 14:07".
	 */
	private static SimpleDateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("dd/MM, HH:mm");


	/**
	 * Coarse comes first and fine second; isLocationBluePermission reads index 0 only, so this
	 * order matters.
	 */
	public static final String[] LOCATION_PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	static {
		// Runs once at class load, so both sets are filled before any name check can run; entries
		// are lowercased to match the lowercased lookups.
		mTrackNameSet = new HashSet<String>(10);

		String strTemp =  null;

		for (String name : DEVICE_NAME_ARRAY) {
			// Null array entries are skipped rather than added.
			if (name == null) continue;
			strTemp = name.toLowerCase();
			mTrackNameSet.add(strTemp);
		}

		mLockNameSet = new HashSet<String>(10);
		for(String name : LOCK_DEVICE_NAME_ARRAY) {
			if(name == null) continue;
			strTemp = name.toLowerCase();
			mLockNameSet.add(strTemp);
		}

	}

	/**
	 * judge device name if is a track device
	 */
	public static boolean isTrackNameValid(String strName) {
		boolean result = false;
		if(strName != null) {
			// The lookup is a whole-name match ignoring case, e.g. "ITRACK" becomes "itrack" and
			// is accepted, but "iTrack-2" is not.
			String strTemp = strName.toLowerCase();
			if(mTrackNameSet.contains(strTemp)){
				result = true;
			}
		}
		return result;
	}

	/**
	 * judge the name is lock name or not.
	 */
	public static boolean isLockNameValid(String strName){
		boolean result = false;
		if(strName != null){
			// Same case-insensitive whole-name lookup as for trackers, e.g. "ILCK2" matches
			// "ilck2".
			String strTemp = strName.toLowerCase();
			if(mLockNameSet.contains(strTemp))
				result = true;
		}
		return result;
	}

	public Utils() {

	}


	/**
	 * judge the location is ok or not.
	 */
    public static boolean isLocationValid(double log, double lat) {
        // Longitude comes first in the arguments; the exact point 0,0 is rejected along with
        // anything past ±180 longitude or ±90 latitude, while values on those limits pass.
        if ((lat == 0.0 && log == 0.0)
                || (log > 180.0)
                || (log < -180.0)
                || (lat > 90.0)
                || (lat < -90.0))
            return false;
        return true;
    }

    public static boolean isLocationValid(Location location) {
        // A null location counts as invalid.
        if (location == null) {
            return false;
        }
        // Same rules as the longitude-first overload, read from the Location.
        if ((location.getLatitude() == 0.0 && location.getLongitude() == 0.0)
                || (location.getLatitude() > 90.0)
                || (location.getLatitude() < -90.0)
                || (location.getLongitude() > 180.0)
                || (location.getLongitude() < -180.0)) {
            return false;
        }
        return true;
    }

	public static String prettyDateWithReference(Context context,long lDate) {
		// The absolute gap is used, so a time in the future formats like one equally far in the
		// past.
		long different = System.currentTimeMillis() - lDate;
		if (different < 0) {
			different = -different;
		}

		// Now in seconds; whole days come from long division, e.g. 200000 s gives 2 days.
		different = different / 1000;
		double elapsedDays = Math.floor(different / (24*3600));

		if (elapsedDays > 0) {
			if (elapsedDays == 1) {
				return String.format("%d %s", 1 , context.getString(R.string.Date_hint_1day));
			} else {
				return String.format("%d %s", (int) elapsedDays, context.getString(R.string.Date_hint_1days));
			}
		} else {
			// Under a day: under two minutes shows "1 minute", under an hour whole minutes, under
			// two hours "1 hour", otherwise whole hours, e.g. 7500 s gives 2 hours.
			if (different < 60) {
				return String.format("%d %s", 1, context.getString(R.string.Date_hint_1minute));
			} else if (different < 2 * 60) {
				return String.format("%d %s", 1, context.getString(R.string.Date_hint_1minute));
			} else if (different < 60 * 60) {
				return String.format("%d %s", (int) Math.floor(different / 60), context.getString(R.string.Date_hint_1minutes));
			} else if (different < 2* 60 * 60) {
				return String.format("%d %s", 1, context.getString(R.string.Date_hint_1hour));
			} else {
				return String.format("%d %s", (int) Math.floor(different / 3600), context.getString(R.string.Date_hint_1hours));
			}
		}
	}


	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isReadSDCardPermission(Context context){
		// Below M, permissions are granted at install time, so true is returned without checking.
		boolean isGrantPermission = true;

		if(!isMPhone()){
			return isGrantPermission;
		}

		if(context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			isGrantPermission = false;
		}
		return isGrantPermission;
	}

	public static boolean isGrantTakePhoto2Wr(Context ctx){
		boolean isStartCamera = false;
		// All three must be granted; the first missing one returns false at once.
		String[] strTakePicture = new String[]{ Manifest.permission.CAMERA,  Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
		if(isMPhone()){
			for(String permiString : strTakePicture){
				if(ctx.checkSelfPermission(permiString) != PackageManager.PERMISSION_GRANTED){
					return isStartCamera;
				}
			}//end for
			isStartCamera = true;
		}else{
			isStartCamera = true;
		}
		return isStartCamera;
	}

	public static boolean isGrantTakePicture(Context ctx){
		boolean isStartCamera = false;
		// Only the camera permission is checked, in the same way as isGrantTakePhoto2Wr.
		String[] strTakePicture = new String[]{Manifest.permission.CAMERA};
		if(isMPhone()){
			for(String permiString : strTakePicture){
				if(ctx.checkSelfPermission(permiString) != PackageManager.PERMISSION_GRANTED){
					return isStartCamera;
				}
			}//end for
			isStartCamera = true;
		}else{
			isStartCamera = true;
		}
		return isStartCamera;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isLocationPermission(Context context){
		boolean isGrantPermission = true;

		if(!isMPhone()){
			return isGrantPermission;
		}

		// The loop keeps going after a failure, but the result is false if either location
		// permission is missing.
		for(int index = 0 ; index < LOCATION_PERMISSIONS.length ; index++){
			if(context.checkSelfPermission(LOCATION_PERMISSIONS[index]) != PackageManager.PERMISSION_GRANTED){
				isGrantPermission = false;
			}
		}
		return isGrantPermission;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isLocationBluePermission(Context context){
		boolean isGrantPermission = true;

		if(!isMPhone()){
			return isGrantPermission;
		}

		// Only coarse location is checked here.
		if(context.checkSelfPermission(LOCATION_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED){
			isGrantPermission = false;
		}
		return isGrantPermission;
	}





	/**Mac address vadlidation	 
	 */
	public final static boolean isValidMacAddress(final String mac) {
		boolean isValid = false;
		if (TextUtils.isEmpty(mac)) {
			return false;
		}
		// Expects the colon form such as "AA:BB:CC:DD:EE:FF": 17 characters, six parts, each
		// parsed as hexadecimal.
		final int MAC_ADDRESS_LENGTH = 17;
		if (mac.length() != MAC_ADDRESS_LENGTH) {
			return false;
		}
		if (!mac.contains(":")) {
			return false;
		}
		String[] addressBits = mac.split(":");
		if (addressBits.length != 6) {
			return false;
		}
		int MAC_ADDRESS_BIT_LENGTH = 16;// in hex
		isValid = true;
		for (String addressBit : addressBits) {
			try {
				// A part that fails hex parsing makes the result false, and the loop still visits
				// the remaining parts.
				Integer.parseInt(addressBit, MAC_ADDRESS_BIT_LENGTH);
			} catch (NumberFormatException e) {
				isValid = false;
				e.printStackTrace();
			}
		}
		return isValid;
	}
	
	/**
	 * Centres the toast on screen, unlike showShortToast, which keeps the default position.
	 */
	public static void toastShow(Context parent, String strMsg){
		Toast toast = Toast.makeText(parent, strMsg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void toastShowLong(Context parent, String strMsg){
		Toast toast = Toast.makeText(parent, strMsg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void toastShow(Context parent, int strId){
		Toast toast = Toast.makeText(parent, strId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void toastShowLong(Context parent, int strId){
		Toast toast = Toast.makeText(parent, strId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Maps numeric states to labels: 6 connected, 4 connecting, 1 closed, 2 lost, 9 password
	 * error; 3, 5 and any other value show disconnected.
	 */
	public static String getTrackStatusText(Context activity,int stateValue) {
		if(stateValue == 6) {
			return activity.getString(R.string.connected);
		} else if(stateValue == 3 || stateValue == 5) {
			return activity.getString(R.string.disconnected);
		}  else if(stateValue == 4) {
			return activity.getString(R.string.connecting);
		} else if(stateValue == 1) {
			return activity.getString(R.string.closed);
		} else if(stateValue == 2) {
			return activity.getString(R.string.declare_lost);
		} else if(stateValue == 9) {
			return activity.getString(R.string.pwderror);
		} else {
			return activity.getString(R.string.disconnected);
		}

	}

	public static boolean isBoundLargeThan(LatLngBounds bounds,double compareDistance) {
		// Measures the diagonal of the bounds in raw degrees, not metres, e.g. spans of 0.03 and
		// 0.04 give 0.05; returns true when that is at least compareDistance.
		double lat = Math.abs(bounds.southwest.latitude - bounds.northeast.latitude);
		double log = Math.abs(bounds.southwest.longitude - bounds.northeast.longitude);
		double calcDistance = Math.pow(lat,2)
				+ Math.pow(log,2);
		calcDistance = Math.sqrt(calcDistance);
		if(calcDistance < compareDistance) {
			return false;
		}
		return true;
	}

    /**
     * Same degree diagonal as the AMap overload, taken from Google Maps bounds.
     */
    public static boolean isBoundLargeThan(com.google.android.gms.maps.model.LatLngBounds bounds, double compareDistance) {
        double lat = Math.abs(bounds.southwest.latitude - bounds.northeast.latitude);
        double log = Math.abs(bounds.southwest.longitude - bounds.northeast.longitude);
        double calcDistance = Math.pow(lat, 2) + Math.pow(log, 2);
        calcDistance = Math.sqrt(calcDistance);
        return (calcDistance < compareDistance) ? false : true;
    }


	public static boolean isPositionSimlar(Location location1, Location location2, double maxDistance) {
		// Two nulls count as similar and one null does not.
		if (location1 == null && location2 == null) {
			return true;
		}
		if (location1 == null || location2 == null) {
			return false;
		}

		// Euclidean distance in degrees, which must be strictly below maxDistance.
		double abslat = Math.abs(location1.getLatitude() - location2.getLatitude());
		double abslog = Math.abs(location1.getLongitude() - location2.getLongitude());

		double distance = Math.pow(abslat, 2) + Math.pow(abslog, 2);
		distance = Math.sqrt(distance);
		return distance < maxDistance ? true : false;
	}

     /**
	 * judge if the current language is Chinese
	 */
	public static boolean isZh(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Tests the language code only, so any region or script variant of "zh" counts.
		return language.endsWith("zh");
	}
	
	public static boolean isSamsungPhone() {
		String strBarnd = android.os.Build.BRAND;
		Log.e("", " brand:" + strBarnd);
		// The brand is lowercased before comparing, so any capitalization matches.
		return strBarnd.toLowerCase().equals("samsung");
	}

	public static boolean isXiaomiPhone() {
		String strBarnd = android.os.Build.BRAND;
		Log.e("", " brand:" + strBarnd);
		return strBarnd.toLowerCase().equals("xiaomi");
	}


	/**
	 * judge if mac address in device mac list
	 */
	public static boolean isMacExistInList(List mList, String strMacID){
		// Elements are cast to String and compared with equals, so the match is exact and
		// case-sensitive.
		Iterator itr = mList.iterator();
		while (itr.hasNext()){
			String strMacAddr = (String)itr.next();
			if(strMacAddr.equals(strMacID)){
				return true;
			}
		}//end while
		return  false;
	}
	
	public static boolean isValidEmailAddress(String email) {
		// The platform EMAIL_ADDRESS pattern must match the whole string, not just a part of it.
		Matcher m = Patterns.EMAIL_ADDRESS.matcher(email);
		return m.matches();
	} 

	public static String sHA1(Context context) {  
        try {  
            PackageInfo info = context.getPackageManager().getPackageInfo(  
                    context.getPackageName(), PackageManager.GET_SIGNATURES);  
            // Only the first signing certificate is digested.
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");  
            byte[] certDigest = md.digest(cert);  
            StringBuffer hexString = new StringBuffer();  
        	for (int i = 0; i < certDigest.length; i++) {  
            // Each byte becomes two upper-case hex digits followed by a colon, with zero padding,
            // e.g. 0x0A gives "0A:", so the result ends with a colon.
            String appendString = Integer.toHexString(0xFF & certDigest[i])  
            .toUpperCase(Locale.US);
			if (appendString.length() == 1)  
                hexString.append("0");  
            hexString.append(appendString);  
            hexString.append(":");
            }                                                                                                                   
            String result = hexString.toString();  
        	return result;
        }
        catch (PackageManager.NameNotFoundException e) {  
           e.printStackTrace();  
       }
       catch (NoSuchAlgorithmException e) {  
           e.printStackTrace();  
       }  
       // Null when the package or the SHA1 algorithm cannot be found.
       return null;
  
    }    

	public static final String convertTimeStampToLiteral(long timeStamp) {
		// -1 means no time and yields null; convertTimeStrToLongTime returns the same value on a
		// parse failure.
		if(timeStamp == -1) {
			return null;
		}
		Date date = new Date(timeStamp);
		// Uses the same pattern that convertTimeStrToLongTime parses, so the two convert back and
		// forth.
		return DATE_FORMAT.format(date);
	}

	public static final String convertMonthTimeStampToLiteral(long timeStamp) {
		// Same -1 rule as convertTimeStampToLiteral.
		if(timeStamp == -1) {
			return null;
		}
		Date date = new Date(timeStamp);
		return MONTH_DATE_FORMAT.format(date);
	}

	public static final long convertTimeStrToLongTime(String dateStr) {
		// -1 remains when parsing fails, which the two formatters turn back into null.
		long time = -1;
		try {
			Date date = DATE_FORMAT.parse(dateStr);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 *  Compatible with high version and low version to connect bluetoothGatt
	 */
	public static final BluetoothGatt connectBluetoothGatt(BluetoothDevice device,Context ctx,BluetoothGattCallback callBack) {
		BluetoothGatt bluetoothGatt = null;
		// On M and later the four-argument connectGatt is found by reflection and called with
		// TRANSPORT_LE to ask for a low-energy link; older versions use the three-argument form,
		// and autoConnect is false in both.
		if(isMPhone()) {
			Method connetGatt = null;
			try {
				connetGatt = device.getClass().getMethod("connectGatt",Context.class,boolean.class
								,BluetoothGattCallback.class,int.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			try {
				bluetoothGatt = (BluetoothGatt)connetGatt.invoke(device,ctx,false,callBack,BluetoothDevice.TRANSPORT_LE);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			bluetoothGatt = device.connectGatt(ctx,false,callBack);
		}
		return bluetoothGatt;
	}


	/**
	 * Judge if the phone sdk version is Lollipop or newer
	 */
	public static boolean isLPhone() {
		int nAndroidVersion = android.os.Build.VERSION.SDK_INT;
	    if (nAndroidVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	        return true;
	    } else {
	        return false;
	    }
	}


	/**
	 * Judge if the phone sdk version is M or newer
	 */
	public static boolean isMPhone() {
		int nAndroidVersion = android.os.Build.VERSION.SDK_INT;
		if (nAndroidVersion >= android.os.Build.VERSION_CODES.M) {
			return true;
		} else {
			return false;
		}
	}


	public static int neededRotation(File imageFile){
		// Returns the degrees to rotate: 90, 180 or 270 for those EXIF tags, and 0 for normal or
		// other orientations and when the file cannot be read.
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case  ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case  ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	public static Bitmap scaleBitmap(String originFilePath,float scale)
	{
		// The whole image is decoded first; null when the file cannot be decoded.
		Bitmap originBitmap = BitmapFactory.decodeFile(originFilePath);
		if(originBitmap == null) return null;
		int originalWidth = originBitmap.getWidth();
		int originalHeight = originBitmap.getHeight();
		// Target sizes are truncated, e.g. 1001 px at scale 0.5 gives 500; filtering is on.
		return Bitmap.createScaledBitmap(originBitmap, (int)(originalWidth*scale), (int)(originalHeight*scale), true);
	}

	public static Bitmap scaleBitmap(Bitmap originBitmap,float scale)
	{
		// The caller must pass a non-null bitmap; there is no null check here.
		int originalWidth = originBitmap.getWidth();
		int originalHeight = originBitmap.getHeight();
		return Bitmap.createScaledBitmap(originBitmap, (int)(originalWidth*scale), (int)(originalHeight*scale), true);
	}

	public static void showShortToast(Context ctx,String msg){
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(Context ctx,int msgResId){
		Toast.makeText(ctx, msgResId, Toast.LENGTH_SHORT).show();
	}

	public static String base64EncodeStr2Str(String origin){
		// The string bytes use the platform default charset, and NO_WRAP keeps the output on one
		// line.
		return  Base64.encodeToString(origin.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * judge the packet is run background or not
	 */
	public static boolean isBackground(Context context,String strPacketName) {
		// Starts true, so a package with no running process counts as background; only the first
		// process whose name equals strPacketName decides.
		boolean result = true;
		ActivityManager activityManager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName .equals(strPacketName)) {
				// Any importance other than IMPORTANCE_BACKGROUND, such as foreground or visible,
				// counts as not background.
				if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND){
					result = false;
				}
				else {
					result = true;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * record log information and save it to strLogInfo, returns the appended length
	 */
	public static int getDeviceInfo(Context ctx, StringBuilder strLogInfo) {
		// Every character appended is counted, so the caller learns the added length without
		// measuring the builder.
		String LINE_SPLITTER = "\r\n";
		int nReadLength = 0;
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi;
			pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = null;
				// The literal "null" is substituted so the append and the length count stay in
				// step.
				if(pi.versionName == null){
					versionName = "null";
				}
				else{
					versionName = pi.versionName;
				}
				String versionCode = pi.versionCode + "";
				String temp = "versionName=";
				strLogInfo.append(temp).append(versionName).append(LINE_SPLITTER);
				nReadLength += temp.length() + versionName.length() + LINE_SPLITTER.length();
				temp = "versionCode=";
				strLogInfo.append(temp).append(versionCode).append(LINE_SPLITTER);
				nReadLength += temp.length() + versionCode.length() + LINE_SPLITTER.length();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "getPackageInfo error occured when log collect", e);
		}

		// Build info about Mobile Phone System
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				String strTemp = field.getName() + "=";
				strLogInfo.append(strTemp);
				// The name is appended and counted before the value is read, so an exception while
				// reading leaves "NAME=" with no line break.
				nReadLength += strTemp.length();
				// Static fields are read with a null receiver.
				String strResult = field.get(null).toString();
				if(strResult == null) {
					continue;
				}
				strLogInfo.append(strResult).append(LINE_SPLITTER);
				nReadLength += strResult.length() + LINE_SPLITTER.length();
			} catch (Exception e) {
				Log.e(LOG_TAG, "getDeclaredFields error occured when log collect", e);
			}
		}
		return nReadLength;
	}

	public static String[] getPathSortedFiles(String strFilePath, final String strFileExt) {
		// Null for null inputs, an unlistable directory, or fewer than two matches, so a single
		// matching file also yields null.
		String[] fileAfterSort = null;
		if (strFilePath == null || strFileExt == null) {
			return fileAfterSort;
		}
		File filesDir = new File(strFilePath);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Case-sensitive suffix match, e.g. ".log" accepts "a.log" but not "a.LOG".
				return name.endsWith(strFileExt);
			}
		};
		String[] files = filesDir.list(filter);
		if (files == null || files.length <= 1) {
			return fileAfterSort;
		}

		// TreeSet sorts in natural String order, e.g. "10.log" comes before "9.log".
		TreeSet<String> newFiles = new TreeSet<String>();
		newFiles.addAll(Arrays.asList(files));
		fileAfterSort = new String[newFiles.size()];
		int i = 0;
		for (String strFileName : newFiles) {
			fileAfterSort[i] = strFileName;
			i++;
		}
		return fileAfterSort;
	}

	public static String getPacketVersion(Context context) {
		String strVersion = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			// Null when the package is not found or versionName is unset.
			strVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException excpt) {
			excpt.printStackTrace();
		}
		return strVersion;
	}
}
