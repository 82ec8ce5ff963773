/*
 * Builds the table of built-in functions for the expression language. createRegistry makes a
 * FunctionRegistry, and registerAll fills it with operators, conversions, string, math, color and
 * layer functions, each registered with the list of argument types it takes. The abstract adapter
 * classes take the untyped argument list that invoke receives, cast each entry by position to a
 * typed parameter and hand them to a compute method, so a concrete function only writes its
 * calculation. Functions that cannot produce a value, such as division by zero or the square root
 * of a negative, return null instead of throwing. The layer lookup function depends on the
 * ScopeResolver given to registerAll and on the ErrorObserver passed at call time.
 */
package app.expr.functions

import app.action.parser.LayerRegistry
import app.expression.ast.DataType
import app.expression.ast.ErrorObserver
import app.expression.ast.Scope
import app.expression.ast.ScopeResolver
import app.expression.ast.ValueConverter
import app.layer.Layer
import app.layout.Color2
import app.layout.Point2
import io.vallavo.core.utils.LayerTransformer
import java.util.Locale
import kotlin.math.*
import kotlin.random.Random

object FunctionLibrary {

    /**
     * Argument type lists shared between registrations; each list is the exact signature, in
     * order, that a function is registered with.
     */
    private val noArgs = ArrayList<DataType>()
    private val numberArgs = listOf(DataType.NUMBER)
    private val stringArgs = listOf(DataType.STRING)
    private val colorArgs = listOf(DataType.COLOR)
    private val layerArgs = listOf(DataType.LAYER)
    private val layerStringArgs = listOf(DataType.LAYER, DataType.STRING)
    private val numberPairArgs = listOf(DataType.NUMBER, DataType.NUMBER)
    private val numberStringArgs = listOf(DataType.NUMBER, DataType.STRING)
    private val stringNumberArgs = listOf(DataType.STRING, DataType.NUMBER)
    private val stringPairArgs = listOf(DataType.STRING, DataType.STRING)
    private val layerNumberPairArgs = listOf(DataType.LAYER, DataType.NUMBER, DataType.NUMBER)
    private val stringTripleArgs = listOf(DataType.STRING, DataType.STRING, DataType.STRING)
    private val stringNumberStringArgs = listOf(DataType.STRING, DataType.NUMBER, DataType.STRING)
    private val numberTripleArgs = listOf(DataType.NUMBER, DataType.NUMBER, DataType.NUMBER)

    /**
     * The layer registry is passed on as the resolver for the layer lookup function; with null the
     * registry still holds every function, but layer lookups return null.
     */
    fun createRegistry(layers: LayerRegistry?): FunctionRegistry {
        return FunctionRegistry().also { registerAll(it, layers) }
    }

    /**
     * The same name appears with different argument lists: "+" for two strings and for two
     * numbers, "-" for one number and for two, "random" with none and with two numbers, and
     * "color" with one string and with three numbers.
     */
    fun registerAll(registry: FunctionRegistry, resolver: ScopeResolver?) {
        registerUnaryOperators(registry)
        registerOperators(registry)
        registerConversions(registry)
        registerStringFunctions(registry)
        registerMathFunctions(registry)
        registerColors(registry)
        registerLayerFunctions(registry, resolver)
    }

    private fun registerUnaryOperators(registry: FunctionRegistry) {
        // Unary minus; the binary "-" is registered separately with numberPairArgs.
        registry.register(numberArgs, NegateFunction())
    }

    private fun registerOperators(registry: FunctionRegistry) {
        // String "+" concatenates; the numeric "+" below shares the name and differs only in its
        // argument types.
        registry.register(stringPairArgs, ConcatOperatorFunction())
        registry.register(numberPairArgs, AddFunction())
        registry.register(numberPairArgs, SubtractFunction())
        registry.register(numberPairArgs, MultiplyFunction())
        registry.register(numberPairArgs, DivideFunction())
        registry.register(numberPairArgs, ModuloFunction())
    }

    private fun registerConversions(registry: FunctionRegistry) {
        registry.register(numberArgs, TextFunction())
        registry.register(stringArgs, ParseNumberFunction())
        registry.register(stringArgs, ParseColorFunction())
        registry.register(numberStringArgs, FormatFunction())
    }

