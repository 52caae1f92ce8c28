package com.quavimex.common.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.SupportFragment

abstract class BaseFragment : SupportFragment() {

    protected lateinit var mActivity: SupportActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as SupportActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    /**
     * init runs once the view exists, before the first onSupportVisible.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(savedInstanceState)
    }

    /**
     * The view from onCreateView; throws when it does not exist (yet or any more).
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    abstract fun getLayoutId(): Int
    abstract fun init(savedInstanceState: Bundle?)
}
