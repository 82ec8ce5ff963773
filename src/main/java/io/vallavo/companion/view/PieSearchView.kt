/*
 * Search box with a clear button that reports input to a SearchListener. Typed text goes through a
 * debounced listener that shows or hides the clear button and forwards the keyword. The editor
 * action forwards the current text at once, and the first focus gain is reported as
 * onSearchFocused. The listener field may be null, and events are then dropped.
 */
package io.vallavo.companion.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import app.companion.ResourceIds
import app.widget.common.EditTextUtils
import io.vallavo.companion.R

class PieSearchView(context: Context, set: AttributeSet?) : ConstraintLayout(context,
    set), View.OnClickListener {

    private lateinit var clearButton: ImageButton
    private lateinit var inputField: EditText

    /**
     * Set by the owner after construction; every callback checks it for null.
     */
    var listener: SearchListener? = null

    /**
     * Whether the first focus gain of the input field is still to be reported to the listener.
     */
    private var focusNotified = true

    init {
        val root = inflate(context, R.layout.view_search, this)
        clearButton = root.findViewById(R.id.ib_search_cancel)!!
        inputField = root.findViewById(R.id.et_search_input)!!

        inputField.setOnFocusChangeListener { _, hasFocus ->
            if (focusNotified && hasFocus) {
                listener?.onSearchFocused()
                focusNotified = false
            }
        }

        clearButton.setOnClickListener(this)
        EditTextUtils.setDebouncedTextListener(inputField, delayMillis = 300L) {
            // The clear button tracks the text, so it appears only while there is something to
            // clear.
            updateClearButton(it)
            listener?.onKeywordChanged(it)
        }

        EditTextUtils.setEditorActionHandler(inputField) {
            listener?.onKeywordChanged(inputField.text.toString())
            // Returning true reports the action as handled.
            true
        }

        val attributes = context.obtainStyledAttributes(set, ResourceIds.pieSearchViewAttrs)
        val hintId = attributes.getResourceId(R.styleable.PieSearchView_searchHint, 0)
        attributes.recycle()

        setInputHint(hintId)
    }

    private fun updateClearButton(text : String) {
        clearButton.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun setInputHint(resId: Int) {
        // A missing searchHint attribute reads as 0, and the layout's own hint is kept.
        if (resId == 0) {
            return
        }

        inputField.hint = context.getString(resId)
    }

    override fun onClick(v: View) {
        if (v == clearButton) {
            // Clearing goes through setText so the text listener sees the empty keyword and hides
            // the button.
            inputField.setText("")
        }
    }

    /**
     * 검색 화면에서의 이벤트를 전달받기 위한 인터페이스
     */
    interface SearchListener {
        fun onSearchFocused()
        fun onKeywordChanged(keyword: String)
    }
}
