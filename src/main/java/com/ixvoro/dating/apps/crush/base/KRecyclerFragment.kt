/*
 * Base fragment for RecyclerView screens with an optional pull-to-refresh layout, inflated from a
 * shared layout. Subclasses receive recycler events through the listener interface, use a lazily
 * built RecyclerHelper, and can use helpers for a network-error empty state and a thin divider.
 */
package com.ixvoro.dating.apps.crush.base

import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView

import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.ui.view.EmptyView
import com.quavimex.common.ui.recycler.RecyclerHelper
import com.quavimex.common.ui.recycler.onRecyclerEventListener
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindOptionalView
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindView
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

abstract class KRecyclerFragment : KFragment(), onRecyclerEventListener {
    protected val mRecyclerView by bindView<RecyclerView>(R.id.recycler_view)
    val mRefreshLayout by bindOptionalView<SwipeRefreshLayout>(R.id.refresh_layout)
    /**
     * Built on first access by setupRecyclerHelper, which reads both bound views, and then kept
     * for the fragment's lifetime.
     */
    protected val recyclerHelper: RecyclerHelper by lazy {
        setupRecyclerHelper()
    }

    /**
     * This factory can be overridden; the refresh layout passed in may be null because it is bound
     * as optional.
     */
    open fun setupRecyclerHelper() = RecyclerHelper(_mActivity, mRefreshLayout, mRecyclerView, this)

    public fun netError(emptyView: EmptyView, fuc:()->Unit) {
        emptyView.setEmptyMessage(R.string.network_error, R.string.connection_error, fuc)
    }

    /**
     * Builds a 1px horizontal divider. padding is a dimension resource id that is converted to
     * pixels for the margin, and 0 skips the margin.
     */
    fun getNomalItemDecoration(@ColorRes colorResId: Int = R.color.line_gray_dee0e2, padding: Int = R.dimen.config_activity_padding): RecyclerView.ItemDecoration {
        var builder = HorizontalDividerItemDecoration.Builder(_mActivity)
                .color(ContextCompat.getColor(mActivity, colorResId))
                .size(1)
        if (padding != 0) {
            builder.margin(mActivity.resources.getDimensionPixelSize(padding))
        }

        return builder.build()
    }

    override fun getLayoutId(): Int {
        return R.layout.recyclerview_fragment
    }
}
