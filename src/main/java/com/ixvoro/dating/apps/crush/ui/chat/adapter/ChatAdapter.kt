/*
 * Binds an ordered Realm collection of messages to the chat list through two item delegates, one
 * for outgoing rows and one for incoming rows. Both delegates ask the adapter for their time
 * header via getTime. A message gets a header only when it is the first row or when more than 300
 * seconds have passed since the message before it. calShowTime formats that header with a shorter
 * pattern the closer the message is to today.
 */
package com.ixvoro.dating.apps.crush.ui.chat.adapter

import android.content.Context
import com.ixvoro.dating.apps.crush.realm.RealmRecyclerViewAdapter
import com.ixvoro.dating.apps.crush.realm.model.MessageBean
import com.quavimex.common.ext.getTimestamp
import io.realm.OrderedRealmCollection
import java.util.Calendar
import java.util.Date

class ChatAdapter(context: Context, data: OrderedRealmCollection<MessageBean>)
    : RealmRecyclerViewAdapter<MessageBean>(context, data, true){

    init {
        // Each delegate claims rows through isForViewType on isComMeg, and both route their header
        // through getTime, so time grouping works the same for sent and received messages.
        addItemViewDelegate(object : MsgSendItemDelagate() {
            override fun getTimeString(position: Int): String? {
                return getTime(position)
            }
        })

        addItemViewDelegate(object : MsgComingItemDelagate() {
            override fun getTimeString(position: Int): String? {
                return getTime(position)
            }
        })
    }

    // Returns the time label to show above a message, or null if it follows the previous one within 5 minutes
    fun getTime(position: Int): String? {
        // An empty collection yields no header before getItem is reached.
        if (data!!.size == 0) {
            return null
        }

        val chatMessage = getItem(position)!!
        val curTime = chatMessage.ts.toLong()
        val showTime: String?
        if (position == 0) {
            showTime = calShowTime(curTime)
        } else {
            val lasChatMessage = getItem(position - 1)!!
            // The check is strictly greater-than, so a previous ts of 1000 and a current ts of
            // 1301 give a gap of 301 and show a header, while a current ts of 1300 gives 300 and
            // hides it.
            if (curTime - lasChatMessage.ts.toLong() > 300) {
                showTime = calShowTime(curTime)
            } else {
                showTime = null
            }
        }
        return showTime
    }

    private fun calShowTime(curtime: Long): String {
        // ts holds seconds, so it is scaled to the milliseconds that Date expects.
        val date = Date(curtime * 1000)
        val messageCal = Calendar.getInstance()
        messageCal.time = date
        val msgYear = messageCal.get(Calendar.YEAR)
        val msgMonth = messageCal.get(Calendar.MONTH)
        val msgDay = messageCal.get(Calendar.DAY_OF_MONTH)

        val currentCal = Calendar.getInstance()
        currentCal.time = Date()
        val nowYear = currentCal.get(Calendar.YEAR)
        val nowMonth = currentCal.get(Calendar.MONTH)
        val nowDay = currentCal.get(Calendar.DAY_OF_MONTH)
        // Example: a message from today shows only hour and minute, one from earlier this year
        // adds month and day, and one from another year adds the year as well; fields come from
        // the default Calendar instance.
        if (msgYear == nowYear && msgMonth == nowMonth && msgDay == nowDay) {
            return getTimestamp(date, "HH:mm")
        } else if (msgYear == nowYear)
            return getTimestamp(date, "MMM d HH:mm")
        return getTimestamp(date, "MMM d, yyyy HH:mm")
    }
}
