/*
 * Called with the wheel when it starts scrolling and when it stops.
 */
package com.mivevex.finder.util.wheelview;

//滚轮滚动开始/结束监听接口

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    void onScrollingFinished(WheelView wheel);
}
