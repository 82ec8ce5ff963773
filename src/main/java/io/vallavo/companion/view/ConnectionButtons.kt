/*
 * Shows a scan button and a more button. The more button drops a PopupWindow menu under the bar
 * whose rows are, in order, a type entry, a pie-url entry and recent peer addresses. Touches on
 * the menu container become a row index computed from their position rather than per-row clicks.
 * On ACTION_UP the row is highlighted, and after 100 ms in the lifecycle coroutine scope its
 * callback runs and the popup closes. onAttachLifecycle must have been called for that dispatch to
 * happen. Dismissing the popup restores the bar and clears the selection.
 */
package io.vallavo.companion.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.view.get
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.coroutineScope

import app.companion.connection.studio.Peer
import app.ui.ResourceHelper

import io.vallavo.companion.R

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionButtons(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs), View.OnClickListener, LifecycleObserver {

    private val rootView: View
    private val scanButton: View
    private val moreButton: View
    private val connectionMenuView: View
    private val typeButton: View
    private val menuContainer: LinearLayout
    private var connectionMenuWindow: PopupWindow? = null
    private var itemHeight = 0
    private var itemWidth = 0
    /**
     * Row under the last ACTION_DOWN, or null when the touch landed outside every row. It is used
     * on ACTION_UP and cleared on dismiss.
     */
    private var selectedIndex: Int? = null
    private var lifecycleScope: CoroutineScope? = null
    private var scanClickCallback: (() -> Unit)? = null
    private var typeClickCallback: (() -> Unit)? = null
    private var pieUrlClickCallback: (() -> Unit)? = null
    private var recentAddressClickCallback: ((Peer) -> Unit)? = null

    /**
     * Number of fixed rows ahead of the recent addresses, so a row index minus this gives a
     * position in recentAddresses.
     */
    private val recentAddressOffset = 2
    private val recentAddresses: MutableList<Peer> = mutableListOf()

    var listener: MenuListener? = null

    init {
        rootView = inflate(context, R.layout.view_connect_buttons, this)
        scanButton = findViewById(R.id.btn_scan)!!
        moreButton = findViewById(R.id.btn_more)!!
        // Inflated without a parent because it becomes the popup's content.
        connectionMenuView = inflate(context, R.layout.view_connection_menu, null)
        typeButton = connectionMenuView.findViewById(R.id.btn_type)!!
        menuContainer = connectionMenuView.findViewById(R.id.container_connection_menu)!!

        moreButton.setOnClickListener(this)
        menuContainer.setOnTouchListener { v, event -> handleMenuTouch(v, event) }
        scanButton.setOnClickListener { handleScanClick(it) }
    }

    private fun bindRecentAddressItem(view: View, info: Peer, isLast: Boolean) {
        view.background = ResourceHelper.getDrawable(resources,
            if (isLast) R.drawable.selector_connect_menu_bottom else R.drawable.selector_connect_menu
        )
        val mainPrompt = view.findViewById<TextView>(R.id.label_main)!!
        val subPrompt = view.findViewById<TextView>(R.id.label_sub)!!
        var address = info.address
        val ssid = info.ssid
        val computerName = info.computerName

        if (!ssid.isNullOrEmpty()) {
            address = "$ssid ($address)"
        }

        if (!computerName.isNullOrEmpty()) {
            mainPrompt.text = computerName
            subPrompt.text = address
        } else {
            mainPrompt.text = context.getString(R.string.label_unrecognized_device)
            subPrompt.text = address
        }
    }

    private fun handleMenuTouch(view: View, event: MotionEvent): Boolean {
        return handleTouchEvent(event)
    }

    private fun handleScanClick(view: View) {
        scanClickCallback?.invoke()
    }

    private fun handleMenuItemClick(index: Int) {
        // The popup is dismissed only when the matching callback is set; otherwise the tap does
        // nothing. Row 3, for example, maps to recentAddresses[1].
        if (index == 0) {
            typeClickCallback?.let {
                it.invoke()
                connectionMenuWindow?.dismiss()
            }
        } else if (index == 1) {
            pieUrlClickCallback?.let {
                it.invoke()
                connectionMenuWindow?.dismiss()
            }
        } else if (index - recentAddressOffset < recentAddresses.size) {
            val info = recentAddresses[index - recentAddressOffset]
            recentAddressClickCallback?.let {
                it.invoke(info)
                connectionMenuWindow?.dismiss()
            }
        }
    }

    private fun handleTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val index = getItemIndexAt(event.x.roundToInt(), event.y.roundToInt())
                if (index != selectedIndex) {
                    selectedIndex = index
                }
            }

            MotionEvent.ACTION_UP -> {
                // Without an attached lifecycle the scope is null and the release does nothing.
                // The short delay lets the highlighted row show before the menu closes.
                lifecycleScope?.launch (Dispatchers.Main) {
                    selectedIndex?.let {
                        setItemSelected(it, true)
                        delay(100)
                        handleMenuItemClick(it)
                    }
                }
            }
        }
        return true
    }

    private fun onMenuDismissed() {
        listener?.onMenuClosed()
        rootView.background = ResourceHelper.getDrawable(resources, R.drawable.bg_btn_primary)
        moreButton.animate().rotation(0f).setDuration(0)
        selectedIndex?.let {
            setItemSelected(it, false)
            selectedIndex = null
        }
        // Clearing the selected flag is posted, so it happens after the current event has been
        // handled rather than inside the dismiss callback.
        moreButton.post {
            resetMoreButtonState()
        }
    }

    private fun resetMoreButtonState() {
        moreButton.isSelected = false
    }

    private fun getItemIndexAt(x: Int, y: Int): Int? {
        // itemHeight stays 0 until the menu is first shown, and integer division by it would
        // throw.
        if (itemHeight == 0) {
            return null
        }

        if (x < 0 || x > itemWidth) {
            return null
        }

        // Rows are taken as equal in height, so the index is y divided by itemHeight: with height
        // 48, y 100 gives row 2, the first recent address.
        val index = y / itemHeight
        // Integer division truncates toward zero, so y from -47 to -1 would give row 0; the
        // separate y check rejects those.
        if (y < 0 || index >= menuContainer.childCount) {
            return null
        }

        return index
    }

    private fun setConnectionMenuWindow(count: Int) {
        // Rows take the scan button's height and the popup takes this view's width. The popup is
        // not focusable, and its height fits all current rows.
        itemHeight = scanButton.height
        itemWidth = width

        connectionMenuWindow = PopupWindow(
            connectionMenuView,
            itemWidth,
            itemHeight * count,
            false
        ).apply {
            setOutsideTouchable(true)
            animationStyle = R.style.PopupWindowAnimation
            setOnDismissListener { this@ConnectionButtons.onMenuDismissed() }
        }
    }

    private fun setItemSelected(index: Int, selected: Boolean) {
        val view = menuContainer.getChildAt(index) ?: return
        view.isSelected = selected
    }

    private fun showConnectionMenu() {
        listener?.onMenuOpened()
        val counts = menuContainer.childCount

        setConnectionMenuWindow(counts)
        // The bar switches to a background rounded only on top so it joins the dropdown below it.
        // The arrow flips at once because the duration is 0.
        rootView.background = ResourceHelper.getDrawable(resources, R.drawable.bg_btn_primary_top)
        moreButton.isSelected = true
        moreButton.animate().rotation(180f).setDuration(0)
        connectionMenuWindow?.showAsDropDown(rootView, 0, 0)
    }

    private fun updateMenuBackground(count: Int) {
        if (count <= 0) {
            return
        }

        // Once addresses exist, row 1 is no longer the bottom row, so it gets the plain selector
        // instead of the bottom one.
        menuContainer[1].run {
            background = ResourceHelper.getDrawable(resources, R.drawable.selector_connect_menu)
        }
    }

    fun bindRecentAddresses(addresses: List<Peer>) {
        recentAddresses.clear()
        recentAddresses.addAll(addresses)

        // At most recentAddressOffset (two) addresses get rows, although all of them are kept for
        // lookup on click.
        val count = min(addresses.size, recentAddressOffset)
        for (i in 0 until count) {
            // Existing rows are rebound. Missing ones are inflated and added with the type
            // button's layout params so they match its size.
            val view = if (recentAddressOffset + i < menuContainer.childCount) {
                menuContainer.getChildAt(recentAddressOffset + i)
            } else {
                inflate(context, R.layout.item_recent_address, null).apply {
                    menuContainer.addView(this, typeButton.layoutParams)
                }
            }
            bindRecentAddressItem(view, addresses[i], i == count - 1)
        }
        updateMenuBackground(count)
    }

    fun onDetachLifecycle(lifecycle: Lifecycle) {
        lifecycle.removeObserver(this)
        lifecycleScope = null
    }

    fun onAttachLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
        // This scope runs the delayed row dispatch in handleTouchEvent.
        lifecycleScope = lifecycle.coroutineScope
    }

    fun setOnScanBtnClick(callback: () -> Unit) {
        scanClickCallback = callback
    }

    fun setOnTypeBtnClick(callback: () -> Unit) {
        typeClickCallback = callback
    }

    fun setOnPieUrlBtnClick(callback: () -> Unit) {
        pieUrlClickCallback = callback
    }

    fun setOnRecentAddressClick(callback: (Peer) -> Unit) {
        recentAddressClickCallback = callback
    }

    override fun onClick(v: View?) {
        when (v) {
            moreButton -> {
                // A selected more button means the menu is already open, so another tap does not
                // open a second popup.
                if (!moreButton.isSelected) {
                    showConnectionMenu()
                }
            }
        }
    }

    interface MenuListener {
        fun onMenuOpened()
        fun onMenuClosed()
    }
}
