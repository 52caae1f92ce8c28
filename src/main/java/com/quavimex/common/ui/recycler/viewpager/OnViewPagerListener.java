/*
 * Page callbacks for a paging list. Note the argument order differs: onPageRelease takes the flag
 * first, onPageSelected takes the position first.
 */
package com.quavimex.common.ui.recycler.viewpager;

public interface OnViewPagerListener {
	/**
	 * 初始化完成
	 */
    void onInitComplete();

	/**
	 * 释放，，，当前位置，是否是底部
	 */
    void onPageRelease(boolean isNext, int position);

	/**
	 * 选中 ，,当前位置，是否是底部
	 */
    void onPageSelected(int position, boolean IsBottom);
}
