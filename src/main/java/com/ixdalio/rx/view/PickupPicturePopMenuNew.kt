/*
 * Shows a bottom-anchored dialog with take-picture, select and cancel buttons; each button hands
 * its clicked View to the listener set by setOnPopClickListener and then dismisses the dialog. The
 * caller tells the buttons apart by view id. disableTakePicture must be called before the view is
 * created to hide the camera button and its divider.
 */
package com.ixdalio.rx.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ixdalio.qx.R

class PickupPicturePopMenuNew() : DialogFragment() {

    private var onPopClickListener: ((view: View) -> Unit)? = null
    /**
     * Returns this so the call can be chained after newInstance and before show.
     */
    fun setOnPopClickListener(clickListener: (view: View) -> Unit): PickupPicturePopMenuNew {
        this.onPopClickListener = clickListener
        return this
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE,android.R.style.Theme_Material_Light_Dialog)
    }

    companion object {
        const val PICK_IMAGE_REQUEST_CODE = 1000
        const val READ_EXTERNAL_STORAGE_REQUEST_CODE = 1001

        @JvmStatic
        fun newInstance(): PickupPicturePopMenuNew {
            return PickupPicturePopMenuNew()
        }
    }

    private var disableTakePicture = false

    fun disableTakePicture(): PickupPicturePopMenuNew {
        disableTakePicture = true
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pickup_picture_popup_window, container,false)

        view.findViewById<AppCompatButton>(R.id.ppTakePictureButton)
            .setOnClickListener {
                // The listener may be null, in which case the click only dismisses the dialog.
                onPopClickListener?.invoke(it)
                dialog?.dismiss()
            }

        view.findViewById<AppCompatButton>(R.id.ppSelectButton)
            .setOnClickListener {
                onPopClickListener?.invoke(it)
                dialog?.dismiss()
            }

        view.findViewById<AppCompatButton>(R.id.ppCancelButton)
            .setOnClickListener {
                onPopClickListener?.invoke(it)
                dialog?.dismiss()
            }
        if (disableTakePicture) {
            view.findViewById<AppCompatButton>(R.id.ppTakePictureButton).visibility = View.GONE
            view.findViewById<View>(R.id.ppTakePictureButtonLine).visibility = View.GONE
        }
        // Places the dialog window at the bottom of the screen and removes the window's default
        // background behind the layout.
        dialog?.window?.attributes?.gravity = Gravity.BOTTOM
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return view
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction: FragmentTransaction = manager.beginTransaction()
            // Removes this fragment first, allowing state loss, before super.show; any exception
            // from either step is printed and swallowed, so show fails silently.
            transaction.remove(this).commitAllowingStateLoss()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
