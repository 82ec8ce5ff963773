/*
 * Holds four values of one type in a fixed slot order, with read access and bulk conversion from
 * another Quad.
 */
package app.layout

open class Quad<T>(first: T, second: T, third: T, fourth: T) {
    private var first: T = first
    private var second: T = second
    private var third: T = third
    private var fourth: T = fourth

    fun getFirst(): T {
        return first
    }

    fun getSecond(): T {
        return second
    }

    fun getThird(): T {
        return third
    }

    fun getFourth(): T {
        return fourth
    }

    /**
     * Tests the slots from first to fourth and stops at the first match.
     */
    fun anyMatches(predicate: (T) -> Boolean): Boolean =
        predicate(first) || predicate(second) || predicate(third) || predicate(fourth)

    /**
     * 다른 Quad 값을 복사한다.
     */
    fun <U> convertFrom(src: Quad<U>, valueConverter: (U) -> T) {
        // Each slot is filled from the same slot of src, so the order of the source is kept.
        this.first = valueConverter(src.first)
        this.second = valueConverter(src.second)
        this.third = valueConverter(src.third)
        this.fourth = valueConverter(src.fourth)
    }
}
