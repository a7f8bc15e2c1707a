/*
 * Keeps playback progress for course sections in one SQLite table. save writes a row keyed by four
 * ids, so saving the same ids again replaces it. Both lookups go through find, which returns the
 * newest matching row or null. Instances come only from getHelper, which caches one helper per
 * application context.
 */
package com.ixdalio.rx.helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixdalio.rx.entity.CourseRecord

/** Local play records: one row per course, chapter, section and package. */
class RxDbHelp private constructor(private val app: Context) : SQLiteOpenHelper(app, "rx_record.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // When all four ids clash with an existing row, REPLACE deletes the old row and inserts a
        // new one with a fresh rowid. find uses that rowid to break create_time ties.
        db.execSQL("CREATE TABLE $TABLE (courseId TEXT, courseName TEXT, courseLogo TEXT, packageId TEXT, chapterId TEXT, " +
                "sectionId TEXT, courseLength TEXT, playPosition REAL, playProgress TEXT, create_time TEXT, " +
                "UNIQUE (courseId, chapterId, sectionId, packageId) ON CONFLICT REPLACE)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Runs only once the version given to the superclass rises above 1, and every stored
        // record is lost.
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    /** Replaces the record with the same course, chapter, section and package ids. */
    fun save(record: CourseRecord) {
        val values = ContentValues().apply {
            // Null ids are stored as empty text because SQLite treats NULLs as distinct in a
            // UNIQUE key, so a null id would never replace an earlier row.
            put("courseId", record.courseId ?: "")
            put("courseName", record.courseName)
            put("courseLogo", record.courseLogo)
            put("packageId", record.packageId ?: "")
            put("chapterId", record.chapterId ?: "")
            put("sectionId", record.sectionId ?: "")
            put("courseLength", record.courseLength)
            put("playPosition", record.playPosition)
            put("playProgress", record.playProgress)
            put("create_time", record.create_time)
        }
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The newest record of the course in the package. */
    fun getRecordById(courseId: String, packageId: String): CourseRecord? =
            find("courseId = ? AND packageId = ?", courseId, packageId)

    /**
     * Matches one exact row, since save keeps at most one row per set of four ids.
     */
    fun getCourseRecordByCourseIdChapterIdSectionId(courseId: String, chapterId: String, sectionId: String, packageId: String): CourseRecord? =
            find("courseId = ? AND chapterId = ? AND sectionId = ? AND packageId = ?", courseId, chapterId, sectionId, packageId)

    private fun find(where: String, vararg args: String): CourseRecord? =
            readableDatabase.query(TABLE, null, where, args, null, null, "create_time DESC, rowid DESC", "1").use { c ->
                fun text(column: String): String? = c.getString(c.getColumnIndexOrThrow(column))
                if (!c.moveToFirst()) null else CourseRecord().apply {
                    courseId = text("courseId")
                    courseName = text("courseName")
                    courseLogo = text("courseLogo")
                    packageId = text("packageId")
                    chapterId = text("chapterId")
                    sectionId = text("sectionId")
                    courseLength = text("courseLength")
                    playPosition = c.getFloat(c.getColumnIndexOrThrow("playPosition"))
                    playProgress = text("playProgress")
                    create_time = text("create_time")
                }
            }

    companion object {
        private const val TABLE = "course_record"
        private var helper: RxDbHelp? = null

        /** One helper per application object (a new one, as in each Robolectric test, gets its own). */
        @JvmStatic
        @Synchronized
        fun getHelper(context: Context): RxDbHelp {
            val app = context.applicationContext
            // A different application object closes the cached helper before replacing it, so
            // older references to it must not be reused.
            return helper?.takeIf { it.app === app } ?: RxDbHelp(app).also {
                helper?.close()
                helper = it
            }
        }
    }
}
