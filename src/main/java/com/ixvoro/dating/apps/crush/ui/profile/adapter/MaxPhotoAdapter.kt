/*
 * Shows the user's profile photos in a fixed grid of six slots, backed by a list of PhotoBean.
 * Tapping an empty slot opens a sheet to take or pick a photo. Tapping a filled slot other than
 * the first offers to make it the main photo, and its delete button asks for confirmation first.
 * Picked photos come back through the PhotoResultListener callbacks and are handed to the
 * activity's updateAvatar, whose result replaces the list. Set-main and delete requests go through
 * RestClient and are registered with the fragment for auto cancel, and the local list changes only
 * in their success callbacks.
 */
package com.ixvoro.dating.apps.crush.ui.profile.adapter

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.showDialog
import com.ixvoro.dating.apps.crush.app.showPermissionDeniedDialog
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean
import com.ixvoro.dating.apps.crush.ui.profile.ManagePhotosFragment
import com.ixvoro.dating.apps.crush.ui.profile.widget.KSimpleRecyclerBottomSheetBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.ext.setImageUriAndDefImage
import com.quavimex.common.imagepicker.entity.LocalMedia
import com.quavimex.common.permission.Permission
import com.quavimex.common.photo.PhotoManager
import com.quavimex.common.photo.PhotoResultListener
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import com.quavimex.common.ui.dialog.KBottomSheet
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.vise.log.ViseLog
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import java.util.Collections

/**
 * Acts as both the adapter and the photo result listener, so the sheets below pass this instance
 * to PhotoManager.
 */
