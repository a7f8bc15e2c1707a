/*
 * Builds the catalog from a CourseModel: a bold heading per chapter, then an inflated row per
 * section with its name, study status and a free-preview badge. Rows are kept in a map keyed
 * "chapterId/sectionId". updateCurrentItem highlights the playing row through that map, and
 * updateCourse rebuilds everything from new data. Section taps go to the host activity.
 */
package com.ixdalio.rx.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.qx.R
import com.ixdalio.rx.network.course.CourseInfoModel.ChapterModel
import com.ixdalio.rx.network.course.CourseInfoModel.CourseModel
import com.ixdalio.rx.network.course.CourseInfoModel.SectionModel

/** The catalog tab: chapters and their sections; a tap on a section goes to the host activity. */
class TaoCourseChapterFragment : Fragment() {

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(chapter: ChapterModel, section: SectionModel)
    }

    private var course: CourseModel? = null
    private var listener: OnListFragmentInteractionListener? = null
    /**
     * Rebuilt on every render; its keys have the same form as current.
     */
    private val rows = mutableMapOf<String, View>()
    /**
     * Stored even before rows exist, so the next render marks it. Null ids appear as the text null
     * on both sides of the comparison.
     */
    private var current = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves listener null, and section taps do
        // nothing.
        listener = context as? OnListFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tao_course_list, container, false)
        // A course given to updateCourse takes precedence over the argument, so a recreated view
        // shows the latest data.
        render(view, course ?: requireArguments().getSerializable(ARG_COURSE) as CourseModel)
        return view
    }

    /** Shows a refreshed course, e.g. the study statuses after a section is finished. */
    fun updateCourse(course: CourseModel) {
        this.course = course
        view?.let { render(it, course) }
    }

    private fun render(view: View, course: CourseModel) {
        val inflater = LayoutInflater.from(view.context)
        val list = view.findViewById<LinearLayout>(R.id.course_list)!!
        // Cleared first so repeated renders neither duplicate rows nor keep stale keys.
        list.removeAllViews()
        rows.clear()
        course.chapters?.forEach { chapter ->
            list.addView(TextView(inflater.context).apply {
                text = chapter.name
                setTypeface(null, Typeface.BOLD)
                setPadding(24, 32, 24, 8)
            })
            chapter.sections?.forEach { section ->
                val row = inflater.inflate(R.layout.item_course_section, list, false)
                row.findViewById<TextView>(R.id.section_name)?.text = section.name
                row.findViewById<TextView>(R.id.section_status)?.text = section.studyStatus
                row.findViewById<TextView>(R.id.section_free)?.apply {
                    text = "试看"
                    visibility = if (section.isFreePlay) View.VISIBLE else View.GONE
                }
                row.setOnClickListener { listener?.onListFragmentInteraction(chapter, section) }
                // For example, chapter c1 and section s3 give the key c1/s3.
                rows["${chapter.id}/${section.id}"] = row
                list.addView(row)
            }
        }
        // The rows are new, so the highlight is applied again.
        mark()
    }

    /** Marks the section now playing; kept until the rows exist. */
    fun updateCurrentItem(chapterId: String?, sectionId: String?) {
        current = "$chapterId/$sectionId"
        mark()
    }

    /**
     * Every row is repainted, which clears the previous highlight; only the row whose key equals
     * current turns light blue.
     */
    private fun mark() = rows.forEach { (key, row) ->
        row.setBackgroundColor(if (key == current) 0xFFE3F2FD.toInt() else Color.TRANSPARENT)
    }

    companion object {
        private const val ARG_COURSE = "course"

        @JvmStatic
        fun newInstance(course: CourseModel) = TaoCourseChapterFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_COURSE, course) }
        }
    }
}
