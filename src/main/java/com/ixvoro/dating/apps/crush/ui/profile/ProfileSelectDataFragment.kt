/*
 * Shows a single-choice list of key/value entries that ReadDataUtil loads for a type name, either
 * gender or the gender to show, and returns the picked entry to the caller. onCreate reads the
 * type, loads the list and preselects the entry whose key equals the passed VALUE. The adapter is
 * built lazily from that list and marks the selected row. A tap on a different row sends KEY and
 * VALUE back as a RESULT_OK fragment result and finishes.
 */
package com.ixvoro.dating.apps.crush.ui.profile

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.app.ReadDataUtil
import com.ixvoro.dating.apps.crush.base.KFragment
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import kotlinx.android.synthetic.main.recyclerview_profile_fragment.*

class ProfileSelectDataFragment : KFragment() {

    override fun getLayoutId(): Int = R.layout.recyclerview_profile_fragment

    private var mType: String? = null
    private lateinit var datas: List<MutableMap.MutableEntry<String, Any>>
    // Compared by equality in convert and onItemClick, so only the matching entry shows the check
    // mark.
    var selectEntry: MutableMap.MutableEntry<String, Any>? = null

    // Created lazily, since it needs the data list loaded in onCreate
    private val adapter by lazy {
        val adapter = object : CommonAdapter<MutableMap.MutableEntry<String, Any>>(mActivity
                , R.layout.recycler_item_profile_select_data, datas) {

            override fun convert(holder: ViewHolder, data: MutableMap.MutableEntry<String, Any>, position: Int) {
                // The divider is hidden on the first row only.
                holder.setVisible(R.id.cell_line, position != 0)
                holder.setText(R.id.tv_cell_title, data.value.toString())
                holder.setVisible(R.id.iv_select, selectEntry == data)
            }
        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                val entry = adapter.getItem(position)
                // Tapping the row that is already selected does nothing, so no result is sent and
                // the screen stays open.
                if (selectEntry != entry) {
                    selectEntry = entry
                    adapter.notifyDataSetChanged()

                    val data = Bundle()
                    data.putString("KEY", entry.key)
                    data.putString("VALUE", entry.value.toString())
                    setFragmentResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
        })
        adapter
    }

    companion object {

        private const val SELECT_TYPE = "TYPE"

        const val SELECT_GENDER = "Gender.json"
        const val SELECT_SHOWME = "MatchGender.json"

        fun newInstance(type: String, value: String): ProfileSelectDataFragment {
            val fragment = ProfileSelectDataFragment()
            val args = Bundle()
            args.putString(SELECT_TYPE, type)
            // Stored under VALUE and later matched against entry keys in onCreate, so callers pass
            // a key here.
            args.putString("VALUE", value)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing type becomes an empty string, which makes the non-null assertion on the
            // next line hold.
            mType = arguments!!.getString(SELECT_TYPE) ?: ""
            datas = ReadDataUtil.getInstance().getDataList(mActivity, mType!!)

            val value = arguments!!.getString("VALUE", "")
            if (!value.isNullOrEmpty()) {
                selectEntry = datas.find { it.key == value }
            }
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        // Any type other than SELECT_GENDER, including SELECT_SHOWME, gets the show-me title.
        val title = if (mType == SELECT_GENDER) getString(R.string.gender) else getString(R.string.showme)
        setupTopbar(titleStr = title)

        recycler.layoutManager = LinearLayoutManager(mActivity)

        adapter.bindToRecyclerView(recycler)
    }
}
