/*
 * IllegalArgumentException subclasses whose messages quote the expression, the index and, for a
 * symbol error, the symbol.
 */
package co.belrabex.hyperkyc.core

class InvalidExpressionException(exp: String, index: Int) :
    IllegalArgumentException("Invalid expression '$exp' at index $index")

class InvalidSymbolException(symbol: String, exp: String, index: Int) :
    IllegalArgumentException("Invalid symbol '$symbol' in '$exp' at index $index")
