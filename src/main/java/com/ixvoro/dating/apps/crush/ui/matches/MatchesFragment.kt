/*
 * Shows one list that merges the signed-in user's chat sessions with their matched contacts, and
 * shows a status view when both are empty or a request fails. On start, on pull-to-refresh and on
 * each RefreshChatListEvent, it sends two RestClient.matchedList requests. The one with the flag
 * set to true writes its "list" into Realm through ChatHelper. The one with the flag set to false
 * passes its parsed contacts to the adapter. Two flags record which requests have succeeded, so
 * the empty message is shown only once both have finished and the adapter has nothing in it. The
 * bus registration made in init is removed in onDestroyView.
 */
package com.ixvoro.dating.apps.crush.ui.matches

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.base.KRecyclerFragment
import com.ixvoro.dating.apps.crush.events.RefreshChatListEvent
import com.ixvoro.dating.apps.crush.manager.ChatRealmManager
import com.ixvoro.dating.apps.crush.only.ui.matches.adapter.ChatSessionAdapter
import com.ixvoro.dating.apps.crush.realm.model.ChatSessionModel
import com.ixvoro.dating.apps.crush.ui.chat.ChatFragment
import com.ixvoro.dating.apps.crush.ui.chat.ChatHelper
import com.ixvoro.dating.apps.crush.ui.main.MainFragment
import com.ixvoro.dating.apps.crush.ui.matches.model.ContactBean
import com.ixvoro.dating.apps.crush.ui.view.EmptyView
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.event.BusManager
import com.quavimex.common.event.Subscribe
import com.quavimex.common.ext.getTimestamp
import com.quavimex.common.ext.setImageUriAndDefImage
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import com.quavimex.common.ui.recycler.onRecyclerEventListener
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import java.util.Calendar
import java.util.Date

class MatchesFragment : KRecyclerFragment(), onRecyclerEventListener {

    companion object {
        fun newInstance(): MatchesFragment {
            val fragment = MatchesFragment()
            return fragment
        }
    }

    /**
     * Each flag is set on its request's first success and is never cleared. After both lists have
     * loaded once, any later success with an empty adapter shows the empty message at once.
     */
    private var isDoneMatch = false
    private var isDoneChat = false

