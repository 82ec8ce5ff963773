package app.widget.common

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit

object EditTextUtils {

    /**
     * Delays text result by a fixed amount of time and passes the result to the callback
     *
     * @param fn Invoked with the latest text
     */
    fun setDebouncedTextListener(text: EditText, delayMillis: Long, fn: (String) -> Unit) {
        // Each call registers another watcher on the field.
        g.b.a.b.c.c<String> { emitter -> addDebouncedWatcher(text, emitter) }
            // Only emit an update once no newer update arrived within the delay
            .d(delayMillis, TimeUnit.MILLISECONDS)
            .i(g.b.a.i.a.b())
            .f(g.b.a.a.b.b.b())
            // OnNext is the only method we are interested in working with
            .a(StringCallback(fn))
    }

    /**
     * Checks if editor action id corresponds to done or keyboard enter key
     * and invokes callable on concrete instance; its result tells whether the action was consumed
     */
    fun setEditorActionHandler(editText: EditText, fn: () -> Boolean) {
        // Replaces any editor action listener set earlier on this field.
        editText.setOnEditorActionListener { view: TextView, actionId: Int, event: KeyEvent? ->
            handleEditorAction(fn, view, actionId, event)
        }
    }

    /**
     * Each call adds a watcher; earlier ones stay registered.
     */
    fun setOnTextChangedListener(editText : EditText, fn : (EditText) -> Unit) {
        editText.addTextChangedListener(TextChangedWatcher(fn, editText))
    }

    private fun addDebouncedWatcher(text: EditText, emitter: g.b.a.b.d_2<String>?) {
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Nothing is emitted when the emitter is null.
            override fun afterTextChanged(s: Editable?) = emitter?.a(s.toString()) ?: Unit
        })
    }

    /**
     * DONE consumes through fn whatever the event. Otherwise only the Enter key-down counts, so
     * the key-up of the same press returns false.
     */
    private fun handleEditorAction(fn : () -> Boolean, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when {
            actionId == EditorInfo.IME_ACTION_DONE -> fn()
            // event can be null, and the safe call then keeps this branch false.
            event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER -> fn()
            else -> false
        }
    }

    /**
     * Only a() forwards to fn, and only for non-null values; b, c and d do nothing.
     */
    class StringCallback(private val fn: (String) -> Unit) : g.b.a.b.g_2<String> {
        override fun b() {}
        override fun c(disposable: g.b.a.c.c) {}
        override fun d(e: Throwable) {}

        override fun a(t: String?) {
            if (t != null) fn(t)
        }
    }

    /**
     * Subclasses then need to override only onTextChanged.
     */
    abstract class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}
    }

    class TextChangedWatcher(private val fn : (EditText) -> Unit, private val text : EditText) : SimpleTextWatcher() {
        /**
         * Passes the EditText rather than the CharSequence, so fn reads the current text itself.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = fn(text)
    }
}
