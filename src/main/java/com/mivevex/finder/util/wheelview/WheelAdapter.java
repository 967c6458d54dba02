/*
 * Gives a wheel its item count, the text of each item by index, and a maximum length.
 */
package com.mivevex.finder.util.wheelview;

//滚轮adapter接口
public interface WheelAdapter {

    public int getItemsCount();

    public String getItem(int index);

    public int getMaximumLength();
}
