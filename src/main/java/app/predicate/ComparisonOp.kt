package app.predicate

/**
 * Four comparison operator constants: BT, GTE, LTE and NBT.
 */
enum class ComparisonOp {
    BT, GTE, LTE, NBT
}
