package com.mivevex.finder.common;

import android.content.pm.PackageManager;

/**
 * 普通UI类所需初始化信息的抽象接口
 *
 */
public interface TrackRInitialize {

    /**
     * 初始化组件 样式调整 组件样式的动态设置等。 可以另外建函数
     */
    public void initWidget() throws PackageManager.NameNotFoundException;

    /**
     * 初始化组件的监听事件
     */
    public void initWidgetListener();

    /**
     * 初始化组件状态
     */
    public void initWidgetState();

    /**
     * 为组件添加监听器
     */
    public void addWidgetListener();

    /**
     * 初始化数据源
     */
    public void initDataSource();
}
