/*
 * Adds a budget check to ResourceDrawable, answered by each subclass.
 */
package io.vallavo.engine.play.drawable

abstract class BudgetDrawable(resourceId: String) : ResourceDrawable(resourceId) {

    abstract fun fitsBudget(budget: Long): Boolean
}
