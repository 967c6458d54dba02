/*
 * Tracks which activity contexts are currently shown so the app can tell whether any of its
 * screens is visible, and sends app-wide broadcasts when that changes. Activities call
 * pushForeground when shown and popForeground when hidden. Each pop schedules a check 300 ms later
 * on the handler; if no context is registered then, the app is marked as background and a
 * broadcast goes out. The next push clears that mark and sends the foreground broadcast. User
 * interactions are broadcast at most once every 3 seconds.
 */
package com.mivevex.finder.util.wheelview;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

//记录当前的Activity的状态信息(主要是用来判断APP是否处于前台)
public class AppBackgroundRecord {
	
	public static final String LOG_TAG="AppBackgroundRecord";
	
	public static final String ACTION_ENTER_BACK_GROUND = 
			"com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_BACK_GROUND";
	
	public static final String ACTION_ENTER_FORE_GROUND = 
			"com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_FORE_GROUND";	
	
	public static final String ACTION_ON_USER_INTERACTION = 
			"com.mivevex.le.AppBackgroundRecord.ACTION_ON_USER_INTERACTION";	
	
    //延时检测APP是否进入后台的消息
    public static final int MSG_RUN_LOOP_TIMEOUT=0xC9;  

    
    
	public static AppBackgroundRecord mAppBackRecord = null;
	
	/**
	 * Lazily creates the single instance, storing the application context so it is not tied to one
	 * activity.
	 */
	public static AppBackgroundRecord shareInstance(Context appContext)
	{
		if(null == mAppBackRecord)
		{
			Context ctx = appContext.getApplicationContext();
			mAppBackRecord =  new AppBackgroundRecord(ctx);
		}
		
		return mAppBackRecord;
	}

	/**
	 * Only the presence of a key matters, since the value is always true; an empty map means the
	 * app is in the background.
	 */
	private HashMap<Context, Boolean> mActivityRecord = new HashMap<Context, Boolean>(10);
	Context mTopContext = null;
	
	Context mAppContext = null;
	
	Handler	mHandler = new SrvMsgHandler();
	
	/**
	 * Set only by the delayed check and cleared by the next push, so the foreground broadcast goes
	 * out once per return.
	 */
	boolean mIsAppInBackground = false;
 	private AppBackgroundRecord(Context appContext)
	{
		mAppContext = appContext;
	}

 	
 	private final static int MIN_INTERFACE_MSG_TIME = 3000; // 3s 
 	private long mLastInteraction = 0;
 	/**
 	 * push Activity 到堆栈区
 	 * @param ctxActivity
 	 */
	public synchronized void pushForeground(Context ctxActivity)
	{
		// A repeated push of the same context is only logged; it neither changes the top context
		// nor broadcasts.
		Boolean ctxStatus = mActivityRecord.get(ctxActivity);;
		if(null != ctxStatus)
		{
			Log.e(LOG_TAG, String.format("PushStatus error that context in already in stack(context:%s)", ctxActivity.toString()));
		}
		else
		{
			mActivityRecord.put(ctxActivity, true);
			
			mTopContext = ctxActivity;
			
			if (mIsAppInBackground)
			{
				Intent intent = new Intent(ACTION_ENTER_FORE_GROUND);
				mAppContext.sendBroadcast(intent);				
        	
				mIsAppInBackground = false;
			}
			
		}

	}
	
    /**
     * pop Activity
     * @param ctxActivity
     */
	public synchronized void popForeground(Context ctxActivity)
	{
		Boolean ctxStatus = mActivityRecord.get(ctxActivity);;
		if(null == ctxStatus)
		{
			Log.e(LOG_TAG, String.format("PushStatus error that context in not in stack(CenteralState:%s)"
					              , ctxActivity.toString()));
		}
		else
		{
			mActivityRecord.remove(ctxActivity);
			
			// The top context is cleared only when the popped context was the top one.
			if (ctxActivity == mTopContext)
			{
				mTopContext = null;
			}
			
			// The delay lets the next activity push itself first: popping A and then pushing B
			// leaves B in the map, so the check sends nothing.
			mHandler.sendEmptyMessageDelayed(MSG_RUN_LOOP_TIMEOUT, 300);
			
		}		
	}
	
	/**
	 * Acitivity 是否在顶部
	 * @param activityClass
	 * @return
	 */
	public synchronized boolean isActivityInTop(@SuppressWarnings("rawtypes") Class activityClass)
	{
		// Compares exact classes, so a subclass of activityClass does not match; with no top
		// context the result is false.
		boolean isIn = (null != mTopContext)? mTopContext.getClass() == activityClass :false;
		
		
		return isIn;
	}
	
	public void OnUserInteraction()
	{
		long currTimeMills = System.currentTimeMillis();
		
		// Starting from zero, the first call always broadcasts; afterwards, a call at 1000 ms
		// after the last broadcast is dropped, while one at 3001 ms goes out.
		if (currTimeMills - mLastInteraction > MIN_INTERFACE_MSG_TIME)
		{
			mLastInteraction = currTimeMills;

			Intent intent = new Intent(ACTION_ON_USER_INTERACTION);
			mAppContext.sendBroadcast(intent);
		}

	}
	
	/**
	 * 当前APP是否处于后台
	 * @return
	 */
	public boolean isAppInBackGround()
	{
		return mActivityRecord.size() == 0;
		
	}
	
	/**
	 * 获取最顶部的Context
	 * @return
	 */
	public Context getTopContext()
	{
		return mTopContext;
	}
	
	
	class SrvMsgHandler extends Handler
	{
    	@Override
        public void handleMessage(Message msg) {

			switch (msg.what) 
			{
			
				case MSG_RUN_LOOP_TIMEOUT:
				{
					// Re-checks at fire time, because a push during the delay brings the app back
					// to the foreground.
					if (isAppInBackGround())
					{
						mIsAppInBackground = true;
						Intent intent = new Intent(ACTION_ENTER_BACK_GROUND);
            			mAppContext.sendBroadcast(intent);
					}
					
				}
				break;

				default:
					break;

			}
       	}
    }

}
