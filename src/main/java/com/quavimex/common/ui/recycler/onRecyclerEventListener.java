/*
 * Callbacks that RecyclerHelper fires on pull-to-refresh and when the adapter asks for the next
 * page.
 */
package com.quavimex.common.ui.recycler;

public interface onRecyclerEventListener
{
	public void onRefresh();
	public void onLoadMore();
}
