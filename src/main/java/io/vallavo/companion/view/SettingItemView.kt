/*
 * One settings row built from the view_pref_item layout: an optional icon, a title, an optional
 * description and an optional switch. XML attributes give the initial title, description and
 * switch presence, and the public setters change them later from code. Check changes on the switch
 * reach the caller only through setOnCheckedChangeListener.
 */
package io.vallavo.companion.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import app.companion.ResourceIds
import io.vallavo.companion.R

class SettingItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private val iconView: AppCompatImageView
    private val titleView: AppCompatTextView
    private val descriptionView: AppCompatTextView
    private val switchView: SwitchCompat

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_pref_item, this, true)
        this.iconView = view.findViewById(R.id.pref_item_icon)!!
        this.titleView = view.findViewById(R.id.pref_item_title)!!
        this.descriptionView = view.findViewById(R.id.pref_item_description)!!
        this.switchView = view.findViewById(R.id.pref_item_switch)!!

        val typedArray =
                context.obtainStyledAttributes(
                        attrs,
                    ResourceIds.settingItemViewAttrs,
                        0,
                        0
                )
        // A missing prefName yields 0, which setPrefName ignores, keeping the layout's title.
        setPrefName(typedArray.getResourceId(R.styleable.SettingItemView_prefName, 0))

        // The description is touched only when the attribute is set, so rows without it keep the
        // layout's own description visibility.
        if (typedArray.hasValue(R.styleable.SettingItemView_prefDescription)) {
            setPrefDescription(
                typedArray.getResourceId(R.styleable.SettingItemView_prefDescription, 0)
            )
        }

        // Both branches give false when itemHasSwitch is absent, so the switch is GONE unless the
        // attribute is true.
        setSwitchVisible(
                if (typedArray.hasValue(R.styleable.SettingItemView_itemHasSwitch)) {
                    typedArray.getBoolean(R.styleable.SettingItemView_itemHasSwitch, false)
                } else {
                    false
                }
        )

        typedArray.recycle()
    }

    private fun setSwitchVisible(isVisible: Boolean) {
        switchView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun clearIcon() {
        iconView.visibility = View.GONE
        // Dropping the bitmap releases the view's reference to it as well as hiding it.
        iconView.setImageBitmap(null)
    }

    fun setIcon(icon: Bitmap) {
        iconView.visibility = View.VISIBLE
        iconView.setImageBitmap(icon)
    }

    fun setOnCheckedChangeListener(listener: (button: CompoundButton, isChecked: Boolean) -> Unit) {
        // Replaces any earlier listener on the switch; the lambda is adapted to CompoundButton's
        // listener interface.
        switchView.setOnCheckedChangeListener { button, isChecked ->
            listener(button, isChecked)
        }
    }

    fun setPrefName(@StringRes rid: Int) {
        if (rid == 0) {
            return
        }
        titleView.text = context.getString(rid)
    }

    fun setPrefName(name: String) {
        titleView.text = name
    }

    fun setPrefDescription(@StringRes rid: Int) {
        if (rid == 0) {
            return
        }
        // Text and visibility are set together, so a hidden description appears once text is
        // given; nothing in this class hides it again.
        descriptionView.visibility = View.VISIBLE
        descriptionView.text = context.getString(rid)
    }

    fun setPrefDescription(description: String) {
        descriptionView.visibility = View.VISIBLE
        descriptionView.text = description
    }

    fun setSwitch(checked: Boolean) {
        // CompoundButton notifies its listener only when the state actually changes, so calling
        // this after setOnCheckedChangeListener with a new value fires the callback.
        switchView.isChecked = checked
    }
}