class MaxPhotoAdapter(private val mFragment: ManagePhotosFragment)
    : RecyclerView.Adapter<MaxPhotoAdapter.PhotoViewHolder>(), PhotoResultListener {

    /**
     * Holds the caller's list by reference from updateData, so removals and reorders here change
     * that list too. While it is null, every slot renders as an add-photo slot.
     */
    private var data: MutableList<PhotoBean>? = null

    /**
     * The fragment's context must be a MainActivity when this is first read, or the cast throws.
     */
    private val mActivity: MainActivity by lazy { mFragment.context as MainActivity }

    /**
     * Built on first use. Row 0 starts the camera and row 1 the gallery, and the outcome returns
     * to onUpdatePhoto or onRequestPermissionFail.
     */
    private val mBottomSheet: KBottomSheet by lazy {
        KSimpleRecyclerBottomSheetBuilder(mActivity)
                .setItems(arrayListOf<String>(
                        mActivity.getString(R.string.take_photo),
                        mActivity.getString(R.string.camera_roll)))
                .setOnItemClickListener(object : SimpleOnItemClickListener() {

                    override fun onItemClick(view: View?, holder: ViewHolder?, position: Int) {
                        mBottomSheet.dismiss()
                        when (position) {
                            0 -> PhotoManager.getInstance().takePhoto(mActivity, true, this@MaxPhotoAdapter)
                            1 -> PhotoManager.getInstance().cameraRoll(mActivity, true, this@MaxPhotoAdapter)
                        }
                    }
                }).build()
    }
    /**
     * Acts on the slot recorded in mSetProfilePosition rather than on the sheet row. Position 0 is
     * skipped because it is already the main photo.
     */
    private val mSetMainPhotoSheet: KBottomSheet by lazy {
        KSimpleRecyclerBottomSheetBuilder(mActivity)
                .setItems(arrayListOf<String>(
                        mActivity.getString(R.string.set_as_main_photo)))
                .setOnItemClickListener(object : SimpleOnItemClickListener() {

                    override fun onItemClick(view: View?, holder: ViewHolder?, position: Int) {
                        mSetMainPhotoSheet.dismiss()
                        if (mSetProfilePosition != 0) {
                            setProfilePhoto(mSetProfilePosition)
                        }
                    }
                }).build()
    }

    /**
     * Written by the item click and read later by the set-main sheet and by setProfilePhoto's
     * success callback, so a second click before the reply arrives changes which slot gets moved.
     */
    private var mSetProfilePosition = 0

    override fun onRequestPermissionFail(permission: Permission?) {
        mActivity.showPermissionDeniedDialog(permission)
    }

    /**
     * Uploads only the first picked item, and the `!!` means a null list throws. The returned
     * photos replace the contents of the same list in place. If updateData has never run, nothing
     * is shown.
     */
    override fun onUpdatePhoto(pics: MutableList<LocalMedia>?) {
        mActivity.updateAvatar(pics!![0].uploadPath, {
            val photos = it.toList()
            data?.clear()
            data?.addAll(photos)
            notifyDataSetChanged()
        })
    }

    /**
     * Runs on the main looper so that refreshes requested from other threads reach the
     * RecyclerView on the UI thread. Message 1 means refresh.
     */
    private val uiHandler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    notifyDataSetChanged()
                }
            }
            super.dispatchMessage(msg)
        }
    }

    /**
     * On the main thread this refreshes at once. From other threads any pending message 1 is
     * removed before a new one is sent, so a burst of updates produces a single refresh.
     */
    fun updateData(data: MutableList<PhotoBean>) {
        this.data = data
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged()
        } else {
            uiHandler.removeMessages(1)
            uiHandler.sendEmptyMessage(1)
        }
    }

    /**
     * Returns null past the end of the list. For example, with three photos, positions 3 to 5 are
     * empty slots.
     */
    private fun getItem(position: Int): PhotoBean? {
        data?.apply {
            return if (size > position) {
                get(position)
            } else {
                null
            }
        }
        return null
    }

    /**
     * The item and position are read once here, and the click listeners keep those values until
     * the row is bound again.
     */
    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val item = getItem(position)
        val btnDelete = holder.findViewById<View>(R.id.btn_delete)!!
        btnDelete.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                item?.apply {
                    deletePhoto(this, position)
                }
            }
        }
        holder.itemView.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                if (item == null) {
                    mBottomSheet.show()
                } else {
                    // Clicks on the main photo at position 0 do nothing.
                    if (position != 0) {
                        mSetProfilePosition = position
                        mSetMainPhotoSheet.show()
                    }
                }
            }
        }
        val sdvPhoto = holder.findViewById<SimpleDraweeView>(R.id.sdv_photo)
        if (sdvPhoto != null) {
            if (item != null) {
                // Delete is hidden on the main photo so that the first slot can never be removed
                // here.
                btnDelete.visibility = if (position != 0) View.VISIBLE else View.GONE
                sdvPhoto.setImageUriAndDefImage(item.icon,
                        R.color.background_avatar_gray_cfcfcf,
                        sdvPhoto.width, QMUIDisplayHelper.dp2px(mActivity, 10).toFloat())
            } else {
                btnDelete.visibility = View.GONE
                sdvPhoto.setImageUriAndDefImage("",
                        R.drawable.add_photo,
                        sdvPhoto.width, QMUIDisplayHelper.dp2px(mActivity, 10).toFloat())
            }
        }
    }

    /**
     * 删除照片
     * @param position 被删除位置
     */
    internal fun removePhoto(position: Int) {
        // Removes the photo from the local list and then, by equality, from the public_photos held
        // by UserDataManager, and saves it with update().
        data?.apply {
            val photo = removeAt(position)
            notifyDataSetChanged()
            val manager = UserDataManager.getInstance()
            manager.userData.public_photos.remove(photo)
            manager.update()
        }
    }

    /**
     * Caches child views by id in a SparseArray, so each id that is found is looked up only once
     * per holder.
     */
    class PhotoViewHolder : RecyclerView.ViewHolder {

        constructor(itemView: View) : super(itemView) {}

        constructor(parent: ViewGroup, @LayoutRes itemLayoutRes: Int) : this(LayoutInflater.from(parent.context).inflate(itemLayoutRes, parent, false)) {

        }

        private val viewMap = SparseArray<View>()

        fun <T : View> findViewById(id: Int): T? {
            var v: View? = viewMap[id]
            if (v == null) {
                v = itemView.findViewById(id)
                viewMap.put(id, v)
            }
            return v as T?
        }
    }

    /**
     * 设置主头像
     * @param position 被点击位置
     */
    internal fun setProfilePhoto(position: Int) {
        data?.apply {
            val list = this
            val photo = get(position)
            mFragment.showLoadingDialog()
            ViseLog.d(this)
            mFragment.addAutoCancelStacks(RestClient.getInstance().setProfilePhoto(photo.photo_id, object : KCallback<JSONObject>() {
                override fun onSuccess(result: ApiResult<JSONObject>?) {

                    // Moves the chosen photo to index 0 by adjacent swaps, shifting the ones
                    // before it right by one. For example, [A,B,C,D] with position 2: swap(2,1)
                    // gives [A,C,B,D], then swap(1,0) gives [C,A,B,D].
                    var i = mSetProfilePosition
                    while (i > 0) {
                        Collections.swap(list, i, i - 1)
                        i--
                    }
                    ViseLog.d(list)
                    // Slots 0 through the old position are rebound, so their delete visibility and
                    // their captured positions match the new order.
                    this@MaxPhotoAdapter.notifyItemMoved(mSetProfilePosition, 0)
                    this@MaxPhotoAdapter.notifyItemRangeChanged(0, mSetProfilePosition + 1)
                    mFragment.dismissLoadingDialog()
                }

                override fun onFail(code: Int, message: String?) {
                    mFragment.toastMessage(message)
                    mFragment.dismissLoadingDialog()
                }

            }))
        }
    }

    /**
     * 删除照片
     * @param photo 被删除照片
     */
    internal fun deletePhoto(photo: PhotoBean, position: Int) {
        // The server call runs only after the user confirms. Cancel has no listener.
        showDialog(QMUIDialog.MessageDialogBuilder(mActivity)
                .setTitle("Delete")
                .setMessage("Are you sure want to delete this photo?")
                .addAction("Confim", object : QMUIDialogAction.ActionListener {
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        mFragment.showLoadingDialog()
                        mFragment.addAutoCancelStacks(RestClient.getInstance().removePhoto(photo.photo_id, object : KCallback<JSONObject>() {
                            // The loading dialog is closed here rather than in each branch.
                            override fun onComplete() {
                                super.onComplete()
                                mFragment.dismissLoadingDialog()
                            }

                            override fun onSuccess(data: ApiResult<JSONObject>?) {
                                // Uses the position captured when the row was bound, so the row
                                // must not have moved since.
                                removePhoto(position)
                            }

                            override fun onFail(code: Int, message: String?) {
                                mActivity.toastMessage(message)
                            }
                        }))
                    }
                })
                .addAction("Cancel", null))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        return PhotoViewHolder(parent, R.layout.recycler_item_profile_photo)
    }

    /**
     * Always six slots, whatever the list size. If the list holds more than six photos, only the
     * first six are shown.
     */
    override fun getItemCount(): Int {
        return 6
    }

}
