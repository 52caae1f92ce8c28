/*
 * Shows a list of photos as swipeable pages, one image view per page, and reports taps to an
 * optional listener. The photo list is filled from the constructor's user, then replaced wholesale
 * by setDatas or setUserProfileBean. Each replacement calls notifyDataSetChanged, and the pager
 * then asks instantiateItem and destroyItem to rebuild its pages from the list.
 */
package com.ixvoro.dating.apps.crush.ui.browse.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.ext.setImageUriAndDefImage

class ViewPagerUserPhotoAdapter(
        var context: Context,
        val user: UserProfileBean? = null
) : PagerAdapter() {

    private val layoutInflater: LayoutInflater
    private val photos = mutableListOf<PhotoBean>()

    init {
        layoutInflater = LayoutInflater.from(context)
        if (user != null && user.public_photos != null) {
            photos.addAll(user.public_photos!!)
        }
    }

    /**
     * Replaces all photos with datas1 followed by datas2; for example, 2 and 3 items give 5 pages,
     * where pages 0 and 1 come from datas1.
     */
    fun setDatas(datas1: List<PhotoBean>, datas2: List<PhotoBean>) {
        photos.clear()
        photos.addAll(datas1)
        photos.addAll(datas2)
        notifyDataSetChanged()
    }

    fun setUserProfileBean(user: UserProfileBean) {
        photos.clear()
        photos.addAll(user.public_photos)
        notifyDataSetChanged()
    }

    /**
     * The listener is read when a tap happens, not when a page is built, so one set after the
     * pages exist still receives taps.
     */
    private var listener: OnItemViewPagerClickLitener? = null

    fun setOnItemClickLitener(listener: OnItemViewPagerClickLitener) {
        this.listener = listener
    }

    override fun getCount(): Int {
        return photos.size
    }

    // Pages are rebuilt after setDatas or setUserProfileBean, so none keeps an old photo.
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    /**
     * The returned view is the page's key object; isViewFromObject matches it by equality and
     * destroyItem removes it from the container. The click handler keeps this page's position and
     * photo, and these stay current because every data change rebuilds the pages.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val photo = photos[position]
        // A description has no view of its own here, so every page shows the photo alone.
        val view = layoutInflater.inflate(R.layout.viewpager_item_user_photo, null, false) as SimpleDraweeView
        view.setImageUriAndDefImage(photo.photo, R.color.background_avatar_gray_eeeeee)

        container.addView(view)
        view.setOnClickListener {
            if (null != listener) listener!!.onClickViewPager(it, position, photo)
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }

    interface OnItemViewPagerClickLitener {
        fun onClickViewPager(view: View, position: Int, photoBean: PhotoBean)
    }

}