    private fun registerStringFunctions(registry: FunctionRegistry) {
        registry.register(stringArgs, LengthFunction())
        // Takes the first count characters, with count rounded and clamped to the text length:
        // left("hello", 2.6) rounds to 3 and gives "hel", and left("hi", 10) gives "hi". Any
        // negative count, even -0.2, yields null.
        registry.register(stringNumberArgs, LambdaStringNumberFunction("left") { text, count ->
            if (count < 0) null else text.substring(0, min(max(round(count).toInt(), 0), text.length))
        })
        // Takes the last characters: right("hello", 2.2) rounds to 2 and gives "lo". A count over
        // the length returns the whole text, and a negative count yields null.
        registry.register(stringNumberArgs, LambdaStringNumberFunction("right") { text, count ->
            if (count < 0) {
                null
            } else {
                // Clamping to the length keeps the start index of the substring from dropping
                // below zero.
                val takeCount = min(round(count).toInt(), text.length)
                text.substring(text.length - takeCount, text.length)
            }
        })
        registry.register(stringPairArgs, ConcatFunction())
        registry.register(stringTripleArgs, ReplaceFunction())
        registry.register(stringArgs, TrimFunction())
        registry.register(stringArgs, TrimStartFunction())
        registry.register(stringArgs, TrimEndFunction())
        registry.register(stringPairArgs, IndexOfFunction())
        registry.register(stringArgs, UpperCaseFunction())
        registry.register(stringArgs, LowerCaseFunction())
        // Prepends whole copies of padding until the text reaches the width rounded to an integer,
        // then cuts from the left: lpad("7", 3, "0") gives "007", and lpad("a", 3, "xyz") builds
        // "xyza" and keeps "yza". Text already at or over the width is returned unchanged, as is
        // any text when padding is empty.
        registry.register(stringNumberStringArgs, LambdaStringNumberStringFunction("lpad") { text, width, padding ->
            var result = text
            // An empty padding would never lengthen the result, so without this check the loop
            // would not end.
            if (padding.isNotEmpty()) {
                val targetLength = width.roundToInt()
                while (result.length < targetLength) {
                    result = padding + result
                    // Keep the rightmost characters when the padding overshoots.
                    if (result.length > targetLength) {
                        result = result.substring(result.length - targetLength)
                    }
                }
            }
            result
        })
        // Mirror of lpad: appends padding and cuts from the right, so rpad("a", 3, "xyz") builds
        // "axyz" and keeps "axy".
        registry.register(stringNumberStringArgs, LambdaStringNumberStringFunction("rpad") { text, width, padding ->
            var result = text
            if (padding.isNotEmpty()) {
                val targetLength = width.roundToInt()
                while (result.length < targetLength) {
                    result = result + padding
                    // Keep the leftmost characters when the padding overshoots.
                    if (result.length > targetLength) {
                        result = result.substring(0, targetLength)
                    }
                }
            }
            result
        })
        // Repeats the text count times, rounded: repeat("ab", 2.6) gives "ababab". A negative
        // count yields null, while a count from 0 to just under 0.5 rounds to zero copies and
        // gives an empty string.
        registry.register(stringNumberArgs, LambdaStringNumberFunction("repeat") { text, count ->
            if (count < 0) null else text.repeat(count.roundToInt())
        })
    }

    private fun registerMathFunctions(registry: FunctionRegistry) {
        registry.register(numberPairArgs, MaxFunction())
        registry.register(numberPairArgs, MinFunction())
        registry.register(numberArgs, AbsFunction())
        registry.register(numberArgs, RoundFunction())
        registry.register(numberArgs, FloorFunction())
        registry.register(numberArgs, CeilFunction())
        registry.register(numberArgs, SqrtFunction())
        registry.register(numberPairArgs, PowFunction())
        // random is registered twice, once with no arguments and once with two numbers as a range.
        registry.register(noArgs, RandomFunction())
        registry.register(numberPairArgs, RandomRangeFunction())
        registry.register(numberPairArgs, RandomIntFunction())
        registry.register(numberArgs, DegreesFunction())
        registry.register(numberArgs, RadiansFunction())
        registry.register(numberArgs, SinFunction())
        registry.register(numberArgs, CosFunction())
        registry.register(numberArgs, TanFunction())
        registry.register(numberArgs, AsinFunction())
        registry.register(numberArgs, AcosFunction())
        registry.register(numberArgs, AtanFunction())
        registry.register(numberPairArgs, Atan2Function())
        registry.register(numberArgs, SignFunction())
    }

