/*
 * Takes a name, return type and argument types but stores none of them.
 */
package app.expression

class FunctionSignature(
    name: String, returnType: String, argumentsTypes: Array<String>
) {
}
