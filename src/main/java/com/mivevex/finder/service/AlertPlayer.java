package com.mivevex.finder.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.mivevex.finder.util.TrackLog;

public class AlertPlayer{
	private static final String LOG_TAG = "Services.Play";
	private MediaPlayer mMediaPlayer;
	private static final int MSG_STOP_PLAYER = 202; // stop play
	private static final int MSG_START_PLAYER = MSG_STOP_PLAYER + 1; // start play
	/**
	 * Created on the constructing thread, so it runs on that thread's looper and every start and
	 * stop is handled there, one at a time.
	 */
	private Handler mHandler = new PlayerHandler();
	private float mPhoneVolum;
	private String mSoundFileName;// the alert sound file to play
	static private AlertPlayer mSinglePlayer;
	Context mContext;

	static public AlertPlayer singleInstance(Context ctx) {
		if (mSinglePlayer == null)
			mSinglePlayer = new AlertPlayer(ctx);
		return mSinglePlayer;
	}

	public AlertPlayer(Context ctx) {
		mContext = ctx;

	}

	public boolean isPlaying() {
		return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
	}

	/*********************************
	 * Method name: stopPlay Description: stop the alert sound that is
	 * playing. Return: void
	 *********************************/
	public void stopPlay() {
		mHandler.sendEmptyMessage(MSG_STOP_PLAYER);
	}

	/*********************************
	 * Method name: playAlertSound Description: start play a alert for an time
	 * limit. Input: nAlertTime: time to play in seconds, strFileName: asset
	 * sound file name without ".mp3" Return: void
	 *********************************/
	public void playAlertSound(int nAlertTime, String strFileName) {
		Message msg = mHandler.obtainMessage(MSG_START_PLAYER);
		// Seconds to milliseconds, e.g. 30 becomes 30000.
		msg.obj = new Integer(nAlertTime * 1000);
		// Read when the message is handled, so a later call before then replaces the file for this
		// play too.
		mSoundFileName = strFileName;
		mHandler.sendMessage(msg);
	}

	public class PlayerHandler extends Handler implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnErrorListener {
		private int mCurrentVolume = -1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_PLAYER: {
				Integer nAlertTime = (Integer) msg.obj;
				startPlaying(nAlertTime);
			}
				break;

			case MSG_STOP_PLAYER:
				stopPlaying();
				break;
			}
		}

		/*********************************
		 * Method name: stopPlaying Description: stop and release the player,
		 * restore the previous music stream volume. Return: void
		 *********************************/
		private void stopPlaying() {
			// Drops any pending timed stop, so a manual stop also cancels the timer.
			mHandler.removeMessages(MSG_STOP_PLAYER);
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					try {
						mMediaPlayer.stop();
					} catch (Exception excp) {
						excp.printStackTrace();
					}
				}

				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
				TrackLog.d(LOG_TAG, "playe alert sound, ended:");

				// -1 means no volume was saved; otherwise the music stream goes back to the level
				// it had before the alert raised it to maximum.
				if (mCurrentVolume != -1) {
					AudioManager am = (AudioManager) mContext
							.getSystemService(Context.AUDIO_SERVICE);

					if (am != null) {
						am.setStreamVolume(AudioManager.STREAM_MUSIC,
								mCurrentVolume, 0);
					}
					mCurrentVolume = -1;
				}
			}
		}

		/*********************************
		 * Method name: startPlaying Description: start play a alert for an time
		 * limit. Input: nAlertTime: time to play in milliseconds Return: void
		 *********************************/
		private void startPlaying(int nAlertTime) {
			// A new start is ignored while a sound is still preparing or playing, until its stop.
			if (mMediaPlayer != null) {
				TrackLog.i(LOG_TAG, "playe alert detected last is not complete, return");
				return;
			}

			try {
				AssetFileDescriptor fileDescriptor = mContext.getAssets()
						.openFd(mSoundFileName+".mp3");
				if (fileDescriptor == null) {
					TrackLog.e(LOG_TAG,"playe alert init error");
					return;
				}

				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
				mMediaPlayer.setLooping(true);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnErrorListener(this);
				mMediaPlayer.prepareAsync();

				AudioManager am = (AudioManager) mContext
						.getSystemService(Context.AUDIO_SERVICE);
				if (am != null) {
					// Saved before raising to maximum so stopPlaying can restore it.
					mCurrentVolume = am
							.getStreamVolume(AudioManager.STREAM_MUSIC);

					int nMaxVolume = am
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

					// always play alert sound at max volume.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, nMaxVolume, 0);
				}

				mMediaPlayer.setVolume(0.8f, 1.0f);

			} catch (Exception excp) {
				excp.printStackTrace();
			}

			TrackLog.i(LOG_TAG,"start playe alert ready complete, time:" + nAlertTime);
			mHandler.removeMessages(MSG_STOP_PLAYER);
			// Clearing any pending stop first makes each accepted start restart the timer, so the
			// looping sound stops nAlertTime milliseconds after this start.
			mHandler.sendEmptyMessageDelayed(MSG_STOP_PLAYER, nAlertTime);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			TrackLog.d(LOG_TAG, "start playe alert sound.");
			// Playback begins only after the asynchronous prepare completes.
			mMediaPlayer.start();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			TrackLog.e(LOG_TAG, "start playe alert error." + what + ":" + extra);
			// Returning true marks the error as handled.
			return true;
		}
	}
}
