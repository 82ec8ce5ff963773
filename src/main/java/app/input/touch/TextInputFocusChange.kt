/*
 * Describes a text input element gaining or losing focus, with a readable description naming the
 * element.
 */
package app.input.touch

import app.layer.TextInputElement

public sealed class TextInputFocusChange()
{
    abstract public fun describe():String

    class FocusedIn protected constructor(): TextInputFocusChange() {
        /**
         * Assigned only inside this class; reading it before assignment throws, which affects
         * describe, equals and hashCode. Equality compares layers only.
         */
        lateinit var layer:TextInputElement
            private set

        public override fun describe(): String {
            return "TextInputFocusedIn ${layer.name}"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FocusedIn) return false
            return layer == other.layer
        }

        override fun hashCode(): Int {
            return layer.hashCode()
        }

        override fun toString(): String {
            return "TextInputFocusedIn(layer=$layer)"
        }
    }

    /**
     * As a data class, equals and hashCode come from layer; toString is overridden to use the
     * TextInputFocusedOut prefix.
     */
    data class FocusedOut(val layer:TextInputElement):TextInputFocusChange() {
        public override fun describe(): String {
            return "TextInputFocusedOut ${layer.name}"
        }

        override fun toString(): String {
            return "TextInputFocusedOut(layer=$layer)"
        }
    }
}