    private val mStatusView: EmptyView by lazy { EmptyView(mActivity) }
    /**
     * Built on first use from ChatRealmManager's chat list. Whenever the adapter reports a data
     * change and finds itself empty, it switches to the no-message state.
     */
    internal val mAdapter: ChatSessionAdapter by lazy {
        val adapter = object : ChatSessionAdapter(mActivity, ChatRealmManager.getInstance().getChatList()) {

            override fun dataChange() {
                if (mAdapter.isNullOrEmpty()) {
                    setEmpty()
                }
            }

            // Binds one chat row. The avatar falls back to a grey color, and the unread dot is
            // visible only when unread is above zero.
            override fun convertChatList(holder: ViewHolder, model: ChatSessionModel, position: Int) {
                val iv_avatar = holder.getView<SimpleDraweeView>(R.id.sdv_avatar)
                iv_avatar.setImageUriAndDefImage(model.photo, R.color.color_eeeeee, 80)
                holder.setVisible(R.id.view_dot, model.unread > 0)
                holder.setText(R.id.tv_cell_title, model.username)
                holder.setText(R.id.tv_cell_value, model.lastmessage)
                val show = calShowTime(model.lastmessage_ts)
                holder.setText(R.id.tv_cell_time, show)
            }
        }
        // A tap opens ChatFragment for that contact. A null photo is passed as an empty string.
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                val contact = adapter.getItem(position)!!
                val usr_id = contact.usr_id
                val username = contact.username
                val birthday = contact.birthday
                val avatar = contact.photo ?: ""
                val matchTime = contact.match_date
                mActivity.start(ChatFragment.newInstance(usr_id, username, birthday, avatar, matchTime))
            }
        })
        adapter
    }

    /**
     * Pull-to-refresh reloads both lists. Each request's onComplete stops the spinner, so it stops
     * after whichever request finishes first.
     */
    override fun onRefresh() {
        getChatList()
        getMatchesList()
    }

    //计算显示时间
    internal fun calShowTime(curtime : Long) : String {
        var show = ""
        // curtime is in seconds, and a value of zero or less gives an empty label.
        if (curtime <= 0)   return show

        // Converts seconds to the milliseconds that Date expects.
        val showDate = Date(curtime * 1000)
        val cal = Calendar.getInstance()
        cal.time = showDate
        val showY = cal.get(Calendar.YEAR)
        val showM = cal.get(Calendar.MONTH)
        val showD = cal.get(Calendar.DAY_OF_MONTH)
        cal.time = Date()
        val nowY = cal.get(Calendar.YEAR)
        val nowM = cal.get(Calendar.MONTH)
        val nowD = cal.get(Calendar.DAY_OF_MONTH)

        // The result is compared against the current day in the default calendar. A timestamp from
        // earlier today shows only "HH:mm", one from another day of this year adds "MMM d", and an
        // older one adds the year as well.
        if (showY == nowY && showM == nowM && showD == nowD) {
            show = showDate.getTimestamp("HH:mm")
        } else if (showY == nowY) {
            show = showDate.getTimestamp("MMM d HH:mm")
        } else {
            show = showDate.getTimestamp("MMM d, yyyy HH:mm")
        }
        return show
    }

    override fun onLoadMore() {
    }

    /**
     * The adapter must be attached together with the status view before showLoadding, so the
     * loading state appears in place of the empty list while both requests run.
     */
    override fun init(savedInstanceState: Bundle?) {
        BusManager.getBus().register(this)
        recyclerHelper.setAdapter(mAdapter, false, mStatusView)
        mStatusView.showLoadding()
        //获取消息列表
        getChatList()
        //获取匹配列表
        getMatchesList()
    }

    /**
     * Another part of the app can post this event to force both lists to reload.
     */
    @Subscribe
    fun onRefreshChatList(event: RefreshChatListEvent) {
        getChatList()
        getMatchesList()
    }

    /**
     * Each time the fragment becomes visible, the adapter is asked to reconcile its matched list
     * with its chat list.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        mAdapter.checkMatchedListAndChatList()
    }

    private fun getMatchesList() {
        val subscription = RestClient.getInstance().matchedList("0", "1000", false, object : KCallback<JSONObject>() {
            override fun onComplete() {
                super.onComplete()
                mRefreshLayout?.isRefreshing = false
            }

            override fun onSuccess(data: ApiResult<JSONObject>?) {
                // Parses the response's "list" field into ContactBean objects and gives them to
                // the adapter as the matched list.
                val match_list = JSON.parseArray(data!!.data.getString("list"), ContactBean::class.java)
                mAdapter.setMatchedList(match_list)
                isDoneMatch = true
                // The empty message is shown only if the chat request has already succeeded.
                // Otherwise the chat request's own success handler makes this check.
                if (isDoneChat && mAdapter.isNullOrEmpty()) {
                    //两个列表均为空
                    setEmpty()
                }
            }

            // A failure of either request replaces the status view with a network error. Its retry
            // button shows loading again and reruns both requests.
            override fun onFail(code: Int, message: String?) {
                setNetEmpty()
            }
        })
        addAutoCancelStacks(subscription)
    }

    private fun getChatList() {
        val subscription = RestClient.getInstance().matchedList("0", "1000", true, object : KCallback<JSONObject>() {
            override fun onComplete() {
                super.onComplete()
                mRefreshLayout?.isRefreshing = false
            }

            override fun onSuccess(data: ApiResult<JSONObject>?) {
                isDoneChat = true
                // The sessions are stored in Realm under the current user's id instead of being
                // handed to the adapter directly.
                ChatHelper.updateChatSessionList(getRealmInstance(), userDataManager.userData.usr_id, data!!.data.getString("list"))
                if (isDoneMatch && mAdapter.isNullOrEmpty()) {
                    //两个列表均为空
                    setEmpty()
                }
            }

            override fun onFail(code: Int, message: String?) {
                setNetEmpty()
            }
        })
        addAutoCancelStacks(subscription)
    }

    private fun setNetEmpty() {
        mStatusView.setEmptyMessage(R.string.network_error,R.string.try_again){
            mStatusView.showLoadding()
            onRefresh()
        }
    }

    /**
     * The no-message view offers a button that selects tab 1 of the parent. This happens only when
     * the parent is a MainFragment; otherwise the safe cast yields null and nothing happens.
     */
    internal fun setEmpty() {
        mStatusView.setEmptyMessage(R.string.no_message_description,R.string.browse_matches){
            //跳转到匹配tab
            parentFragment.let {
                val frag = it as? MainFragment
                frag?.selectTab(1)
            }
        }
    }

    /**
     * Unregisters here, matching the registration in init, so events posted after the view is
     * destroyed do not start new requests.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        BusManager.getBus().unregister(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.matches_fragment
    }
}
