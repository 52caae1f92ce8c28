package com.ixvoro.dating.apps.crush.widget

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Bottom bar of icon tabs. The selected tab follows the ViewPager; a tap selects that page and is
 * reported to the click listener.
 */
class MainTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    class Tab(@DrawableRes val icon: Int)

    private var viewPager: ViewPager? = null
    private var onTabClick: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun addTab(tab: Tab): MainTabStrip {
        val index = childCount
        addView(ImageView(context).apply {
            setImageResource(tab.icon)
            scaleType = ImageView.ScaleType.CENTER
            setOnClickListener {
                viewPager?.currentItem = index
                select(index)
                onTabClick?.invoke(index)
            }
        }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        select(viewPager?.currentItem ?: 0)
        return this
    }

    fun setupWithViewPager(pager: ViewPager) {
        viewPager = pager
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        select(pager.currentItem)
    }

    fun setOnTabClickListener(listener: (Int) -> Unit) {
        onTabClick = listener
    }

    private fun select(position: Int) {
        for (i in 0 until childCount) getChildAt(i).isSelected = i == position
    }
}
