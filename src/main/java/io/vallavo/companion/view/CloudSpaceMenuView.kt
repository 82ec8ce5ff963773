/*
 * Compound row showing a space icon, name, description and a selected mark, built by inflating a
 * layout into itself. Its XML attributes supply resource ids that go through the Int setters. A
 * zero id or empty text hides the matching text view instead of showing a blank line.
 */
package io.vallavo.companion.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.companion.ResourceIds

import io.vallavo.companion.R

class CloudSpaceMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val spaceIconView: ImageView
    private val spaceNameView: TextView
    private val spaceDescriptionView: TextView
    private val spaceSelectedView: ImageView

    init {
        // Inflating with attachToRoot true adds the layout as children of this ConstraintLayout,
        // so the child views are looked up from it.
        val view = LayoutInflater.from(context).inflate(R.layout.item_cloud_space, this, true)
        spaceIconView = view.findViewById(R.id.iv_space_icon)!!
        spaceNameView = view.findViewById(R.id.tv_space_name)!!
        spaceDescriptionView = view.findViewById(R.id.tv_space_description)!!
        spaceSelectedView = view.findViewById(R.id.iv_space_selected)!!

        // A missing attribute yields 0. The typed array must be recycled after use.
        context.obtainStyledAttributes(attrs, ResourceIds.cloudSpaceMenuViewAttrs, 0, 0).apply {
            // getResourceId returns an Int, so these calls pick the resource-id overloads, which
            // turn 0 into null.
            setSpaceIcon(getResourceId(R.styleable.CloudSpaceMenuView_spaceIcon, 0))
            setSpaceName(getResourceId(R.styleable.CloudSpaceMenuView_spaceName, 0))
            setSpaceDescription(getResourceId(R.styleable.CloudSpaceMenuView_spaceDescription, 0))

        }.recycle()
    }

    fun setSpaceDescription(description: String?) {
        // GONE rather than INVISIBLE, so the row collapses the space the description would take.
        if (description.isNullOrEmpty()) {
            spaceDescriptionView.visibility = View.GONE
        } else {
            spaceDescriptionView.setText(description)
            spaceDescriptionView.visibility = View.VISIBLE
        }
    }

    fun setSpaceIcon(icon: Bitmap?) {
        spaceIconView.setImageBitmap(icon)
    }

    fun setSpaceName(name: String?) {
        if (name.isNullOrEmpty()) {
            spaceNameView.visibility = View.GONE
        } else {
            spaceNameView.setText(name)
            spaceNameView.visibility = View.VISIBLE
        }
    }

    fun setSpaceSelected(selected: Boolean) {
        if (selected) {
            spaceSelectedView.visibility = View.VISIBLE
        } else {
            spaceSelectedView.visibility = View.GONE
        }
    }

    fun setSpaceIcon(resId: Int) {
        spaceIconView.setImageResource(resId)
    }

    fun setSpaceDescription(resId: Int) {
        // An id of 0 means the attribute was not set, so it maps to null and the description is
        // hidden instead of calling getString with that id.
        setSpaceDescription(if (resId == 0) null else context.getString(resId))
    }

    fun setSpaceName(resId: Int) {
        setSpaceName(if (resId == 0) null else context.getString(resId))
    }

}
