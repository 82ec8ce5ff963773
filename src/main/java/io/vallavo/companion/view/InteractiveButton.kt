/*
 * Wraps an AppCompatButton and a ContentLoadingProgressBar so a caller can switch the button
 * between a labelled state and a busy state. The label is kept in currentText, so showProgress can
 * blank the button while the bar spins and hideProgress can put the same label back. The label
 * comes from the buttonLabel attribute at inflation and can be replaced later with setButtonText.
 */
package io.vallavo.companion.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import app.companion.ResourceIds
import io.vallavo.companion.R

/**
 * 버튼을 통한 인터랙션을 지원하기 위한 뷰
 * AppCompatButton과 ContentLoadingProgressBar를 가지고 있으며
 * 버튼의 텍스트를 관리하며 프로그레스바를 표시/숨김을 지원한다.
 */
class InteractiveButton(
    context: Context,
    set: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, set, defStyle) {

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    /**
     * The last label set through setButtonText; clearButtonText leaves it intact so
     * restoreButtonText can bring it back.
     */
    private var currentText: String = ""
    private lateinit var button: AppCompatButton
    private lateinit var progressBar: ContentLoadingProgressBar

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.view_interactive_button, this, true)
        button = root.findViewById(R.id.btn_interactive)!!
        progressBar = root.findViewById(R.id.progress_interactive_button)!!

        val array = context.obtainStyledAttributes(
                set, ResourceIds.interactiveButtonAttrs, 0, 0)
        // The buttonLabel attribute must be a string resource. A missing value yields 0, and
        // getString(0) would throw.
        val textId = array.getResourceId(R.styleable.InteractiveButton_buttonLabel, 0)
        setButtonText(textId)
        array.recycle()
    }

    fun clearButtonText() {
        button.text = ""
    }

    fun restoreButtonText() {
        button.text = currentText
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
        // GONE is set directly as well, since hide() alone may hold the bar on screen for its
        // minimum show time.
        progressBar.hide()
        restoreButtonText()
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
        progressBar.show()
        clearButtonText()
    }

    fun setButtonClickListener(handler: () -> Unit) {
        // The handler is attached to the inner button, so disabling it through setButtonEnabled
        // also stops the handler.
        button.setOnClickListener { handler.invoke() }
    }

    fun setButtonEnabled(enabled: Boolean) {
        button.isEnabled = enabled
    }

    fun setButtonText(resId: Int) {
        // Both the shown text and the remembered text change, so a later hideProgress restores
        // this label.
        val text = context.getString(resId)
        button.text = text
        currentText = text
    }
}
