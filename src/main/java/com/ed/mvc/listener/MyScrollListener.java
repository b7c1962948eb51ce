package com.ed.mvc.listener;

/**
 * Scroll callback of com.galsarex.ui.MyScrollView, with the new and old scroll positions.
 */
public interface MyScrollListener {

    public void onScrollChanged(int x, int y, int oldx, int oldy);
}
