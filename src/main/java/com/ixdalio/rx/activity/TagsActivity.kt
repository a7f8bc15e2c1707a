/*
 * A registration step where the user picks profession and interest tags from two fixed lists shown
 * in grids. initData builds one TagsAdapter per list. On confirm, getTags joins both adapters'
 * selections into one string, and submitTags sends it for the login name in the "login_name"
 * extra. On success the returned user is stored through UserManager and the screen closes; on
 * failure or error the server message is shown and the screen stays open. Page start and end are
 * reported to both analytics tools in onResume and onPause.
 */
package com.ixdalio.rx.activity

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.TagsAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.CustomGridView
import com.umeng.analytics.MobclickAgent

class TagsActivity : BaseActivity() {

    /**
     * Both adapters are null until initData runs; getTags treats a null adapter as having no
     * selection.
     */
    private var professionsAdapter: TagsAdapter? = null
    private var interestsAdapter: TagsAdapter? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_tags
    }

    override fun initTitleBar() {

    }

    override fun initSubView() {

    }

    private fun getTags(): String {
        val professions = professionsAdapter?.select_tags ?: mutableListOf()
        val interests = interestsAdapter?.select_tags ?: mutableListOf()
        val builder = StringBuilder()
        // Professions come first and interests after, appended with nothing inserted between
        // entries.
        professions.forEach {
            builder.append(it)
        }
        interests.forEach {
            builder.append(it)
        }
        var result = builder.toString()
        // Drops the last character of the joined text: a 5-character result becomes its first 4
        // characters, while a 1-character or empty result is returned unchanged.
        if (result.length > 1) {
            result = result.substring(0, result.length - 1)
        }
        return result
    }

    public override fun initData() {
        commonTitleTv?.text = "注册"
        closeIb?.visibility = View.VISIBLE

        val professions = arrayListOf("教育", "医护", "执法", "律师", "维修", "军人", "金融", "新闻", "互联网", "交通", "水利", "电力", "其他")
        val interests = arrayListOf("投资", "保险", "育儿", "时政", "阅读", "英语", "社交", "旅游", "美食", "影视", "汽车", "体育", "摄影", "音乐", "购物")

        professionsAdapter = TagsAdapter(this, professions)
        interestsAdapter = TagsAdapter(this, interests)

        findViewById<CustomGridView>(R.id.professions).adapter = professionsAdapter
        findViewById<CustomGridView>(R.id.interests).adapter = interestsAdapter

        setupClick()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("注册标签页")
        RXAnalyties.onResume(this, "注册标签页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("注册标签页")
        RXAnalyties.onPuase(this, "注册标签页")
    }

    private fun setupClick() {
        findViewById<Button>(R.id.confirm).setOnClickListener {
            submitTags(getTags())
        }

        findViewById<ImageButton>(R.id.close_ib).setOnClickListener {
            finish()
        }
    }

    /**
     *   提交所选标签
     */
    private fun submitTags(tags: String) {
        // When offline, the only effect is a toast; no loading indicator is shown and no request
        // is made.
        if (NetUtil.isNetworkAvalibleService(context)) {
            showLoading()
            ApiUser.updateTags(intent.getStringExtra("login_name"), tags, object : Network.OnResponseModelListener<UserInfoModel> {
                override fun onSuccess(model: UserInfoModel?) {
                    hideLoading()
                    // A null model still closes the screen but leaves the stored user unchanged.
                    if (model != null) {
                        UserManager.setUser(context, model)
                    }
                    finish()
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    hideLoading()
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    hideLoading()
                    ToastUtils.showToast(context, message)
                }
            })
        } else {
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }

    companion object {

        private val TAG = "TagsActivity"

    }

}
