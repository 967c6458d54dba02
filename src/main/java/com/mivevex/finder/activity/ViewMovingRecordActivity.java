/*
 * Shows a tracker's movement history as a scrolling list of time strings, read page by page over
 * Bluetooth LE through a bound service. Binding in onCreate leads to onServiceConnected, which
 * resets the paging state and asks for pages 0 to 2. Each page comes back as a broadcast that the
 * receiver parses; it then either asks for the next page or posts MSG_LOAD_DATA_CMP to the
 * handler, which refreshes the adapter. Scrolling to the bottom starts the next batch, and
 * pull-to-refresh clears the shared paging fields and starts again from page 0. Live movement
 * broadcasts put the phone's current time at the top of the list.
 */
package com.mivevex.finder.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.mivevex.finder.R;
import com.mivevex.finder.adapter.MoveRecordAdapter;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.view.PullUpLoadListViewFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewMovingRecordActivity extends AppBaseActivity implements  AbsListView.OnScrollListener{

    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    /**
     * Not final: onServiceConnected appends the track name once the service is bound.
     */
    private String LOG_TAG = "TrackDetailsActivity.";
    private BluetoothLeService mBluetoothLeService = null;
    public String mBluetoothDeviceAddress;
    /**
     * Every list entry, live or read from the device, is formatted with this pattern in the
     * default time zone.
     */
    static private final SimpleDateFormat mRecordTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private PrefsManager mPrefMgr;
    public ListView mListView;
    public LayoutInflater mInflater;
    public PullUpLoadListViewFooter mLoadMoreView;
    /**
     * The same list object is handed to the adapter; live events go in at index 0, and records
     * read from the device are appended at the end.
     */
    public List<String> mMovingRecordList =new ArrayList<>(10);
    public MoveRecordAdapter mRecordAdapter;

    public int mLastIndex;//当前ListView中最后一个ItemView在适配器中的位置
    public int mTotalIndex;//当前listView中总的条目数
    public boolean mIsLoading = false;//是否进行加载数据,默认为没有进行加载

    /**
     * 以下是分页读取的参数
     */
    public int mReadPageIndex = 0;//读取第几页
    /**
     * A batch reads pages mReadPageIndex through mReadEndPageIndex inclusive, so (0,2) reads three
     * pages: 0, 1 and 2.
     */
    public int mReadEndPageIndex = 0;//本次读取的结束页

    public final static int MSG_LOAD_DATA_CMP = 301;//加载数据完毕
    public final static int MSG_READ_DATA_TIMEOUT = 302;//加载数据超时
    /**
     * Ten seconds, timed only from the first request of a batch; the follow-up page requests set
     * no timer of their own.
     */
    public final static int MAX_READ_TIMEOUT_MS = 10000;

    /**
     * 一下是移动记录数据
     */
    public int mTotalMovingRecordPage = 0;
    /**
     * Device time in ms of the first record on page 0; every other record is placed relative to
     * it.
     */
    public long mFirstRecordTime = 0;
    /**
     * Phone time at which that first record arrived; together with mFirstRecordTime it maps device
     * time onto phone time.
     */
    public long mFirstRecordAppTime = 0;
    /**
     * Set once the device reports its last page or an empty page; after that, scrolling only shows
     * the no-more-data footer.
     */
    public boolean mReadRecordComplete = false;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 清除已读取的数据，为再次读取做准备
     */
    private void clearReadData() {
        // Resets the paging and time anchors but not the footer or the handler; the refresh path
        // removes the pending timeout itself.
        mReadRecordComplete = false;//未完成数据读取
        mMovingRecordList.clear();//清除已读取的数据
        mIsLoading = false;//是否在加载中，默认为没有加载
        mReadPageIndex = 0;//读取第几页
        mReadEndPageIndex = 0;//本次读取的结束页
        mTotalMovingRecordPage = 0;
        mFirstRecordTime = 0;
        mFirstRecordAppTime = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mBluetoothDeviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

        setContentView(R.layout.active_view_moving_rcd);
        mPrefMgr = PrefsManager.singleInstance(this);

        mInflater = LayoutInflater.from(this);
        //实例化对象各个对象
        mListView = (ListView) findViewById(R.id.lstMovingRcd);
        mLoadMoreView = new PullUpLoadListViewFooter(this);
        // Hidden until a read starts, so an idle list shows no footer row.
        mLoadMoreView.setVisibility(View.GONE);
        mRecordAdapter = new MoveRecordAdapter(this,mMovingRecordList);
        mListView.setOnScrollListener(this);

        mListView.addFooterView(mLoadMoreView);//为listView添加底部view,必须要在setAdapter前
        //为ListView添加数据适配器
        mListView.setAdapter(mRecordAdapter);
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);

        //下拉刷新部分
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Runs on the main thread 500 ms after the pull, then stops the spinner and
                // restarts the read from page 0.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // 在这里执行打开页面的刷新操作
                        swipeRefreshLayout.setRefreshing(false);

                        //下拉刷新时，清零
                        clearReadData();
                        // Drops the timeout of any batch still running, so it cannot fire during
                        // the new batch and clear mIsLoading early.
                        mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                        //更新首页面
                        mRecordAdapter.updateView(mMovingRecordList);
                        // Before the service is bound, onServiceConnected starts the read.
                        if (mBluetoothLeService != null) {
                            startReadNextRecordPage(0,2);
                        }
                       }
                }, 500);
            }
        });

    }

    /**
     * 滚动时一直调用的方法
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
         /*
         * firstVisibleItem:	ListView第一个可见Item的位置。
		 * visibleItemCount:	ListView中可见Item的总数。
		 * totalItemCount:		ListView中Item的总数。
		 */
        mLastIndex = firstVisibleItem + visibleItemCount;
        // mLastIndex is one past the last visible position, and totalItemCount includes the
        // footer; with first 5, 6 visible and 11 in total, 11 == 11 means the footer row is on
        // screen.
        mTotalIndex = totalItemCount;
    }

    /*
     * 当滚动状态改变时调用的方法
     */

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //ListView中最后一个ItemView在适配器中的位置需要加上添加的底部View的总数
        if ((mLastIndex == mTotalIndex) && //如果ListView中当前显示的最后一个Item为ListView中的最后一个Item
                scrollState == SCROLL_STATE_IDLE &&//并且当前ListView是静止的状态
                mBluetoothLeService != null &&//并且已绑定了BLService
                !mIsLoading) {//并且listView没有进行数据的加载
            // Reached only when the list rests at its bottom, the service is bound and no batch is
            // running.
            TrackLog.i(LOG_TAG,mBluetoothDeviceAddress+"start load");
            //开始加载数据
            //这里采用此种方法的目的，预先缓存两页数据，防止过于频繁
            if (mReadRecordComplete) {
                onNoMoreData();
            } else {
                // The receiver has already moved mReadPageIndex one past the last page it read, so
                // after 0..2 this asks for pages 3 to 5.
                startReadNextRecordPage(mReadPageIndex, mReadPageIndex + 2);
            }
        }
    }

    /**
     * Only the first page is requested here; the receiver asks for the rest of the range one page
     * at a time as each reply arrives.
     */
    private void startReadNextRecordPage(int nFirstPage,int nEndPage) {
        mIsLoading = true;
        //设置底部布局可见
        mLoadMoreView.setVisibility(View.VISIBLE);
        mLoadMoreView.updateView(PullUpLoadListViewFooter.State.LOADING,getString(R.string.load_data_from_itrack));
        mReadPageIndex = nFirstPage;
        mReadEndPageIndex = nEndPage;
        mBluetoothLeService.startReadMovingHistory(mBluetoothDeviceAddress,mReadPageIndex);
        // If neither MSG_LOAD_DATA_CMP nor a refresh removes this message first, the handler hides
        // the footer and shows a failure toast.
        mHandler.sendEmptyMessageDelayed(MSG_READ_DATA_TIMEOUT,MAX_READ_TIMEOUT_MS);
    }

    private void onNoMoreData() {
            //显示已全部加载的底部提示
            mLoadMoreView.setVisibility(View.VISIBLE);
            // The footer stays visible with the completion text instead of the loading state.
            mLoadMoreView.updateView(PullUpLoadListViewFooter.State.NOT_LOADING, getString(R.string.load_data_from_itrack_cmp));
            TrackLog.i(LOG_TAG,mBluetoothDeviceAddress+"load complete");
    }

    /*
     * Back is consumed here; every other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed, so the back key never closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;

        } else {
                return super.onKeyDown(keyCode, event);
        }
    }


    /*
     * 处理Actionbar home按下时的操作
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case  android.R.id.home:
                // Home gets no handling of its own and falls through to the superclass.
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mBluetoothLeService != null)
            mBluetoothLeService.cancelPairingAction();
        // The binding made in onCreate is released even if it never connected.
        unbindService(mServiceConnection);

        TrackLog.i(LOG_TAG,mBluetoothDeviceAddress+":onDestroy complete");
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(!mReceiverRegistered){
            // The flag pairs each register with one unregister in onPause, so broadcasts are
            // handled only while the screen is resumed.
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter());
            mReceiverRegistered = true;
        }
    }

    private IntentFilter makeBroadcastReceiverIntentFilter() {
        // Device page replies and live movement events are the only two actions this screen reacts
        // to.
        final IntentFilter intentFilter = new IntentFilter(BluetoothLeService.ACTION_DEVICE_READ_MOVE_RECORD);
        intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_MOVE_DETECTED);
        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mReceiverRegistered){
            unregisterReceiver(mGattUpdateReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        TrackLog.v(LOG_TAG,mBluetoothDeviceAddress+":on start complete");
    }

    @Override
    protected void onStop(){
        super.onStop();
        TrackLog.v(LOG_TAG,mBluetoothDeviceAddress+":on Stop complete");
    }
    /** Handles events fired by the Service:
     * ACTION_DEVICE_MOVE_DETECTED: a new movement was detected, prepend it to the list.
     * ACTION_DEVICE_READ_MOVE_RECORD: a page of the moving history was read from the device.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_DEVICE_MOVE_DETECTED.equals(action)) {
                // A live event carries no device time, so the phone's own clock stamps it.
                String strRecordAppTime = mRecordTimeFormat.format(System.currentTimeMillis());
                mMovingRecordList.add(0, strRecordAppTime);//add to list
                mRecordAdapter.updateView(mMovingRecordList);
            }
            if (BluetoothLeService.ACTION_DEVICE_READ_MOVE_RECORD.equals(action)) {
                final byte[] movingData = intent.getByteArrayExtra(BluetoothLeService.INTENT_EXTRA_DATA1);
                // Reply layout: byte 0 must be 0x0A, byte 1 is the total page count, byte 2 the
                // page number, byte 3 the record count, then four bytes per record.
                if ((movingData.length >= 4 ) && (movingData[0] == 0x0A) ){
                    int nBeginReadIndex = 0;
                    int nRecordNum = movingData[3];
                    // The length has to match the header: 3 records need (3+1)*4 = 16 bytes.
                    if (movingData.length != ((nRecordNum+1) * 4)){
                        TrackLog.e(LOG_TAG, "Receive invalid moving data");
                        return;
                    }

                    // A reply for any page other than the one last requested is dropped, so late
                    // or repeated replies add nothing.
                    if (mReadPageIndex != movingData[2]) {
                        TrackLog.e(LOG_TAG,"Request page and response page not equal");
                        return;
                    }

                    mTotalMovingRecordPage = movingData[1];
                    nBeginReadIndex = 4;
                    // 每条记录为4字节小端的秒数
                    for (int i = 0;i < nRecordNum;i++) {
                        // Seconds, little-endian; masking with 0xFF keeps each signed byte
                        // positive, so 0x2C 0x01 0x00 0x00 gives 300 s, then 300000 ms.
                        long nTempRecordTime = movingData[nBeginReadIndex] & 0xFF;
                        nBeginReadIndex ++;

                        nTempRecordTime += ((movingData[nBeginReadIndex] & 0xFF) << 8);
                        nBeginReadIndex ++;

                        nTempRecordTime += ((movingData[nBeginReadIndex] & 0xFF) << 16);
                        nBeginReadIndex ++;

                        nTempRecordTime += ((movingData[nBeginReadIndex] & 0xFF) << 24);
                        nBeginReadIndex ++;

                        nTempRecordTime = nTempRecordTime * 1000;
                        // The first record of page 0 only sets the anchors and is not added to the
                        // list.
                        if ((0 == mReadPageIndex) && (0 == i)) {
                            mFirstRecordTime = nTempRecordTime;
                            mFirstRecordAppTime = System.currentTimeMillis();
                        } else {
                            // Example: first record at 1000 s and this one at 940 s gives 60000
                            // ms, so it is shown one minute before the phone time at which page 0
                            // arrived.
                            long nTimeToFirstRecord = mFirstRecordTime - nTempRecordTime;
                            long nRecordAppTime = mFirstRecordAppTime - (nTimeToFirstRecord);
                            String strRecordAppTime = mRecordTimeFormat.format(nRecordAppTime);
                            mMovingRecordList.add(strRecordAppTime);//add to list
                        }
                    }

                    // Done when the device reports no pages, this was its last page (pages are
                    // counted from 0) or the page held no records.
                    if ((0 == mTotalMovingRecordPage) || (mTotalMovingRecordPage == (mReadPageIndex + 1)) || (0 == nRecordNum)) {
                        mReadRecordComplete = true;
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                    } else {
                        // More pages remain in this batch, so the next one is requested straight
                        // away without a new timeout.
                        if (mReadPageIndex < mReadEndPageIndex) {
                            mReadPageIndex ++;
                            mBluetoothLeService.startReadMovingHistory(mBluetoothDeviceAddress, mReadPageIndex);
                        } else {
                            // The batch is finished, but the index still moves on so the next
                            // scroll starts at the following page.
                            mReadPageIndex ++;
                            mHandler.sendEmptyMessage(MSG_LOAD_DATA_CMP);
                        }
                    }
                } else {
                    TrackLog.e(LOG_TAG, "Receive invalid moving data");
                    return;
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // LocalBinder hands back the service object itself, so its methods are called
            // directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
            clearReadData();
            // The first read starts here rather than in onCreate, because the service is not
            // available until this point.
            startReadNextRecordPage(0, 2);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the service gone, the scroll and refresh paths no longer start reads.
            mBluetoothLeService = null;
        }
    };

    /**
     * Created as a field on the main thread, so it runs messages on the main looper together with
     * the receiver.
     */
    class MovingRecordHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // On timeout the list is not refreshed; records already parsed show up on the next
            // update, and a late reply for the current page is still accepted.
            if (msg.what == MSG_READ_DATA_TIMEOUT) {
                Utils.toastShow(ViewMovingRecordActivity.this, R.string.LOAD_MOVING_DATA_FAILED);
                mLoadMoreView.setVisibility(View.GONE);
                mIsLoading = false;
            } else if (msg.what == MSG_LOAD_DATA_CMP) {
                // The batch finished in time, so its pending timeout is cancelled.
                mHandler.removeMessages(MSG_READ_DATA_TIMEOUT);
                mRecordAdapter.updateView(mMovingRecordList);
                mIsLoading = false;
                loadDataComplete();
            }
        }
        /**
         * 加载数据完毕，重置参数
         */
        public void loadDataComplete(){
            mLoadMoreView.setVisibility(View.GONE);
            //判断是否还有记录数据
            if (mReadRecordComplete){
                // When the last page has been read, the footer switches to the completion message
                // instead of staying hidden.
                onNoMoreData();
            }
            TrackLog.i(LOG_TAG,mBluetoothDeviceAddress+"load complete");
        }

    }
    //在此处进行handler的定义。
    protected Handler mHandler = new MovingRecordHandler();

    /**
     * Tracks whether the receiver is registered, so onResume and onPause never register or
     * unregister it twice.
     */
    private boolean mReceiverRegistered = false;

}
