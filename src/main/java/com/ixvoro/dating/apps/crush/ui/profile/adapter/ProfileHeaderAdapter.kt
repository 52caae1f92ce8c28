/*
 * Shows a profile header as one multi-type adapter over the list AppHelper.crossMerge builds from
 * the photo and topic lists, with one delegate per item type chosen by runtime type. The photo and
 * topic fields are kept beside that merged list because topic binding looks up each item's index
 * in topic.
 */
package com.ixvoro.dating.apps.crush.ui.profile.adapter

import android.content.Context
import android.net.Uri
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean
import com.ixvoro.dating.apps.crush.ui.answer.TopicBean
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.ext.setImageUriAndDefImage
import com.quavimex.common.ui.adapter.MultiItemTypeAdapter
import com.quavimex.common.ui.adapter.base.ItemViewDelegate
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.qmuiteam.qmui.util.QMUIDisplayHelper

/**
 * 个人资料头部适配器
 */
class ProfileHeaderAdapter(context: Context, var photo: List<PhotoBean>?, var topic: List<TopicBean>?) :
    MultiItemTypeAdapter<Any>(context, AppHelper.crossMerge(photo, topic)) {

    /**
     * Updates the fields and the merged list together, so indexOf in the topic delegate searches
     * the same topic list the rows came from.
     */
    fun replaceData(photo: List<PhotoBean>?, topic: List<TopicBean>?) {
        this.photo = photo
        this.topic = topic

        super.replaceData(AppHelper.crossMerge(photo, topic))
    }


    init {
        // Each topic's index in topic selects its background and icon, so the first topic is pink
        // with icon 1, the second blue and the third purple.
        val colorRes = arrayListOf(R.color.my_answer_color_pink, R.color.my_answer_color_blue, R.color.my_answer_color_purple)
        val drawableRes = arrayListOf(R.drawable.icon_topic_1, R.drawable.icon_topic_2, R.drawable.icon_topic_3)

        /*
         * 添加用户照片item
         */
        addItemViewDelegate(object : ItemViewDelegate<Any> {
            override fun isForViewType(item: Any, position: Int): Boolean {
                return item is PhotoBean
            }

            override fun getItemViewLayoutId(): Int {
                return R.layout.viewpager_item_user_photo
            }

            override fun convert(holder: ViewHolder, t: Any, position: Int) {
                val bean = t as PhotoBean
                // Uses photo, falls back to icon when photo is null or empty, and ends with an
                // empty string when both are.
                val avatar: String = if (bean.photo.isNullOrEmpty()) {
                    if (bean.icon.isNullOrEmpty()) "" else bean.icon
                } else bean.photo

                holder.getView<SimpleDraweeView>(R.id.sdv_avatar).setImageUriAndDefImage(Uri.parse(avatar), R.color.color_eeeeee, QMUIDisplayHelper.getScreenWidth(context), false, QMUIDisplayHelper.dp2px(context, 30).toFloat())
            }
        })


        /*
         * 添加用户回答的topic
         */
        addItemViewDelegate(object : ItemViewDelegate<Any> {
            override fun isForViewType(item: Any, position: Int): Boolean {
                return item is TopicBean
            }

            override fun getItemViewLayoutId(): Int {
                return R.layout.viewpager_item_user_topic
            }

            override fun convert(holder: ViewHolder, t: Any, position: Int) {
                val bean = t as TopicBean
                // Position indexes the merged list, not topic, so the index comes from equality
                // search; topic must be non-null whenever a TopicBean is bound.
                val topicIndex = topic!!.indexOf(bean)

                //背景色
                holder.setBackgroundRes(R.id.layout_bg, colorRes[topicIndex])
                //话题图标
                holder.setImageResource(R.id.iv_topic, drawableRes[topicIndex])
                //提问
                holder.setText(R.id.tv_topic, bean.topic)
                //回答
                holder.setText(R.id.tv_reply, bean.reply)
            }
        })

    }
}
