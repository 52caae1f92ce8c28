/*
 * Lists the user's public photos in a three-column grid and signals a refresh when the screen's
 * view goes away. init fills MaxPhotoAdapter from the public_photos held by userDataManager, and
 * onDestroyView posts a RefreshMineEvent on the shared bus.
 */
package com.ixvoro.dating.apps.crush.ui.profile

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.RefreshMineEvent
import com.ixvoro.dating.apps.crush.ui.profile.adapter.MaxPhotoAdapter
import com.ixvoro.dating.apps.crush.widget.GridViewSpaceItemDecoration
import com.quavimex.common.event.BusManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import kotlinx.android.synthetic.main.manage_photos_fragment.*

class ManagePhotosFragment : KFragment() {

    override fun getLayoutId(): Int = R.layout.manage_photos_fragment

    companion object {
        fun newInstance(): ManagePhotosFragment {
            return ManagePhotosFragment()
        }
    }

    private val mAdapter = MaxPhotoAdapter(this)

    override fun init(savedInstanceState: Bundle?) {
        setupTopbar(titleRes = R.string.manage_photos)

        recycler.layoutManager = GridLayoutManager(mActivity, 3)
        // The column count here matches the GridLayoutManager span of 3, and the 10 dp gap is
        // converted to pixels for the current display.
        recycler.addItemDecoration(GridViewSpaceItemDecoration(3,
                QMUIDisplayHelper.dp2px(mActivity, 10),
                true))
        recycler.adapter = mAdapter
        mAdapter.updateData(userDataManager.userData.public_photos)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Posted on every view teardown, whether or not any photo changed.
        BusManager.getBus().post(RefreshMineEvent())
    }
}
