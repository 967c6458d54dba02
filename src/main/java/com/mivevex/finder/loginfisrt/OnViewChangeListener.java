/*
 * Declares a callback that passes an integer identifying the new view.
 */
package com.mivevex.finder.loginfisrt;

public interface OnViewChangeListener
{
    public void OnViewChange(int view);
}
