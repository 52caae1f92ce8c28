/*
 * Shows chat sessions from a live Realm collection, with two optional headers above them: a
 * horizontal strip of matched contacts and a title header for the message list. Each Realm change
 * runs four steps in order: sort, show or hide the title header, drop matches that already have a
 * chat session, then call the subclass hook dataChange. The flags isAddHeader and isAddTitle
 * record which headers are attached, so neither header is added twice. Subclasses bind each chat
 * row in convertChatList. The context must be a MainActivity, because both click handlers cast it
 * to one to open a ChatFragment.
 */
package com.ixvoro.dating.apps.crush.only.ui.matches.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.realm.RealmRecyclerViewAdapter
import com.ixvoro.dating.apps.crush.realm.model.ChatSessionModel
import com.ixvoro.dating.apps.crush.realm.onRealmDataChangeListener
import com.ixvoro.dating.apps.crush.ui.chat.ChatFragment
import com.ixvoro.dating.apps.crush.ui.matches.model.ContactBean
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.ext.setImageUriAndDefImage
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ItemViewDelegate
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollection
import io.realm.Sort

abstract class ChatSessionAdapter(context: Context, data: OrderedRealmCollection<ChatSessionModel>) : RealmRecyclerViewAdapter<ChatSessionModel>(context, data, true) {

    /*匹配列表的header，内含横向的匹配adapter*/
    private val mHeaderView by lazy {
        // Built on first use. Building it also creates mMatchesAdapter, since the horizontal list
        // inside it is wired to that adapter.
        View.inflate(mContext, R.layout.recycler_item_matches_header, null).apply {
            findViewById<RecyclerView>(R.id.recycler_matches).let {
                it.setHasFixedSize(true)
                it.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                it.adapter = mMatchesAdapter
            }
        }
    }

    /*本地消息的header*/
    private val mMessageView by lazy {
        View.inflate(mContext, R.layout.recycler_item_matches_message, null)
    }

    /*匹配的adapter*/
    private val mMatchesAdapter: CommonAdapter<ContactBean> by lazy {
        // Starts with an empty list and is filled only through setMatchedList.
        object : CommonAdapter<ContactBean>(mContext, R.layout.recycler_item_matches, mutableListOf()) {
            override fun convert(holder: ViewHolder, data: ContactBean, position: Int) {
                holder.getView<SimpleDraweeView>(R.id.sdv_avatar).setImageUriAndDefImage(data.photo?.photo
                        ?: "", R.color.color_eeeeee, 80)
                // The unread dot shows for any has_viewed value other than 1, so 0 shows the dot.
                holder.setVisible(R.id.view_dot, data.has_viewed != 1)
                holder.setText(R.id.tv_cell_title, data.username)
            }
        }.apply {
            setOnItemClickListener(object : SimpleOnItemClickListener() {
                override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                    val item = getItem(position)
                    (this@ChatSessionAdapter.mContext as MainActivity).start(ChatFragment.newInstance(item.usr_id, item.username, item.birthday, item.photo?.photo
                            ?: "", item.match_date))
                }
            })
        }
    }

    private var isAddHeader: Boolean = false//是否已添加匹配header

    private var isAddTitle: Boolean = false//是否已添加消息标题头

    init {
        // This order runs on every change, so the subclass hook sees the data after both header
        // checks and the match filtering have run.
        setOnRealmDataChangeListener(object : onRealmDataChangeListener {
            override fun onChange(o: Any?, set: OrderedCollectionChangeSet?) {
                sortChatSession() //排序
                checkChatSessionDatas()//检查是否有数据，移除或者加入标题
                checkMatchedListAndChatList()//查找消息列表有无对应用户，移除匹配列表用户
                dataChange()//由子类处理
            }
        })

        addItemViewDelegate(object : ItemViewDelegate<ChatSessionModel> {
            override fun isForViewType(item: ChatSessionModel, position: Int): Boolean {
                // Every chat row uses the same layout. The headers are handled apart from these
                // delegates.
                return true
            }

            override fun getItemViewLayoutId(): Int {
                return R.layout.recycler_item_match_chat
            }

            override fun convert(holder: ViewHolder, t: ChatSessionModel, position: Int) = convertChatList(holder, t, position)
        })

        setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                val item = getItem(position)
                (mContext as MainActivity).start(ChatFragment.newInstance(item!!.usr_id, item.username, item.birthday, item.photo, item.match_date))
            }

        })
        // Runs once at construction, so the title header matches the data the adapter starts with.
        checkChatSessionDatas()
    }


    fun setMatchedList(list: List<ContactBean>?) {
        mMatchesAdapter.updateData(list)
        // A null or empty list removes the header and sets the flag false. A non-empty list adds
        // the header at index 0 only if it is not yet attached, then sets the flag true.
        isAddHeader = when (list.isNullOrEmpty()) {
            true -> {//没有数据，移除表头
                removeHeaderView(mHeaderView)
                false
            }
            false -> {//有数据更新数据
                if (!isAddHeader) addHeaderView(mHeaderView, 0)
                notifyDataSetChanged()
                true
            }
        }
    }

    /**
     *  没消息，去掉标题
     */
    fun checkChatSessionDatas() {
        // Calls the parent check, which looks only at chat sessions; the override below also
        // counts matches.
        isAddTitle = when (super.isNullOrEmpty()) {
            true -> {
                removeHeaderView(mMessageView)
                false
            }
            false -> {
                if (!isAddTitle) {
                    addHeaderView(mMessageView)
                    notifyDataSetChanged()
                }
                true
            }
        }
    }

    /**
     * 消息与匹配同一用户时，去掉匹配的头像
     **/
    fun checkMatchedListAndChatList() {
        if (!mMatchesAdapter.isNullOrEmpty()) {
            mMatchesAdapter.datas.run {
                // Removes entries through the iterator, which is the allowed way to delete while
                // walking a mutable list. For example, matches [A, B] with a session for B leave
                // [A].
                val iterator = iterator()
                while (iterator.hasNext()) {
                    val matchBean = iterator.next()
                    // Scans the whole session collection for each match, so the cost grows with
                    // matches times sessions.
                    val item = this@ChatSessionAdapter.data?.find { it.usr_id == matchBean.usr_id }
                    if (item != null) iterator.remove()
                }
            }
            mMatchesAdapter.notifyDataSetChanged()
            // Once every match has a session, the now-empty strip header is removed and its flag
            // reset.
            if (mMatchesAdapter.isNullOrEmpty()) {
                removeHeaderView(mHeaderView)//移除匹配header
                isAddHeader = false
            }
        }
    }

    /**
     * 时间排序
     */
    private fun sortChatSession() {
        data?.sort("lastmessage_ts", Sort.DESCENDING)
        notifyDataSetChanged()
    }

    /**
     * The adapter counts as empty only when it has no chat sessions and no matches.
     */
    override fun isNullOrEmpty(): Boolean = super.isNullOrEmpty() && mMatchesAdapter.isNullOrEmpty()

    /**
     * Binds one chat session row. The subclass supplies it.
     */
    abstract fun convertChatList(holder: ViewHolder, t: ChatSessionModel, position: Int)
    /**
     * Called last after each Realm change, once sorting, header checks and match filtering are
     * done.
     */
    abstract fun dataChange()
}
