/*
 * Lists the courses inside a package. For each entry of the CourseModel's courses it inflates a
 * row with name, price and image. A tap on a row starts TaoCourseInfoActivity with that course's
 * id and the package id. The rows are built from the arguments each time the view is created.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.network.course.CourseInfoModel.CourseModel
import com.longsichao.app.rx.base.image.BaseImage

/** The courses of a package; a tap opens that course within the package. */
class TaoCoursePackageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val course = requireArguments().getSerializable(ARG_COURSE) as CourseModel
        // Passed unchanged into the intent of every row.
        val packageId = requireArguments().getString(ARG_PACKAGE_ID)
        val view = inflater.inflate(R.layout.fragment_tao_course_list, container, false)
        val list = view.findViewById<LinearLayout>(R.id.course_list)!!
        // A null courses list leaves the list empty.
        course.courses?.forEach { entity ->
            val row = inflater.inflate(R.layout.item_package_course, list, false)
            row.findViewById<TextView>(R.id.package_course_name)?.text = entity.name
            // A null price shows only the ¥ sign.
            row.findViewById<TextView>(R.id.package_course_price)?.text = "¥${entity.price ?: ""}"
            row.findViewById<ImageView>(R.id.package_course_image)?.let { BaseImage.showImage(it, entity.imageUrl, R.drawable.default_null) { } }
            row.setOnClickListener {
                startActivity(Intent(requireContext(), TaoCourseInfoActivity::class.java)
                        .putExtra("course_id", entity.id)
                        .putExtra("package_id", packageId))
            }
            list.addView(row)
        }
        return view
    }

    companion object {
        private const val ARG_COURSE = "course"
        private const val ARG_PACKAGE_ID = "package_id"

        @JvmStatic
        fun newInstance(course: CourseModel, courseId: String) = TaoCoursePackageFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_COURSE, course)
                putString(ARG_PACKAGE_ID, courseId)
            }
        }
    }
}
