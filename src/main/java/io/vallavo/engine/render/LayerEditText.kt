/*
 * Hosts an editable text field for a TextInputElement layer and keeps it and the layer in step.
 * bind copies the layer's settings and the player's scale, fonts, clock and focus channel into the
 * view, then applyStyle turns the layer's style into padding, colour, font, tracking and gravity.
 * Typed text flows back through the text watcher into the layer's style, and each change
 * re-measures the text and reports the unscaled height to the layer. Focus requests from the
 * layer, Enter, IME actions and the back key all turn into layer triggers or focus events stamped
 * with the clock's elapsed time.
 */
package io.vallavo.engine.render

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.Layout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import app.input.touch.Dispatcher
import app.input.touch.TextInputFocusChange
import app.layer.TextInputElement
import app.layer.TextInputElement.ImeAction
import app.layer.TextInputElement.InputType
import app.layer.TextStyle
import app.model.enums.HorizontalAlign
import app.model.enums.VerticalAlign
import app.scene.player.Timeline

import io.vallavo.engine.graphics.StaticLayoutFactory
import io.vallavo.engine.manager.PlayerContext
import io.vallavo.engine.play.font.PPFontProvider

import kotlin.math.roundToInt

internal class LayerEditText(context: Context) :
    AppCompatEditText(context),
    PlayableView<TextInputElement> {

    /**
     * Layer currently bound; null before bind and after reset or detach, and most callbacks return
     * early while it is null.
     */
    private var layer: TextInputElement? = null
    private var fontProvider: PPFontProvider? = null
    /**
     * Multiplier from layer units to pixels; padding, font size and measured heights all pass
     * through it, and it stays 1 until the first bind.
     */
    private var scale: Float = 1f
    private var clock: Timeline? = null
    /**
     * False until bind has finished, so the text watcher does not copy text back into the layer
     * while bind is still setting it up.
     */
    private var bound: Boolean = false
    private var focusChannel: Dispatcher<TextInputFocusChange>? = null

    private val layerListener =
        TextInputElement.FocusRequestListener { _, hasFocus, _ ->
            post {
                if (hasFocus) {
                    requestFocus()
                    // Puts the cursor after the last character, or at 0 when the text is null.
                    setSelection(text?.length ?: 0)
                } else {
                    releaseFocus()
                }
            }
        }

    private val textWatcher =
        object : TextWatcher {
            // Text as it was just before the current edit, used to tell a single appended newline
            // apart from other edits.
            private var lastText = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                lastText = text.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val layer = layer ?: return
                val clock = clock ?: return

                // Enter was pressed: the text is the previous text followed by a newline
                if (text.toString() == "$lastText\n") {
                    layer.notifyTriggers(clock.elapsed)
                }
            }

            // Each edit is written into the layer's style text, and the text is then re-measured
            // so the layer's height follows wrapped or added lines.
            override fun afterTextChanged(s: Editable?) {
                val layer = layer ?: return
                // The setText inside applyStyle during bind fires this watcher, and the guard
                // keeps that call from writing back or pushing a height.
                if (!bound) return
                layer.style.text = text.toString()
                pushHeightToLayer()
            }
        }

    init {
        background = null
        setPadding(0, 0, 0, 0)
        ellipsize = TextUtils.TruncateAt.END

        if (Build.VERSION.SDK_INT >= 29) {
            textCursorDrawable = null
        }

        // Gaining focus shows the soft keyboard and losing focus hides it.
        onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            toggleSoftKeyboard(hasFocus)
        }
        onFocusChangeListener = onFocusChangeListener
        addTextChangedListener(textWatcher)
        setOnEditorActionListener(EditorActionHandler())
    }

    /**
     * Detaches from the layer and clears every player reference, so the view can be bound to
     * another layer. scale keeps its last value.
     */
    override fun reset() {
        layer?.removeFocusRequestListener(layerListener)
        layer = null
        fontProvider = null
        clock = null
        focusChannel = null
        bound = false
    }

    /**
     * Restyles and pushes the height after bind. With bound now true, any text that applyStyle
     * changes also goes back to the layer through the watcher.
     */
    override fun start() {
        applyStyle()
        pushHeightToLayer()
    }

    override fun bind(
        newLayer: TextInputElement,
        env: PlayerContext,
    ) {
        this.layer = newLayer
        this.scale = env.scale
        this.fontProvider = env.fontProvider
        this.clock = env.clock
        this.focusChannel = env.piePlayerChannel

        val readOnly = newLayer.isReadOnly()

        // Setting isSingleLine in TextView also changes the multi-line flag of the input type, so
        // the order of these calls decides which setting is applied last. Read-only sets the type
        // first; editable sets it last.
        if (readOnly) {
            inputType = inputTypeFor(newLayer.inputType, readOnly)
            imeOptions = imeActionFor(newLayer.imeAction, readOnly)
            setTextOptions(readOnly)
        } else {
            setTextOptions(readOnly)
            inputType = inputTypeFor(newLayer.inputType, readOnly)
            imeOptions = imeActionFor(newLayer.imeAction, readOnly)
        }

        applyStyle()

        newLayer.addFocusRequestListener(layerListener)
        // The layer's text becomes the placeholder, drawn in the layer colour with its placeholder
        // opacity.
        hint = newLayer.text
        setHintTextColor(newLayer.color.toArgb(newLayer.placeholderOpacity))
        bound = true
    }

    /**
     * Detaching drops focus and the layer listener before the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        unbind()
        super.onDetachedFromWindow()
    }

    /**
     * Runs before the IME consumes the key, so releasing Back, which closes the keyboard, still
     * reports FocusedOut to the player. The key is never consumed here.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        val currentLayer = layer
        val time = clock
        if (currentLayer != null && time != null && event != null) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                val listener = focusChannel
                if (listener != null) {
                    listener.dispatch(
                        TextInputFocusChange.FocusedOut(currentLayer),
                        time.elapsed
                    )
                }
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Touches are never consumed, so taps do not focus the field or move the cursor. Focus arrives
     * through layerListener instead.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    private fun pushHeightToLayer() {
        val time = clock ?: return
        val currentLayer = layer ?: return
        // Measured pixels are divided by scale back into layer units. For example, 60 px at scale
        // 2 is reported as height 30.
        currentLayer.updateHeight(measureTextHeight() / scale, time.elapsed)
    }

    @Suppress("CyclomaticComplexMethod")
    private fun applyStyle() {
        val textLayer = layer ?: return
        val style = textLayer.style

        // Line height is applied only to read-only, multi-line fields; a single editable line
        // keeps the default spacing.
        if (textLayer.isReadOnly()) {
            setLineSpacing(0f, style.lineHeight ?: 1f)
        }

        // Letter spacing is stored in hundredths of an em. For example, 10 becomes 0.1 em, and at
        // font size 20 and scale 2 that is 4 px, so offsetX is -2 for LEFT and +2 for RIGHT.
        val spacingFactor = 0.01f
        val letterSpacing = (style.letterSpacing ?: 0f) * spacingFactor
        val fontSize = style.fontSize ?: 0f
        val letterSpacingPx = letterSpacing * fontSize * scale

        val offsetX = when (style.textAlign) {
            HorizontalAlign.LEFT -> -1 * (letterSpacingPx * 0.5f)
            HorizontalAlign.RIGHT -> (letterSpacingPx * 0.5f)
            else -> 0f
        }

        val strokeWidth = textLayer.getInsideBorderWidth(scale)
        // Padding order is left, top, right, bottom. TextLayerView clips with the same mapping.
        // offsetX shifts the content by half the tracking without changing the total horizontal
        // padding.
        setPadding(
            (offsetX + strokeWidth + textLayer.paddingLeft * scale).roundToInt(),
            (textLayer.paddingTop * scale + strokeWidth).roundToInt(),
            (strokeWidth + textLayer.paddingRight * scale - offsetX).roundToInt(),
            (strokeWidth + textLayer.paddingBottom * scale).roundToInt(),
        )

        setTextColor(
            textLayer.textColorProperty.liveValue
                .toArgb(textLayer.textOpacityProperty.liveValue),
        )

        // Text is replaced only when it differs, so restyling does not reset the cursor or trigger
        // the watcher on every call.
        if (text.toString() != style.text) {
            setText(style.text)
            setSelection(text?.length ?: 0)
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setLetterSpacing(letterSpacing)
        }

        style.getScaledFontSize(scale)?.let { setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
        fontProvider?.let { provider -> typeface = provider.getFont(style.fontFamily) }
        // Gravity is set last, after the padding and text size it positions the text within.
        gravity = computeGravity(style, textLayer.isReadOnly())
    }

    @SuppressLint("RtlHardcoded")
    private fun computeGravity(
        style: TextStyle,
        isReadOnly: Boolean,
    ): Int {
        val horizontal = when (style.textAlign) {
            HorizontalAlign.LEFT -> Gravity.LEFT
            HorizontalAlign.CENTER -> Gravity.CENTER_HORIZONTAL
            HorizontalAlign.RIGHT -> Gravity.RIGHT
            else -> Gravity.LEFT
        }

        val vertical = when {
            // Read-only fields are multi-line and always start at the top; vertical alignment
            // applies only to single-line editable fields.
            isReadOnly -> Gravity.TOP
            else -> when (style.verticalAlign) {
                VerticalAlign.MIDDLE -> Gravity.CENTER_VERTICAL
                VerticalAlign.BOTTOM -> Gravity.BOTTOM
                else -> Gravity.TOP
            }
        }
        return horizontal or vertical
    }

    /**
     * Gives the wrapped height of the style text at the layer's scaled width, with no extra line
     * spacing and no font padding. A null text is measured as an empty string, and a null layout
     * gives 0.
     */
    private fun measureTextHeight(): Float {
        val layer = layer ?: return 0f
        val str = layer.style.text ?: ""
        val paint = RenderUtils.createTextPaint(layer, scale, fontProvider)
        val width = layer.widthProperty.scaleValue(scale)
        val staticLayout =
            StaticLayoutFactory.createStaticLayout(str, paint, width, Layout.Alignment.ALIGN_NORMAL, 0f, 1f, false)
        return staticLayout?.height?.toFloat() ?: 0f
    }

    /**
     * Unlike reset, this keeps the clock, focus channel and bound flag and clears only focus, the
     * listener, the layer and the font provider.
     */
    private fun unbind() {
        if (isFocused) {
            releaseFocus()
        }
        layer?.removeFocusRequestListener(layerListener)
        layer = null
        fontProvider = null
    }

    private fun releaseFocus() {
        clearFocus()
    }

    private fun inputTypeFor(type: InputType, readOnly: Boolean): Int =
        if (readOnly) {
            // Read-only fields get only the multi-line flag, whatever input type the layer asks
            // for.
            EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            when (type) {
                InputType.TEXT -> {
                    EditorInfo.TYPE_CLASS_TEXT
                }

                InputType.URL -> {
                    EditorInfo.TYPE_CLASS_TEXT or
                        EditorInfo.TYPE_TEXT_VARIATION_URI
                }

                InputType.EMAIL -> {
                    EditorInfo.TYPE_CLASS_TEXT or
                        EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }

                InputType.NUMBER -> {
                    EditorInfo.TYPE_CLASS_NUMBER or
                        EditorInfo.TYPE_NUMBER_FLAG_DECIMAL or
                        EditorInfo.TYPE_NUMBER_FLAG_SIGNED
                }

                // Password variants hide characters while keeping the text or number keyboard of
                // their class.
                InputType.TEXT_PASSWORD -> {
                    EditorInfo.TYPE_CLASS_TEXT or
                        EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                }

                InputType.NUMBER_PASSWORD -> {
                    EditorInfo.TYPE_CLASS_NUMBER or
                        EditorInfo.TYPE_NUMBER_FLAG_DECIMAL or
                        EditorInfo.TYPE_NUMBER_FLAG_SIGNED or
                        EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD
                }
            }
        }

    private fun toggleSoftKeyboard(enabled: Boolean) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (enabled) {
            imm?.showSoftInput(this, 0)
        } else {
            // Hiding uses the window token, so it needs the view to still be attached.
            imm?.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    private fun setTextOptions(readOnly: Boolean) {
        if (readOnly) {
            // Read-only text may wrap. Editable text is held to exactly one line, so Enter goes to
            // the IME action.
            isSingleLine = false
        } else {
            setLines(1)
            maxLines = 1
            isSingleLine = true
        }
    }

    private fun imeActionFor(action: ImeAction, readOnly: Boolean): Int =
        when (action) {
            ImeAction.DONE -> EditorInfo.IME_ACTION_DONE
            ImeAction.GO -> EditorInfo.IME_ACTION_GO
            ImeAction.NEXT -> EditorInfo.IME_ACTION_NEXT
            ImeAction.SEARCH -> EditorInfo.IME_ACTION_SEARCH
            ImeAction.SEND -> EditorInfo.IME_ACTION_SEND
            // An editable NEW_LINE becomes GO, which EditorActionHandler treats as a trigger like
            // the other actions; a read-only NEW_LINE has no action.
            ImeAction.NEW_LINE ->
                if (readOnly) {
                    EditorInfo.IME_ACTION_NONE
                } else {
                    EditorInfo.IME_ACTION_GO
                }
        }

    /**
     * Each listed IME action fires the layer's triggers at the current time. Returning true
     * consumes the action even when no clock is set, and any other action is left to the default
     * handling.
     */
    private inner class EditorActionHandler : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            val layer = layer ?: return false
            return when (actionId) {
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_SEND,
                -> {
                    val clock = clock
                    clock?.let { layer.notifyTriggers(it.elapsed) }
                    true
                }

                else -> {
                    false
                }
            }
        }
    }
}
