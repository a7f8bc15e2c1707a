/*
 * A Robolectric test used as a launcher. It points the app at the shared test backend, builds the
 * chosen activity through setup and runs the main looper for a wait time. It then prints the
 * visible texts of the view tree and writes a PNG of the decor view. System properties choose the
 * activity, extras, wait time and screenshot folder.
 */
package com.ixdalio.rx

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: starts the backend stand-in, launches -Dactivity (RegisterActivity by default)
 * with -Dextras=key=value,..., prints the texts on screen and saves target/<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        Backend.use()
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "RegisterActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(if ('.' in name) name else "com.ixdalio.rx.activity.$name") as Class<Activity>
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        // Every extra is put as a string. Entries without "=" are skipped, and a value may contain
        // "=" because only the first one splits the pair.
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("wait")?.toLong() ?: 3000)
        // Runs the main looper until the wait (3000 ms by default) has passed; the extra second of
        // timeout keeps waitUntil from failing first.
        waitUntil(end - System.currentTimeMillis() + 1000) { System.currentTimeMillis() > end }
        val root = activity.window.decorView
        println("== ${type.simpleName} ==")
        printTexts(root)
        // Width and height are clamped to at least 1 because createBitmap rejects zero sizes.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot.dir", "target"), "${type.simpleName}.png")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.let { "($it)" } ?: "" }
            if (text.isNotBlank()) println("${view.javaClass.simpleName}${if (id.isEmpty()) "" else " #$id"}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
