/*
 * Stores formula functions and resolves calls by trying an exact signature lookup first, then a
 * scan that allows conversions. register feeds both the exact-key map and the ordered overload
 * list, and it records a listable signature for functions that are not hidden.
 */
package app.expr.functions

import app.expression.ast.DataType
import app.expression.FunctionSignature
import io.vallavo.core.utils.CharClassifier

/// Registry used to find available functions.
public class FunctionRegistry {

    private val byKey = mutableMapOf<String, FormulaFunction>()
    private val entries = mutableListOf<OverloadEntry>()
    private val signatures = mutableListOf<FunctionSignature>()

    /**
     * Builds keys shaped name(T1,T2) from each type's string form; a null type appears as null, so
     * calls with unknown types fall through to the scan.
     */
    private fun signatureKey(name: String, argumentTypes: List<DataType?>): String {
        val builder = StringBuilder()
        builder.append(name)
        builder.append("(")
        argumentTypes.forEachIndexed { index, argumentType ->
            if (index > 0) builder.append(",")
            builder.append(argumentType)
        }
        builder.append(")")
        return builder.toString()
    }

    public fun find(name: String, argumentTypes: List<DataType?>, allowUnknown: Boolean): FormulaFunction? {
        byKey[signatureKey(name, argumentTypes)]?.let { return it }

        // The fallback returns the earliest registered overload with compatible types, so
        // registration order decides ambiguous calls.
        return entries.firstOrNull { entry ->
            entry.name == name && entry.function.matches(argumentTypes, allowUnknown)
        }?.function
    }

    public fun register(argumentTypes: List<DataType>, function: FormulaFunction, hidden: Boolean = false) {
        val name = function.name
        val entry = OverloadEntry(name, argumentTypes, function)
        entries.add(entry)
        // Re-registering the same key replaces the exact-lookup entry, while the older entry stays
        // ahead of it in the fallback list.
        byKey[signatureKey(name, argumentTypes)] = function
        // Hidden functions are not listed in the signatures
        if (!hidden && CharClassifier.isAsciiLetter(name[0])) {
            signatures.add(entry.toSignature())
        }
    }
}
