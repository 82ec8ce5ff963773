/*
 * AND of the added conditions in insertion order, stopping at the first false; with none added it
 * is false.
 */
package ui.animation.condition

class CompositeCondition : Condition {
    private val conditions = mutableListOf<Condition>()

    override fun isSatisfied(): Boolean {
        if (conditions.isEmpty()) return false
        return conditions.all { it.isSatisfied() }
    }

    fun addCondition(expr: Condition) {
        conditions += expr
    }
}
