/*
 * Search text field with a Done keyboard action and single-line plain text; set in init, these
 * override the same XML attributes.
 */
package io.vallavo.companion.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText

class SearchEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    init {
        imeOptions = EditorInfo.IME_ACTION_DONE
        inputType = InputType.TYPE_CLASS_TEXT
    }
}
