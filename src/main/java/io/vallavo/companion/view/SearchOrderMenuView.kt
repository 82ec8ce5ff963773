/*
 * One row of a sort-order menu: a label taken from the orderName XML attribute and a check icon
 * that the caller toggles with showSelected and hideSelected to mark the chosen order.
 */
package io.vallavo.companion.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.companion.ResourceIds
import io.vallavo.companion.R

class SearchOrderMenuView(context: Context, attrs: AttributeSet?)
    : ConstraintLayout(context, attrs) {

    private var orderNameView: TextView
    private var selectedIcon: ImageView

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_sort_order, this, true)
        orderNameView = view.findViewById(R.id.tv_order_name)!!
        selectedIcon = view.findViewById(R.id.iv_order_selected)!!

        // Values are read with R.styleable indexes, so this array must list the attributes in the
        // same order as the SearchOrderMenuView styleable.
        val typedArray =
            context.obtainStyledAttributes(
                attrs,
                ResourceIds.searchOrderMenuViewAttrs,
                0,
                0)
        // orderName holds the label string resource. Without it the whole row is hidden.
        setOrderName(typedArray.getResourceId(R.styleable.SearchOrderMenuView_orderName, 0))
        // Recycled right after the single read; the TypedArray must not be used after this.
        typedArray.recycle()
    }

    private fun setOrderName(rid: Int) {
        if (rid == 0) {
            this.visibility = View.GONE
            return
        }
        orderNameView.text = context.getString(rid)
    }

    fun showSelected() {
        selectedIcon.visibility = View.VISIBLE
    }

    fun hideSelected() {
        selectedIcon.visibility = View.GONE
    }

}
