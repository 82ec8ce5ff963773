package app.widget.common

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object EditTextUtils {

    /**
     * Delays text result by a fixed amount of time and passes the result to the callback
     *
     * @param fn Invoked with the latest text
     */
    fun setDebouncedTextListener(text: EditText, delayMillis: Long, fn: (String) -> Unit) {
        // Each call registers another watcher on the field.
        Observable.create<String> { emitter -> addDebouncedWatcher(text, emitter) }
            // Only emit an update once no newer update arrived within the delay
            .debounce(delayMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // OnNext is the only method we are interested in working with
            .subscribe(StringCallback(fn))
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

    private fun addDebouncedWatcher(text: EditText, emitter: ObservableEmitter<String>?) {
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Nothing is emitted when the emitter is null.
            override fun afterTextChanged(s: Editable?) = emitter?.onNext(s.toString()) ?: Unit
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
     * Only onNext forwards to fn, and only for non-null values; the others do nothing.
     */
    class StringCallback(private val fn: (String) -> Unit) : Observer<String> {
        override fun onComplete() {}
        override fun onSubscribe(disposable: Disposable) {}
        override fun onError(e: Throwable) {}

        override fun onNext(t: String) {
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
