/*
 * The four value types an expression node can declare and be coerced between.
 */
package app.expression.ast

enum class DataType {
    STRING, NUMBER, COLOR, LAYER;
}
