/*
 * Settings section header: a title from the categoryName XML attribute or setCategoryName, plus a
 * loading spinner toggled by showProgress and hideProgress.
 */
package io.vallavo.companion.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import app.companion.ResourceIds
import io.vallavo.companion.R

class SettingCategoryView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private val nameView: AppCompatTextView
    private val progressBar: ContentLoadingProgressBar

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_pref_category, this, true)
        this.nameView = view.findViewById(R.id.pref_category_name)!!
        this.progressBar = view.findViewById(R.id.pref_category_progress)!!

        val typedArray =
                context.obtainStyledAttributes(
                        attrs,
                        ResourceIds.settingCategoryViewAttrs,
                        0,
                        0
                )
        setCategoryName(typedArray.getResourceId(R.styleable.SettingCategoryView_categoryName, 0))
        typedArray.recycle()
    }

    /**
     * Visibility is set directly so the change is immediate; ContentLoadingProgressBar's own show
     * and hide may act later, after their delay or minimum display time.
     */
    fun hideProgress() {
        progressBar.visibility = View.GONE
        progressBar.hide()
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
        progressBar.show()
    }

    /**
     * A zero id means no resource, so the current text, from the layout or an earlier call, is
     * kept; unlike SearchOrderMenuView, the header is not hidden.
     */
    fun setCategoryName(@StringRes rid: Int) {
        if (rid == 0) {
            return
        }
        nameView.text = context.getString(rid)
    }
}