    private fun registerColors(registry: FunctionRegistry) {
        // color with three numbers builds a color; color with one string, registered among the
        // conversions, parses one.
        registry.register(numberTripleArgs, ColorFromRgbFunction())
        registry.register(colorArgs, RedFunction())
        registry.register(colorArgs, GreenFunction())
        registry.register(colorArgs, BlueFunction())
    }

    private fun registerLayerFunctions(registry: FunctionRegistry, resolver: ScopeResolver?) {
        // This single instance captures the resolver, so the resolver is fixed when the registry
        // is built.
        registry.register(stringArgs, LayerPropertyFunction("layer", resolver))
        registry.register(layerStringArgs, InitialValueFunction())
        registry.register(layerArgs, ParentLayerFunction())
        registry.register(layerNumberPairArgs, ToLayerXFunction())
        registry.register(layerNumberPairArgs, ToLayerYFunction())
        registry.register(layerNumberPairArgs, ToScreenXFunction())
        registry.register(layerNumberPairArgs, ToScreenYFunction())
    }

    /**
     * Base for functions without arguments; invoke ignores the argument list and the observer and
     * just calls compute.
     */
    abstract class NoArgFunction(name: String) : NumberFunction(name, emptyList()) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Float? = compute()
        protected abstract fun compute(): Float?
    }

    /**
     * Each adapter below casts its arguments by position to the types in its declared list, so
     * callers must pass exactly those types in that order, and a mismatched value fails the cast
     * with a ClassCastException. None of these adapters passes the observer on to compute.
     */
    abstract class UnaryNumberFunction(name: String) :
        app.expr.functions.NumberFunction(name, listOf(DataType.NUMBER)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Float? =
            compute(arguments[0] as Float)
        protected abstract fun compute(value: Float): Float?
    }

    abstract class StringToNumberFunction(name: String) :
        app.expr.functions.NumberFunction(name, listOf(DataType.STRING)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Float? =
            compute(arguments[0] as String)
        protected abstract fun compute(value: String): Float?
    }

    /**
     * compute returns a non-null Float, so reading a color channel always yields a number.
     */
    abstract class ColorToNumberFunction(name: String) :
        app.expr.functions.NumberFunction(name, listOf(DataType.COLOR)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Float? =
            compute(arguments[0] as Color2)
        protected abstract fun compute(color: Color2): Float
    }

    abstract class NumberPairFunction(name: String) :
        app.expr.functions.NumberFunction(name, listOf(DataType.NUMBER, DataType.NUMBER)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Float? =
            compute(arguments[0] as Float, arguments[1] as Float)
        protected abstract fun compute(first: Float, second: Float): Float?
    }

    abstract class StringPairToNumberFunction(name: String) :
        app.expr.functions.NumberFunction(name, listOf(DataType.STRING, DataType.STRING)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Float? =
            compute(arguments[0] as String, arguments[1] as String)
        protected abstract fun compute(first: String, second: String): Float?
    }

    /**
     * The first argument is cast only to Scope; subclasses narrow it to Layer themselves.
     */
    abstract class LayerNumberPairFunction(name: String) :
        app.expr.functions.NumberFunction(name, listOf(DataType.LAYER, DataType.NUMBER, DataType.NUMBER)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Float? =
            compute(arguments[0] as Scope, arguments[1] as Float, arguments[2] as Float)
        protected abstract fun compute(layer: Scope, x: Float, y: Float): Float?
    }

    abstract class NumberToStringFunction(name: String) :
        app.expr.functions.StringFunction(name, listOf(DataType.NUMBER)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): String? =
            compute(arguments[0] as Float)
        protected abstract fun compute(value: Float): String?
    }

    abstract class UnaryStringFunction(name: String) :
        app.expr.functions.StringFunction(name, listOf(DataType.STRING)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): String? =
            compute(arguments[0] as String)
        protected abstract fun compute(value: String): String?
    }

    abstract class LayerStringFunction(name: String) :
        app.expr.functions.StringFunction(name, listOf(DataType.LAYER, DataType.STRING)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): String? =
            compute(arguments[0] as Scope, arguments[1] as String)
        protected abstract fun compute(layer: Scope, name: String): String?
    }

    abstract class NumberStringFunction(name: String) :
        app.expr.functions.StringFunction(name, listOf(DataType.NUMBER, DataType.STRING)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): String? =
            compute(arguments[0] as Float, arguments[1] as String)
        protected abstract fun compute(value: Float, text: String): String?
    }

    /**
     * Wraps a lambda so that small string functions such as left, right and repeat need no class
     * of their own.
     */
    private class LambdaStringNumberFunction(
        name: String,
        private val function: (String, Float) -> String?
    ) : app.expr.functions.StringFunction(name, listOf(DataType.STRING, DataType.NUMBER)) {
        override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): String? =
            function(arguments[0] as String, arguments[1] as Float)
    }

    abstract class StringPairFunction(name: String) :
        app.expr.functions.StringFunction(name, listOf(DataType.STRING, DataType.STRING)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): String? =
            compute(arguments[0] as String, arguments[1] as String)
        protected abstract fun compute(first: String, second: String): String?
    }

    /**
     * The third argument is cast to the nullable String?, so a null there reaches compute instead
     * of failing the cast.
     */
    abstract class StringTripleFunction(name: String) :
        app.expr.functions.StringFunction(name, listOf(DataType.STRING, DataType.STRING, DataType.STRING)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): String? =
            compute(arguments[0] as String, arguments[1] as String, arguments[2] as String?)
        protected abstract fun compute(first: String, second: String, third: String?): String?
    }

    /**
     * Lambda wrapper for the text, width, padding signature used by lpad and rpad.
     */
    private class LambdaStringNumberStringFunction(
        name: String,
        private val function: (String, Float, String) -> String?
    ) : app.expr.functions.StringFunction(name, listOf(DataType.STRING, DataType.NUMBER, DataType.STRING)) {
        override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): String? =
            function(arguments[0] as String, arguments[1] as Float, arguments[2] as String)
    }

    abstract class StringToColorFunction(name: String) :
        app.expr.functions.ColorFunction(name, listOf(DataType.STRING)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Color2? =
            compute(arguments[0] as String)
        protected abstract fun compute(value: String): Color2?
    }

    abstract class NumberTripleToColorFunction(name: String) :
        app.expr.functions.ColorFunction(name, listOf(DataType.NUMBER, DataType.NUMBER, DataType.NUMBER)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Color2? =
            compute(arguments[0] as Float, arguments[1] as Float, arguments[2] as Float)
        protected abstract fun compute(red: Float, green: Float, blue: Float): Color2?
    }

    abstract class UnaryLayerFunction(name: String) :
        app.expr.functions.LayerFunction(name, listOf(DataType.LAYER)) {
        final override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Scope? =
            compute(arguments[0] as Scope)
        protected abstract fun compute(layer: Scope): Scope?
    }

    /**
     * Looks a layer up by name in the observer's namespace. It returns null when no resolver was
     * given or when no observer or namespace is available, and otherwise passes on whatever
     * resolveLayer returns.
     */
    private class LayerPropertyFunction(
        name: String,
        private val provider: ScopeResolver?
    ) : app.expr.functions.LayerFunction(name, listOf(DataType.STRING)) {
        override fun invoke(arguments: List<Any?>, observer: ErrorObserver?): Scope? {
            val scopeProvider = provider ?: return null
            val namespace = observer?.namespace ?: return null
            val scopeName = arguments[0] as String
            return scopeProvider.resolveLayer(namespace, scopeName)
        }
    }

    private class NegateFunction : UnaryNumberFunction("-") {
        override fun compute(value: Float): Float? = -value
    }

    private class ConcatOperatorFunction : StringPairFunction("+") {
        override fun compute(first: String, second: String): String? = first + second
    }

    private class AddFunction : NumberPairFunction("+") {
        override fun compute(first: Float, second: Float): Float = first + second
    }

    private class SubtractFunction : NumberPairFunction("-") {
        override fun compute(first: Float, second: Float): Float = first - second
    }

    private class MultiplyFunction : NumberPairFunction("*") {
        override fun compute(first: Float, second: Float): Float = first * second
    }

    private class DivideFunction : NumberPairFunction("/") {
        /**
         * A divisor equal to 0f, which under IEEE comparison includes -0f, yields null instead of
         * an infinity: 1 / 0 gives null, while 1 / 4 gives 0.25.
         */
        override fun compute(first: Float, second: Float): Float? = if (second == 0f) null else first / second
    }

    private class ModuloFunction : NumberPairFunction("%") {
        /**
         * Float remainder keeps the sign of the dividend: 7 % 3 gives 1 and -7 % 3 gives -1. A
         * zero divisor yields null instead of NaN.
         */
        override fun compute(first: Float, second: Float): Float? = if (second == 0f) null else first % second
    }

    private class TextFunction : NumberToStringFunction("text") {
        override fun compute(value: Float): String? {
            return ValueConverter.formatNumber(value)
        }
    }

    /**
     * The parsed value is returned as it is, so whatever parseNumber returns for unreadable text
     * becomes the result.
     */
    private class ParseNumberFunction : StringToNumberFunction("number") {
        override fun compute(value: String): Float? = ValueConverter.parseNumber(value)
    }

    private class ParseColorFunction : StringToColorFunction("color") {
        override fun compute(value: String): Color2? = ValueConverter.parseColor(value)
    }

    /**
     * A format string that NumberFormat cannot parse makes the whole call return null.
     */
    private class FormatFunction : NumberStringFunction("format") {
        override fun compute(value: Float, text: String): String? {
            val format = NumberFormat.parseFormat(text) ?: return null
            return format.format(value)
        }
    }

    /**
     * Counts UTF-16 code units, so a character outside the basic plane counts as 2.
     */
    private class LengthFunction : StringToNumberFunction("length") {
        override fun compute(value: String): Float {
            return value.length.toFloat()
        }
    }

    private class ConcatFunction : StringPairFunction("concat") {
        override fun compute(first: String, second: String): String = first + second
    }

    /**
     * Replaces every occurrence of oldValue, not only the first.
     */
    private class ReplaceFunction : StringTripleFunction("replace") {
        override fun compute(value: String, oldValue: String, newValue: String?): String {
            return value.replace(oldValue, newValue!!)
        }
    }

    /**
     * Strips every leading and trailing character whose code is at most 32, control characters
     * included. ltrim and rtrim below match only the regex \s whitespace set, so the two can
     * differ on text that ends in a NUL character.
     */
    private class TrimFunction : UnaryStringFunction("trim") {
        override fun compute(value: String): String? = value.trim { it <= ' ' }
    }

    private class TrimStartFunction : UnaryStringFunction("ltrim") {
        override fun compute(value: String): String? = value.replace(Regex("^\\s+"), "")
    }

    private class TrimEndFunction : UnaryStringFunction("rtrim") {
        override fun compute(value: String): String? = value.replace(Regex("\\s+$"), "")
    }

    /**
     * Returns -1 when second does not occur in first, and 0 when second is empty.
     */
    private class IndexOfFunction : StringPairToNumberFunction("indexOf") {
        override fun compute(first: String, second: String): Float {
            return first.indexOf(second).toFloat()
        }
    }

    /**
     * Uses the default locale, so the result can vary with the device's language setting; the same
     * holds for lowerCase.
     */
    private class UpperCaseFunction : UnaryStringFunction("upperCase") {
        override fun compute(value: String): String = value.uppercase(Locale.getDefault())
    }

    private class LowerCaseFunction : UnaryStringFunction("lowerCase") {
        override fun compute(value: String): String = value.lowercase(Locale.getDefault())
    }

    private class AbsFunction : UnaryNumberFunction("abs") {
        override fun compute(value: Float): Float = abs(value)
    }

    private class MaxFunction : NumberPairFunction("max") {
        override fun compute(first: Float, second: Float): Float = max(first, second)
    }

    private class MinFunction : NumberPairFunction("min") {
        override fun compute(first: Float, second: Float): Float = min(first, second)
    }

    private class FloorFunction : UnaryNumberFunction("floor") {
        override fun compute(value: Float): Float = floor(value)
    }

    /**
     * kotlin.math.round rounds halves to the even neighbour, so round(2.5) gives 2 and round(3.5)
     * gives 4. left, right and the RGB color function use this round, while lpad, rpad and repeat
     * use roundToInt, which rounds halves up.
     */
    private class RoundFunction : UnaryNumberFunction("round") {
        override fun compute(value: Float): Float = round(value)
    }

    private class CeilFunction : UnaryNumberFunction("ceil") {
        override fun compute(value: Float): Float = ceil(value)
    }

    private class SqrtFunction : UnaryNumberFunction("sqrt") {
        /**
         * A negative input yields null rather than NaN; -0f passes the check because -0f >= 0f.
         */
        override fun compute(value: Float): Float? {
            return if (value >= 0f) sqrt(value) else null
        }
    }

    private class PowFunction : NumberPairFunction("pow") {
        override fun compute(first: Float, second: Float): Float? {
            // Any result not strictly below Float.MAX_VALUE in magnitude yields null. This
            // includes an infinity, as from pow(10, 39), and a NaN, as from pow(-8, 0.5), because
            // NaN fails the comparison.
            val result = first.pow(second)
            return if (abs(result) < Float.MAX_VALUE) result else null
        }
    }

    private class RandomFunction : NoArgFunction("random") {
        /**
         * Uniform in [0, 1) from Kotlin's default Random.
         */
        override fun compute(): Float = Random.nextFloat()
    }

    private class RandomRangeFunction : NumberPairFunction("random") {
        override fun compute(first: Float, second: Float): Float {
            // Scales a [0, 1) sample onto the range, so random(2, 5) lies in [2, 5). With the
            // bounds reversed, random(5, 2) lies in (2, 5].
            return first + Random.nextFloat() * (second - first)
        }
    }

    private class RandomIntFunction : NumberPairFunction("randomInt") {
        override fun compute(first: Float, second: Float): Float {
            // Both bounds are inclusive: randomInt(1, 6) floors a sample in [0, 6) to one of 0
            // through 5 and adds 1, giving 1 to 6. round then makes the sum a whole number even
            // when first is fractional.
            return round(floor(Random.nextFloat() * (second - first + 1)) + first)
        }
    }

    private class DegreesFunction : UnaryNumberFunction("degrees") {
        override fun compute(value: Float): Float {
            // Multiplies by 180 in Float, then divides by PI in Double, so degrees(PI) gives about
            // 180.
            return ((value * 180f).toDouble() / PI).toFloat()
        }
    }

    private class RadiansFunction : UnaryNumberFunction("radians") {
        override fun compute(value: Float): Float {
            return (value.toDouble() * PI / 180.0).toFloat()
        }
    }

    private class SignFunction : UnaryNumberFunction("sign") {
        override fun compute(value: Float): Float {
            // NaN fails both comparisons and falls through to 0, as do 0f and -0f.
            return when {
                value < 0f -> -1f
                value > 0f -> 1f
                else -> 0f
            }
        }
    }

    private class SinFunction : UnaryNumberFunction("sin") {
        override fun compute(value: Float): Float = sin(value)
    }

    private class CosFunction : UnaryNumberFunction("cos") {
        override fun compute(value: Float): Float = cos(value)
    }

    private class TanFunction : UnaryNumberFunction("tan") {
        override fun compute(value: Float): Float = tan(value)
    }

    private class AsinFunction : UnaryNumberFunction("asin") {
        /**
         * asin and acos return NaN for input outside -1..1; unlike sqrt, they do not yield null.
         */
        override fun compute(value: Float): Float = asin(value)
    }

    private class AcosFunction : UnaryNumberFunction("acos") {
        override fun compute(value: Float): Float = acos(value)
    }

    private class AtanFunction : UnaryNumberFunction("atan") {
        override fun compute(value: Float): Float = atan(value)
    }

    private class Atan2Function : NumberPairFunction("atan2") {
        override fun compute(first: Float, second: Float): Float {
            // first is the y component and second the x component, so atan2(1, 0) gives about
            // PI/2.
            return atan2(first, second)
        }
    }

    private class ColorFromRgbFunction : NumberTripleToColorFunction("color") {
        override fun compute(red: Float, green: Float, blue: Float): Color2 {
            // Each channel is rounded, then clamped to 0..255, so color(300, -5, 127.6) gives 255,
            // 0 and 128.
            val r = min(max(round(red).toInt(), 0), 255)
            val g = min(max(round(green).toInt(), 0), 255)
            val b = min(max(round(blue).toInt(), 0), 255)
            return Color2(r, g, b)
        }
    }

    private class RedFunction : ColorToNumberFunction("red") {
        override fun compute(color: Color2): Float = color.red.toFloat()
    }

    private class GreenFunction : ColorToNumberFunction("green") {
        override fun compute(color: Color2): Float = color.green.toFloat()
    }

    private class BlueFunction : ColorToNumberFunction("blue") {
        override fun compute(color: Color2): Float = color.blue.toFloat()
    }

    private class InitialValueFunction : LayerStringFunction("initial") {
        /**
         * Tries the name as a timeline, then as a trigger, then as a property, and returns the
         * first match as text. A name found in more than one place therefore resolves to the
         * timeline first, and no match yields null.
         */
        override fun compute(layer: Scope, name: String): String? {
            val timeline = layer.findTimeline(name)?.defaultValue
            if (timeline != null) {
                return timeline.toString()
            }
            val countdown = layer.findTrigger(name)?.getFallbackText()
            if (countdown != null) {
                return countdown
            }
            val colorProperty = layer.findProperty(name)?.defaultValue
            if (colorProperty != null) {
                // The property's default value is rendered with toHex, not toString.
                return colorProperty.toHex()
            }
            return null
        }
    }

    private class ParentLayerFunction : UnaryLayerFunction("parent") {
        override fun compute(layer: Scope): Scope? {
            // A layer directly below the root, and the root itself, both get null here.
            val parent = layer.parent
            // The topmost container is not reported as a parent.
            return if (parent?.parent != null) parent else null
        }
    }

    private class ToLayerXFunction : LayerNumberPairFunction("toLayerX") {
        /**
         * One point is reused for every call on this instance, so calls on it must not overlap.
         * mapToLocal rewrites the point in place, and x is then read back from it.
         */
        private val scratchPoint = Point2()
        override fun compute(layer: Scope, x: Float, y: Float): Float? {
            // Any Scope that is not a Layer yields null.
            val target = layer as? Layer ?: return null
            scratchPoint.setXY(x, y)
            LayerTransformer.mapToLocal(target, scratchPoint)
            return scratchPoint.x
        }
    }

    private class ToLayerYFunction : LayerNumberPairFunction("toLayerY") {
        /**
         * Same mapping as toLayerX, but returns y, so getting both coordinates maps the point
         * twice.
         */
        private val scratchPoint = Point2()
        override fun compute(layer: Scope, x: Float, y: Float): Float? {
            val target = layer as? Layer ?: return null
            scratchPoint.setXY(x, y)
            LayerTransformer.mapToLocal(target, scratchPoint)
            return scratchPoint.y
        }
    }

    private class ToScreenXFunction : LayerNumberPairFunction("toScreenX") {
        /**
         * Uses mapToRoot where toLayerX uses mapToLocal, then reads x from this instance's reused
         * point.
         */
        private val scratchPoint = Point2()
        override fun compute(layer: Scope, x: Float, y: Float): Float? {
            val target = layer as? Layer ?: return null
            scratchPoint.setXY(x, y)
            LayerTransformer.mapToRoot(target, scratchPoint)
            return scratchPoint.x
        }
    }

    private class ToScreenYFunction : LayerNumberPairFunction("toScreenY") {
        /**
         * As toScreenX, but reads y from the mapped point.
         */
        private val scratchPoint = Point2()
        override fun compute(layer: Scope, x: Float, y: Float): Float? {
            val target = layer as? Layer ?: return null
            scratchPoint.setXY(x, y)
            LayerTransformer.mapToRoot(target, scratchPoint)
            return scratchPoint.y
        }
    }
}
