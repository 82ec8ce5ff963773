/*
 * Bottom sheet offering three sort orders for cloud search results. onCreateView inflates the
 * menu, marks the entry that matches the stored order and sends clicks from all three entries to
 * onClick. onClick maps the tapped view to a CloudSearchOrder, remembers it and reports it to the
 * listener given through setOrderListener. The listener is read only at click time, so it can be
 * set before or after the view exists.
 */
package io.vallavo.companion.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.cloud.CloudSearchOrder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.vallavo.companion.R

class SortOrderDialog : BottomSheetDialogFragment(), View.OnClickListener {

    private lateinit var orderByLastUpdated: SearchOrderMenuView
    private lateinit var orderByName: SearchOrderMenuView
    private lateinit var orderByCreated: SearchOrderMenuView

    private var listener: OnOrderChangedListener? = null
    /**
     * Starts as LastUpdated and decides which entry is marked when the view is built.
     */
    private var orderBy: CloudSearchOrder = CloudSearchOrder.LastUpdated

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = layoutInflater.inflate(R.layout.dlg_sort_order, container, false)

        // Each lookup throws if the layout has no view with that id.
        orderByLastUpdated = view.findViewById(R.id.menu_order_last_updated)!!
        orderByName = view.findViewById(R.id.menu_order_name)!!
        orderByCreated = view.findViewById(R.id.menu_order_created)!!

        updateSelection(orderBy)

        orderByLastUpdated.setOnClickListener(this)
        orderByName.setOnClickListener(this)
        orderByCreated.setOnClickListener(this)

        return view
    }

    override fun onClick(v: View?) {
        // Matches by view identity, and any other view, null included, falls back to LastUpdated.
        val order: CloudSearchOrder = when (v) {
            orderByLastUpdated -> CloudSearchOrder.LastUpdated
            orderByName -> CloudSearchOrder.Name
            orderByCreated -> CloudSearchOrder.DateCreated
            else -> CloudSearchOrder.LastUpdated
        }

        this.orderBy = order
        listener?.onOrderSelected(order)
    }

    fun setOrderListener(listener: OnOrderChangedListener?) {
        this.listener = listener
    }

    /**
     * Exactly one entry is shown as selected. An order outside these three leaves every entry as
     * it was.
     */
    private fun updateSelection(order: CloudSearchOrder) {
        if (order == CloudSearchOrder.LastUpdated) {
            orderByLastUpdated.showSelected()
            orderByName.hideSelected()
            orderByCreated.hideSelected()
        } else if (order == CloudSearchOrder.Name) {
            orderByLastUpdated.hideSelected()
            orderByName.showSelected()
            orderByCreated.hideSelected()
        } else if (order == CloudSearchOrder.DateCreated) {
            orderByLastUpdated.hideSelected()
            orderByName.hideSelected()
            orderByCreated.showSelected()
        }
    }

    interface OnOrderChangedListener {
        fun onOrderSelected(order: CloudSearchOrder)
    }
}
