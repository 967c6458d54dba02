/*
 * Logging helper that writes each message to logcat and, when its level passes a filter, queues a
 * timestamped record in memory that is later appended to a per-session file in the app's files
 * directory on a background thread. A lazily created singleton is set up on first use: it names
 * the session file from the start time and prunes older files. Export reads the tail of the
 * previous and current session files, adds the records still pending, then forces a flush. Methods
 * that touch the queue or files are synchronized on the single instance.
 */
package com.mivevex.finder.util;

import android.content.Context;
import android.util.Log;

import com.mivevex.finder.TrackRApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class TrackLog {

	public final static String LINE_SPLITTER = "\r\n";
	private static String LogTag = "log";
	private static int MAX_EXPORT_LOG_FILE_LEN = 1024 * 100; // 100K
	/**
	 * Both formatters are shared, and each is used only under a lock: this one from initLog,
	 * reached through the synchronized getTrackInstance, and the time format from the synchronized
	 * LogWrite.
	 */
	private static SimpleDateFormat mLogFileFmt = new SimpleDateFormat(
			"yyyy&MM&dd HH&mm&ss");
	private static SimpleDateFormat mLogTimeFmt = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private static String LOG_FILE_PATH = "/Log/";
	private static String LOG_FILE_EXTENSION = ".log";

	private static Boolean WRITE_LOGCAT_SWITCH = true;
	private static Boolean WRITE_LOGFILE_SWITCH = true;
	/**
	 * Minimum level written to file: 'v' passes every level, 'i' drops only verbose, 'w' keeps
	 * warnings and errors, 'e' keeps errors only.
	 */
	private static char LOG_FILTER_TYPE = 'v';

	/**
	 * A flush is triggered once the queue exceeds this size, so the 51st queued record starts one.
	 */
	private static int MAX_LOG_NUM_4_WRITE = 50;
	/**
	 * Applies only without a log file: the queue is trimmed to the newest 300 records.
	 */
	private static int MAX_LOG_POOL_NUM = 300;
	private static int MAX_RESV_LOGFILE_NUM = 15;
	private static TrackLog mTrackLog = null;
	
	/**
	 * The result of initLog is ignored, so if setup fails the instance still works, with a null
	 * file name, and keeps records only in memory.
	 */
	static synchronized TrackLog getTrackInstance() {
		if (mTrackLog == null) {
			mTrackLog = new TrackLog();
			mTrackLog.initLog();
		}
		return mTrackLog;
	}

	public static void w(final String tag, final String text) {
		getTrackInstance().log(tag, text, 'w');
	}

	public static void e(final String tag, final String text) {
		getTrackInstance().log(tag, text, 'e');
	}

	public static void d(final String tag, final String text) {
		getTrackInstance().log(tag, text, 'd');
	}

	public static void i(final String tag, final String text) {
		getTrackInstance().log(tag, text, 'i');
	}

	public static void v(final String tag, final String text) {
		getTrackInstance().log(tag, text, 'v');
	}

	public synchronized void Flush() {

		if (mLogListArray.size() == 0) {
			return;
		}

		/* 
		 * without a log file, only trim the in-memory log list
		 */
		TrackRApplication.getAppContext();
		if (mSdCardLogFileName == null) {
			while (mLogListArray.size() > MAX_LOG_POOL_NUM) {
				mLogListArray.removeFirst();
			}
		} else {
			// The capacity is only an initial hint; the builder grows to hold every drained
			// record.
			final StringBuilder strBuilder = new StringBuilder(
					MAX_LOG_POOL_NUM + 10);

			while (mLogListArray.size() > 0) {
				String strLogRecord = mLogListArray.removeFirst();
				strBuilder.append(strLogRecord);
			}

			// The write runs off the caller's thread, but saveLogToSdcard locks the same instance,
			// so it waits until the current synchronized call returns.
			Thread t = new Thread() {
				public void run() {
					saveLogToSdcard(strBuilder);
				}
			};
			t.start();
		}
	}

	private synchronized void saveLogToSdcard(StringBuilder strLogBuilder) {
		/*
		 * Append the log text to the current log file
		 */

		File file = new File(mSdCardLogFileName);
		try {
			// Append mode adds each flush to the session file and creates the file on the first
			// write.
			FileWriter filerWriter = new FileWriter(file, true);
			BufferedWriter bufWriter = new BufferedWriter(filerWriter);
			bufWriter.write(strLogBuilder.toString());
			bufWriter.close();
			filerWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static long getExportLogInfo(long nMaxLogSize,StringBuilder strLogInfo) {
		return getTrackInstance().getLatestLogInfo(nMaxLogSize,strLogInfo);
	}
	
	public long getFileSizes(File f) throws Exception{       
	    long size=0;      
	    if (f.exists()) {         
	        FileInputStream fis = new FileInputStream(f);         
	        try {
	            // For a freshly opened file stream, available() gives the bytes left to read,
	            // which is the whole file length here.
	            size= fis.available();  
	        } finally {
	            fis.close();
	        }
	    } 
	    return size;    
	}   
	
	private long getFileLog(long nMaxLogSize,String strFilePathName,StringBuilder strExportLogInfo) {
		long nReadLength = 0;
		File file = new File(strFilePathName);
		try {
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferReader = new BufferedReader(fileReader);
			String readline = "";
			long fileSize = getFileSizes(file);
			
			// The skip counts characters while the size is in bytes, and it can land mid-line, so
			// the first exported line may be partial. For example, a 150000-byte file with a
			// 100000 limit skips 50000 and reads the rest.
			if (fileSize > nMaxLogSize) {
				long nSkipChar = fileSize - nMaxLogSize;
				bufferReader.skip(nSkipChar);
			}
			while (null != (readline = bufferReader.readLine())) { // read lines
																	// and append
																	// them to the
																	// export buffer
				strExportLogInfo.append(readline).append(LINE_SPLITTER);
				// Every line is counted with two extra characters for the appended line break,
				// even the file's last line.
				nReadLength += (readline.length() + LINE_SPLITTER.length());
			}
			bufferReader.close(); // close read buffer
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return nReadLength;
	}
	
	private synchronized long getLatestLogInfo(long nMaxLogSize, StringBuilder strExportLogInfo) {
		
		long nReadLength = 0;
		String strLastFilePath = null;
		
		String[] sortLogFile = Utils.getPathSortedFiles(mLogFilePath,
				LOG_FILE_EXTENSION);

		// Files are taken as sorted oldest first. Once the current session's file is written it is
		// the last entry and the previous session's is the one before; until then that is the last.
		// Without a log file (initLog failed) the read below fails as before and only the records
		// held in memory are exported.
		boolean bCurrWritten = mSdCardLogFileName != null && new File(mSdCardLogFileName).exists();
		if (null != sortLogFile && sortLogFile.length > (bCurrWritten ? 1 : 0)) //a previous session's file exists
		{
			// With files [a, b, c] and the current one written, c is current and b is taken;
			// before the first write, c is taken.
			strLastFilePath = mLogFilePath
					+ sortLogFile[sortLogFile.length - (bCurrWritten ? 2 : 1)];
		}

		try {
			
			File currLogfile = new File(mSdCardLogFileName);	
			// The previous file gets whatever budget the current file leaves: a 100000 limit and a
			// 30000-byte current file allow 70000 from the previous file's tail. It is read first,
			// so older text comes before newer.
			long nLastSize = nMaxLogSize - getFileSizes(currLogfile);
			
			if ( (nLastSize > 0) && (null != strLastFilePath)){
				nReadLength += getFileLog(nLastSize,strLastFilePath,strExportLogInfo);
				nReadLength += getFileLog(nMaxLogSize,mSdCardLogFileName,strExportLogInfo);
			}
			else {
				nReadLength += getFileLog(nMaxLogSize,mSdCardLogFileName,strExportLogInfo);
			}
		}
		catch(Exception excp) {
			excp.printStackTrace();
		}
		
		// Pending records follow the file text but are not counted in the returned length.
		for (String strLogRecord : mLogListArray) {
			strExportLogInfo.append(strLogRecord);
		}

		// The forced flush moves pending records to the file. Re-entering the instance lock from
		// here is allowed because Java monitors are reentrant.
		LogWrite(true, null, null, null);
		
		return nReadLength;
	}

	private void log(final String tag, final String msg, char level) {
	
		if (WRITE_LOGCAT_SWITCH) {
			if ('e' == level) {
				Log.e(tag, msg);
			} else if ('w' == level) {
				Log.w(tag, msg);
			} else if ('d' == level) {
				Log.d(tag, msg);
			} else if ('i' == level) {
				Log.i(tag, msg);
			} else {
				Log.v(tag, msg);
			}
		}
		
		if (WRITE_LOGFILE_SWITCH) {
			/* Filter Logs */
			boolean bLogWrite = false;
			// An error is always written; each lower level needs a filter at least as permissive
			// as itself.
			if ('e' == level) {
				bLogWrite = true;
			} else if ('w' == level && 'e' != LOG_FILTER_TYPE) {
				bLogWrite = true;
			} else if ('d' == level && 'e' != LOG_FILTER_TYPE
					&& 'w' != LOG_FILTER_TYPE) {
				bLogWrite = true;
			} else if ('i' == level
					&& ('i' == LOG_FILTER_TYPE || 'v' == LOG_FILTER_TYPE)) {
				bLogWrite = true;
			} else if ('v' == level && 'v' == LOG_FILTER_TYPE) {
				bLogWrite = true;
			}

			if (bLogWrite) {
				LogWrite(false, String.valueOf(level), tag, msg);
			}
		}
	}

	private LinkedList<String> mLogListArray = new LinkedList<String>();
	private String mSdCardLogFileName = null;
	private String mLogFilePath = null;

	private synchronized void LogWrite(boolean bForceSave, String logType,
			String tag, String text) {
		// A null type adds no record, so the call only flushes when forced or when the queue is
		// over its limit.
		if (logType != null) {
			Date currTime = new Date();
			String needWriteMessage = mLogTimeFmt.format(currTime) + " "
					+ logType + " " + tag + " " + text + LINE_SPLITTER;

			mLogListArray.add(needWriteMessage);
		}

		if (mLogListArray.size() > MAX_LOG_NUM_4_WRITE || bForceSave) {
			Flush();
		}
	}

	private boolean initLog() {

		Context context = TrackRApplication.getAppContext();
		if (context == null)
			return false;

		File filesFolder  = context.getFilesDir();
		if ( filesFolder == null)
			return false;

		mLogFilePath = filesFolder.getPath() + LOG_FILE_PATH;

		File newSaveDir = new File(mLogFilePath);

		if (!newSaveDir.exists()) {
			// mkdir creates only the last directory. On failure the path is cleared and no file
			// name is set, so logging stays in memory.
			if (newSaveDir.mkdir() == false) {
				mLogFilePath = null;
				return false;
			}
		}

		Date nowtime = new Date();
		String fileNamePrefex = mLogFileFmt.format(nowtime);

		mSdCardLogFileName = mLogFilePath + fileNamePrefex + LOG_FILE_EXTENSION;
		// //////////////////////////////////////
		// Remove old files
		// //////////////////////////////////////
		String[] sortLogFile = Utils.getPathSortedFiles(mLogFilePath,
				LOG_FILE_EXTENSION);

		// Pruning runs before the new session file exists on disk, so up to 16 files remain after
		// its first write. With 20 files, the first 5 in sorted order are deleted.
		if (null != sortLogFile && sortLogFile.length > MAX_RESV_LOGFILE_NUM) {

			for (int i = 0; i < (sortLogFile.length - MAX_RESV_LOGFILE_NUM); i++) {
				File file = new File(mLogFilePath + sortLogFile[i]);
				if (file.delete() == false) {
					Log.e(LogTag, "delete file failed:" + sortLogFile[i]);
				}
			}
		}

		return true;
	}
}
