/*
 * Shows a course's name, price and description from the fragment arguments, then fills a list
 * below them with the first page of comments from ApiComment. The list reference lives only
 * between onCreateView and onDestroyView. The reply handler checks it again, so a reply arriving
 * after the view is gone is dropped.
 */
package com.ixdalio.rx.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.common.Comment
import com.ixdalio.rx.network.course.CourseInfoModel.CourseModel
import com.ixdalio.rx.utils.ToastUtils

/** The intro tab: the course's name, price and description, then its comments. */
class TaoCourseDescFragment : Fragment() {

    /**
     * Read from the arguments on first use, so the fragment must carry the course that newInstance
     * puts there.
     */
    private val course by lazy { requireArguments().getSerializable(ARG_COURSE) as CourseModel }
    private var commentList: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tao_course_desc, container, false)
        view.findViewById<TextView>(R.id.desc_name)?.text = course.name
        // A null price shows only the ¥ sign.
        view.findViewById<TextView>(R.id.desc_price)?.text = "¥${course.price ?: ""}"
        view.findViewById<TextView>(R.id.desc_text)?.text = course.description
        commentList = view.findViewById(R.id.comment_list)
        refreshComments()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so a late comment reply finds no layout to fill.
        commentList = null
    }

    /** Reloads the first page of comments; without a view there is nothing to fill (onCreateView loads them). */
    fun refreshComments() {
        if (commentList == null) return
        // Page 1 of the comments of type course for this course's id.
        ApiComment.list(course.id, "course", 1, object : Network.OnResponseListListener<Comment> {
            override fun onSuccess(list: List<Comment>?) {
                // The view may have been destroyed while the request was running.
                val layout = commentList ?: return
                // A null list counts as empty, giving a heading with 0 and no rows.
                val comments = list.orEmpty()
                // Cleared first so a refresh replaces the rows instead of appending to them.
                layout.removeAllViews()
                addRow(layout, "评论（${comments.size}）").setTypeface(null, Typeface.BOLD)
                comments.forEach { addRow(layout, "${it.nickName}  ${it.createTime}\n${it.content}") }
            }

            // Failures and errors both show the message; toast does nothing once the fragment is
            // detached.
            override fun onFailure(status: Int, message: String) = toast(message)

            override fun onError(message: String) = toast(message)
        })
    }

    private fun addRow(layout: LinearLayout, text: String) = TextView(layout.context).also {
        it.text = text
        it.setPadding(0, 16, 0, 16)
        layout.addView(it)
    }

    private fun toast(message: String) {
        context?.let { ToastUtils.showToast(it, message) }
    }

    companion object {
        private const val ARG_COURSE = "course"

        @JvmStatic
        fun newInstance(course: CourseModel) = TaoCourseDescFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_COURSE, course) }
        }
    }
}
