/*
 * Sealed operator type; binary operators carry precedence, a string action and associativity.
 */
package co.belrabex.hyperkyc.core

sealed class Operator

class BinaryBooleanOperator(
    val precedence: Int,
    val action: (String, String) -> String,
    val isLeftAssociative: Boolean = true,
) : Operator()
