/*
 * Called with the wheel and its old and new values when its value changes.
 */
package com.mivevex.finder.util.wheelview;

/*
 * 滚轮数值变化监听接口
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
