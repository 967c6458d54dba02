/*
 * Base for commands that post a JSON request to the server and read the JSON reply. A subclass
 * builds the request in makeRequestString, which may add an "auth" object through one of the
 * appendAuthHead methods; execTask posts it, parses the reply, raises the stored auth sequence
 * when the reply carries a higher one, and keeps the reply status in mCommandExecResult. The
 * append methods set the sequence key that execTask reads afterwards, so the sequence is updated
 * only when an append ran on this instance. postAction runs at the end of every execTask, and the
 * result getters read the stored code after it.
 */
package com.mivevex.finder.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Command {
    public static final String LOG_TAG = "Command";    
    public static int ERR_RSP_SUCCESS = 0;                
    public static int ERR_RSP_INPUT_INVALID = 1;        
    public static int ERR_RSP_ACCOUNT_NOT_EXIST = 2;    
    public static int ERR_RSP_VER_TOO_LOW = 4;			
    public static int ERR_RSP_PWD_ERROR = 16;            
    public static int ERR_RSP_PIC_NOT_EXIST = 5;        
    public static int ERR_RSP_BIND_LARGE_THEN_MAX_5 = 6;
    public static int ERR_RSP_DEV_NOT_EXIST = 7;        
    public static int ERR_RSP_ACCOUNT_NOT_ACTIVE = 14;   
    public static int ERR_RSP_ACCOUNT_NEED_RELOGIN = 8;  
    public static int ERR_RSP_SEND_EMAIL_FAILED = 9;    
    public static int ERR_RSP_ACCOUNT_EXIST = 17;        
    public static int ERR_RSP_NEED_EMAIL_ACTIVE = 18;    
    public static int ERR_RSP_NOT_FOUND_DEVICE = 19;    
    public static int ERR_RSP_UNKNOWN = 21;             
    public static int SUCC_RSP_SUB_NEED_RESCON = 0x100;  

    /**
     * Local codes, not sent by the server: set when no usable reply arrived or the request threw.
     */
    public static int ERR_SRV_NO_RESPONSE = 0x1000;   
    public static int ERR_NETWORD_ERROR = 0x1001;        

    public static final int DEF_HTTP_REQ_TIMEOUT_MS = 20000;
    protected int mDefHttpReqTimeoutMS = DEF_HTTP_REQ_TIMEOUT_MS;

    /**
     * Holds a server status or one of the local codes; it is 0 until execTask runs, so success()
     * is true before any execution.
     */
    protected int mCommandExecResult = 0;
    
    protected int mUid;

    // 依据authSeq确定接口执行成功，该值是依据用户账号而定
    private String mSeqKeyPrefex = null;

    /**
     * Replaced only when a reply parses; a failed parse leaves the earlier value.
     */
    protected JSONObject mResultJson;
    private Context mContext;
    private String mStringNetworkError;

    private String mPassword;

    public static final String STATUS = "status";
    public static final String SEQUENCE = "seq";

    public static final String SERVER_HELP_HTTP = "https://api.tracker.example:8091";

    /**
     * Not final, so it can be reassigned at run time; execTask reads it on every call.
     */
    public static String SERVER_API_URL = "https://api.tracker.example:8092/CommApiEx";

    public static final String LINE_SPLITTER = "\r\n";

    /**
     * Shared by all commands for the random value mixed into each auth hash.
     */
    private static final SecureRandom RANDOM_SOURCE = new SecureRandom();

    /**
     * Takes password and uid from stored preferences, which appendAuthHeadWithUid needs.
     */
    public Command(Context ctx) {
        mContext = ctx;
        
		PrefsManager pref = PrefsManager.singleInstance(mContext);
		mPassword = pref.getPassword();
		mUid = pref.getUid();
    }

    /**
     * Uses the given password with uid 0.
     */
    public Command(Context ctx, String strPassword) {
        mContext = ctx;
        mPassword = strPassword;
        mUid = 0;
    }

    public String getPassword()
    {
    	return mPassword;
    }

    // 身份验证值生成方法
    private String getMd5AuthValue(String strSeq, String strRandom)
    {
        byte[] authValue = null;

        // The hash input is the fixed prefix followed by sequence, password and random value,
        // joined with no separators.
        String strInput = "YOUR_AUTH_PREFIX,";//通信明文＋当前序列值＋备案密码＋当前随机值
        strInput += strSeq;
        strInput += mPassword;
        strInput += strRandom;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5"); // 获得MD5摘要算法的 MessageDigest 对象  
            md.update(strInput.getBytes());
            authValue = md.digest();    
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // 对authValue做BASE64的编码
        String strAuthLocal = Base64.encodeToString(authValue, Base64.NO_WRAP);

        return strAuthLocal;
    }

    /**
     * Affects later execTask calls on this instance only; the default is 20 seconds.
     */
    public void setHttpReqTimeoutMS(int nReqTimeoutMS)
    {
        mDefHttpReqTimeoutMS = nReqTimeoutMS;
    }
    /*
    * 增加auth认证头消息 
    */
    protected boolean appendAuthHeadWithoutUid(JSONObject command, String strUsrName)
    {
        boolean bAppended = false;

        // Without a user name the fixed default sequence is sent and the sequence key is not set
        // here, so execTask has nothing to update.
        String strAuthSeq = "12498";  //默认SEQUENCE
        if (strUsrName != null)
        {
            PrefsManager pref = PrefsManager.singleInstance(mContext);
            mSeqKeyPrefex = strUsrName;
            long nAuthSeq = pref.getAuthSequence(mSeqKeyPrefex);
            strAuthSeq = String.valueOf(nAuthSeq);
        }

        // nextDouble lies in [0, 1), so random falls between 0 and 4294967294.
        double initValue = 4294967295.0;
        long random = (long)(RANDOM_SOURCE.nextDouble() * initValue);
        String strRandom = String.valueOf(random);
        // Checked after the sequence lookup but before hashing; only null is rejected here, while
        // appendAuthHeadWithUid also rejects an empty password.
        if (mPassword == null) {
            throw new IllegalArgumentException("Password not set.");
        }

        String strAuthValue = getMd5AuthValue(strAuthSeq, strRandom);

        try {
            JSONObject authObj = new JSONObject();
            authObj.put("tag", "1.0");
            // The uid goes out as the string "0"; appendAuthHeadWithUid sends the numeric mUid
            // instead.
            authObj.put("uid", "0");
            authObj.put("customerid", String.valueOf(TrackRApplication.CUSTOMER_ID));
            authObj.put("passwd", strAuthValue);
            authObj.put("seq", strAuthSeq);
            authObj.put("random", strRandom);
            authObj.put("ostype", "2");
            command.put("auth", authObj);
            bAppended = true;
        } catch (JSONException excp) {
            excp.printStackTrace();
        }

        // False only if building the JSON threw; the command may then lack the auth entry.
        return bAppended;
    }

    /**
     * 当已经拥有UID的情况下，替换该函数
     */
	protected boolean appendAuthHeadWithUid(JSONObject command) {
		boolean bAppended = false;
		PrefsManager pref = PrefsManager.singleInstance(mContext);
		// The stored e-mail keys the sequence, and execTask later updates the sequence under that
		// same key.
		mSeqKeyPrefex = pref.getEmail();
		long nAuthSeq = pref.getAuthSequence(mSeqKeyPrefex);
		String strAuthSeq = String.valueOf(nAuthSeq);
		double initValue = 4294967295.0;
		long random = (long) (RANDOM_SOURCE.nextDouble() * initValue);
		String strRandom = String.valueOf(random);
		if (TextUtils.isEmpty(mPassword)) {
			throw new IllegalArgumentException("Password not set.");
		}
		String strAuthValue = getMd5AuthValue(strAuthSeq, strRandom);
		try {
			JSONObject authObj = new JSONObject();
			authObj.put("tag", "1.0");
			authObj.put("uid", mUid);
			authObj.put("customerid", String.valueOf(TrackRApplication.CUSTOMER_ID));
			authObj.put("passwd", strAuthValue);
			authObj.put("seq", strAuthSeq);
			authObj.put("random", strRandom);
			authObj.put("ostype", "2");
			command.put("auth", authObj);
			bAppended = true;
		} catch (JSONException excp) {
			excp.printStackTrace();
		}
		return bAppended;
	}

	/**
	 * postAction runs on every path, including an empty request, in which case mCommandExecResult
	 * keeps its previous value.
	 */
	public boolean execTask() {
		boolean result = false;
		String request = makeRequestString();
		if (TextUtils.isEmpty(request)) {
			TrackLog.e(LOG_TAG, "execTask get empty request");
		} else {
			StringBuilder entity = null;
			boolean bExecSucc = true;
			try {
				mStringNetworkError = "";
				// Preset so that a request that returns without a reply still reads as
				// ERR_SRV_NO_RESPONSE.
				mCommandExecResult = ERR_SRV_NO_RESPONSE;
				// Only the URL scheme chooses between the HTTPS and the plain HTTP client.
				if (SERVER_API_URL.startsWith("https:")) {
					HttpsRequest httpRequest = new HttpsRequest();
					entity = httpRequest.sendHttpsPost(mContext, SERVER_API_URL,
							request, mDefHttpReqTimeoutMS);
				} else {
					HttpRequest httpRequest = new HttpRequest();
					entity = httpRequest.sendHttpPost(mContext, SERVER_API_URL,
							request, mDefHttpReqTimeoutMS);
				}
			} catch (MalformedURLException e) {
				// Each catch branch records ERR_NETWORD_ERROR and the exception message; the two
				// specific types come before IOException because both extend it.
				TrackLog.e(LOG_TAG,
						"url is malformated." + e.getMessage());
				mStringNetworkError = e.getMessage();
				mCommandExecResult = ERR_NETWORD_ERROR;
				bExecSucc = false;
			} catch (SocketTimeoutException e) {
				TrackLog.e(LOG_TAG,
						"socket timeout." + e.getMessage());
				mCommandExecResult = ERR_NETWORD_ERROR;
				mStringNetworkError = e.getMessage();
				bExecSucc = false;
			} catch (IOException e) {
				TrackLog.e(LOG_TAG,
						"io exception." + e.getMessage());
				e.printStackTrace();
				mCommandExecResult = ERR_NETWORD_ERROR;
				mStringNetworkError = e.getMessage();
				bExecSucc = false;
			} catch (Exception e) {
				TrackLog.e(LOG_TAG,
						"other exception." + e.getMessage());
				e.printStackTrace();
				mCommandExecResult = ERR_NETWORD_ERROR;
				mStringNetworkError = e.getMessage();
				bExecSucc = false;
			}
			if (bExecSucc) {
				if (entity != null)
					parseJsonResponse(entity);
				// A reply counts only if it parsed and has "status"; otherwise the result becomes
				// ERR_SRV_NO_RESPONSE.
				if (!isSrvReplay()) {
					mCommandExecResult = ERR_SRV_NO_RESPONSE;
				} else {
					if (mSeqKeyPrefex != null) {
						PrefsManager pref = PrefsManager
								.singleInstance(mContext);
						long nSeqNumber = pref
								.getAuthSequence(mSeqKeyPrefex);
						int nNewSeqNumber = TrackJsonObject.getInt(
								mResultJson, SEQUENCE, 0);
						// The stored sequence only moves forward: stored 100 with a reply of 105
						// stores 105, while a reply of 90 or a missing "seq" (read as 0) leaves
						// 100.
						if (nNewSeqNumber > nSeqNumber) {
							pref.setAuthSequence(mSeqKeyPrefex,
									nNewSeqNumber);
						}
					}
					mCommandExecResult = TrackJsonObject.getInt(
							mResultJson, STATUS, ERR_RSP_UNKNOWN);
				}
				if(mCommandExecResult != ERR_RSP_SUCCESS) {
					TrackLog.e(LOG_TAG, "Command execute failed:" + mCommandExecResult);
				}
			}
		}
		postAction();
		return result;
	}

	public boolean parseJsonResponse(StringBuilder rsp) {
		boolean bParsed;
		try {
			mResultJson = new JSONObject(rsp.toString());
			bParsed = true;
		} catch (JSONException e) {
			TrackLog.e(LOG_TAG,
					"Parse Jason network command response failed");
			bParsed = false;
		}
		return bParsed;
	}
    public boolean isSrvReplay() {
        return null != mResultJson && mResultJson.has(STATUS);
    }

    public boolean success()
    {
        return getResponseResult() == ERR_RSP_SUCCESS;
    }

    public int getResponseResult()
    {
        return mCommandExecResult;
    }

    public boolean resultError()
    {
        return getResponseResult() != ERR_RSP_SUCCESS;
    }
    
    public boolean isNetworkError()
    {
    	// ERR_SRV_NO_RESPONSE does not count as a network error here.
    	return mCommandExecResult == ERR_NETWORD_ERROR;
    }

    public boolean isPasswordError()
    {
    	return mCommandExecResult == ERR_RSP_PWD_ERROR;
    }


    public String getNetErrMsg()
    {
    	return mStringNetworkError;
    }
    
    public void dumpDebugInfo()
    {
        // The network check comes first because ERR_NETWORD_ERROR is also nonzero and would
        // otherwise be logged as a result error; the last branch runs only after success.
        if(isNetworkError()) {
            TrackLog.v(LOG_TAG, "network error");
        } else if(resultError()) {
            TrackLog.v(LOG_TAG, "result error");
        }
        else {
            TrackLog.v(LOG_TAG, "unknown error.");
        }
    }

    /**
     * Hook called at the end of every execTask; empty by default.
     */
    protected void postAction()
	{}

    public int getSubError() {
    	// Any failed command reports ERR_SRV_NO_RESPONSE; after success the reply's "suberr" is
    	// returned, with ERR_RSP_SUCCESS as the default passed to getInt.
    	return !success() ? ERR_SRV_NO_RESPONSE :
    		TrackJsonObject.getInt(mResultJson, "suberr", ERR_RSP_SUCCESS);
	}

    //抽象方法，需要在子类中定义实现
    protected abstract String makeRequestString();

}
