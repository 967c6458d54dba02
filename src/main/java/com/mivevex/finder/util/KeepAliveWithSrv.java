/*
 * Decides when to send a keep-alive report to the server and sends it on a background thread; the
 * report carries the user's password, app version, push channel ID and last location.
 * checkKeepAliveWithSrv is the entry point. It reports at once after a logout push message, and
 * otherwise only once the stored report interval has passed. The worker thread turns a
 * version-too-low error or a relogin error into broadcasts.
 */
package com.mivevex.finder.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.mivevex.finder.network.Command;
import com.mivevex.finder.network.KeepAliveCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.receiver.TrackPushMsgRcvr;
import com.mivevex.finder.service.TrackLocationMgr;

public class KeepAliveWithSrv {
	private static final String LOG_TAG = "KeepAliveWithSrv"; 
	public static final String LOGOUT_PARA = "LOGOUT_PARA";
	public static final String ACTION_NEED_UPDATE_APP = "ACTION_NEED_UPDATE_APP";
	public static final String ACTION_NEED_LOGOUT_WITH_OLD = "ACTION_NEED_LOGOUT_WITH_OLD";
	private Context mAppContext;
	
	private PrefsManager mPrefsManager;
	
	public KeepAliveWithSrv(Context ctx) { 
		mAppContext = ctx;
		mPrefsManager = PrefsManager.singleInstance(ctx);
	}
	
	/**
	 * Synchronized so concurrent checks cannot both see an expired interval, since the report time
	 * is saved inside the lock; the worker thread itself runs outside it.
	 */
	public synchronized void checkKeepAliveWithSrv() {
		if (!mPrefsManager.validUserLog()) {
			return;
		}
		
		// The static flag is cleared before reporting, so one logout push message triggers one
		// immediate report with no delay and no fresh location request.
		if (TrackPushMsgRcvr.msRcvLogoutPushMsg) {
			TrackPushMsgRcvr.msRcvLogoutPushMsg = false;
			startUpdateUsrInfo2Srv(0);
		} else {
			long currTime = System.currentTimeMillis();
			if ((currTime - mPrefsManager.getLastSrvReportTime()) > PrefsManager.MAX_REPORT_SRV_INTERVAL) {  // 30 min push user info to server once
                // Asks for a fresh fix and delays the report 10 s; the location is read after that delay.
                TrackLocationMgr.shareMgr(mAppContext).startLocation(null, 10000, 2);
				startUpdateUsrInfo2Srv(10000);
			}
		}
	}
	
	private void startUpdateUsrInfo2Srv(int nMaxDelayTime) {
        final String currentVersion = mPrefsManager.getCurrentVersion(mAppContext);
        final String strUid = String.valueOf(mPrefsManager.getUid());
        final String strPassword = mPrefsManager.getPassword();
        final String tokenID = mPrefsManager.getPushUserChannID();

        // The report time is stored before the thread starts, so a failed or slow request still
        // counts toward the interval.
        mPrefsManager.saveLastSrvReportTime();
        
        Thread t = new Thread() {
		   public void run() {
			   try {
				   // An interruption only prints the trace; the report is sent anyway.
				   Thread.sleep(nMaxDelayTime);
			   } catch(InterruptedException e) {
				   e.printStackTrace();
			   }
			   Location location = TrackLocationMgr.shareMgr(mAppContext).getLastLocation();
			   KeepAliveCommand command = new KeepAliveCommand(
					   mAppContext, 
					   strPassword,
                       currentVersion,
                       tokenID,
                       location);
			   command.execTask();
			   if (command.success()) {
				   int nSubErr = command.getSubError();
				   if (nSubErr == Command.SUCC_RSP_SUB_NEED_RESCON)
					   ;
			   } else {
				   // Error codes other than these two are ignored.
				   int commandRslt = command.getResponseResult();
				   if (commandRslt == Command.ERR_RSP_VER_TOO_LOW) {
					   Intent intent = new Intent(ACTION_NEED_UPDATE_APP);
					   mAppContext.sendBroadcast(intent);					   
				   } else if(commandRslt == Command.ERR_RSP_ACCOUNT_NEED_RELOGIN) {
                       // Login state is checked again because it can change during the delay and
                       // the request.
                       if (!mPrefsManager.validUserLog()){
						   return;
					   }
                       Intent intent = new Intent(ACTION_NEED_LOGOUT_WITH_OLD);
					   intent.putExtra(LOGOUT_PARA, false); // false: login with old info				   
					   mAppContext.sendBroadcast(intent);
				   }
			   } 
			}
	    };  
		t.start();	    
	}
}
