/*
 * Parses infix rule expressions into a tree of ValueNode and OperatorNode with a shunting-yard
 * pass, then evaluates that tree to a boolean. tokenize splits the text, and toAbstractSyntaxTree
 * sends each token either to the output list or to the operator stack. parseAsOperator,
 * parseOnRightParenthesis and offerOperator move operators from the stack to the output, and each
 * operator combines the two newest nodes. Operator actions take strings and return "true" or
 * "false", so inner results feed outer operators as text. Malformed input raises
 * InvalidExpressionException or InvalidSymbolException.
 */
package co.belrabex.hyperkyc.core

/**
 * Comparisons bind tighter than && and ||, so a == 1 && b == 2 groups as (a == 1) && (b == 2).
 */
private val DEFAULT_OPERATORS_MAP = mapOf(
    "==" to BinaryBooleanOperator(
        precedence = 2,
        action = { a, b -> (trimQuotes(a) == trimQuotes(b)).toString() },
    ),
    "!=" to BinaryBooleanOperator(
        precedence = 2,
        action = { a, b -> (trimQuotes(a) != trimQuotes(b)).toString() },
    ),
    ">" to BinaryBooleanOperator(
        precedence = 2,
        action = { a, b -> (toNumber(a) > toNumber(b)).toString() },
    ),
    "<" to BinaryBooleanOperator(
        precedence = 2,
        action = { a, b -> (toNumber(a) < toNumber(b)).toString() },
    ),
    ">=" to BinaryBooleanOperator(
        precedence = 2,
        action = { a, b -> (toNumber(a) >= toNumber(b)).toString() },
    ),
    "<=" to BinaryBooleanOperator(
        precedence = 2,
        action = { a, b -> (toNumber(a) <= toNumber(b)).toString() },
    ),
    "&&" to BinaryBooleanOperator(
        precedence = 1,
        action = { a, b -> (stringToBooleanStrict(trimQuotes(a)) && stringToBooleanStrict(trimQuotes(b))).toString() },
    ),
    "||" to BinaryBooleanOperator(
        precedence = 1,
        action = { a, b -> (stringToBooleanStrict(trimQuotes(a)) || stringToBooleanStrict(trimQuotes(b))).toString() },
    ),
)

/**
 * The right operand is popped first because the later operand sits on top. With fewer than two
 * nodes this returns false, which callers turn into InvalidExpressionException.
 */
private fun addOperator(output: MutableList<Node>, action: (String, String) -> String) : Boolean {
    val rightNode = output.removeLastOrNull() ?: return false
    val leftNode = output.removeLastOrNull() ?: return false
    output.add(OperatorNode(leftNode, action, rightNode))

    return true
}

/**
 * True means the stacked operator must be emitted before the incoming one: it has higher
 * precedence, or equal precedence when the incoming operator is left-associative.
 */
private fun checkPrecedence(topOperator: BinaryBooleanOperator, operator: BinaryBooleanOperator): Boolean {
    return topOperator.precedence > operator.precedence ||
            (topOperator.precedence == operator.precedence && operator.isLeftAssociative)
}

fun String.eval(): Boolean {
    // The root result must be exactly "true" or "false"; any other text makes toBooleanStrict
    // throw IllegalArgumentException.
    return toAbstractSyntaxTree().eval().toBooleanStrict()
}

fun String.isValue(): Boolean {
    // The operator symbols are excluded because the character class also admits '=', so "==" would
    // otherwise pass as a value.
    return Regex("[\\w.\\s'/+=-]+").matches(this) && !DEFAULT_OPERATORS_MAP.keys.contains(this)
}

private fun isBinaryOperator(symbol: String, operators: Map<String, Operator>): Boolean {
    return operators.keys.contains(symbol) && operators[symbol] is BinaryBooleanOperator
}

private fun offerOperator(
    output: MutableList<Node>,
    stack: MutableList<String>,
    exp: String,
    index: Int,
    operators: Map<String, Operator>
) {
    // With the default map, an unmatched "(" left on the stack has no entry, so it ends here as
    // InvalidExpressionException.
    val operator = operators[stack.removeLast()] ?: throw InvalidExpressionException(exp, index)
    return when (operator) {
        is BinaryBooleanOperator -> throwIfInvalid(addOperator(output, operator.action), exp, index)
    }
}

private fun parseAsOperator(
    tokenAsOperator: String,
    stack: MutableList<String>,
    output: MutableList<Node>,
    exp: String,
    index: Int,
    operators: Map<String, Operator>
) {
    // This map is rebuilt on each call; only binary operators carry a precedence to compare.
    val binaryOperators = mutableMapOf<String, BinaryBooleanOperator>()
    operators.map { (symbol, operator) ->
        if (operator is BinaryBooleanOperator) {
            binaryOperators += symbol to operator
        }
    }

    if (stack.isEmpty()) {
        stack.add(tokenAsOperator)
        return
    }

    val currentOperator = binaryOperators[tokenAsOperator]
        ?: throw InvalidSymbolException(tokenAsOperator, exp, index)

    var operator = stack.last()
    // The loop stops at "(" because it is not an operator key, which keeps operators inside a
    // group on the stack until ")" arrives.
    while (stack.isNotEmpty() && isBinaryOperator(operator, operators)) {
        val topOperator = binaryOperators[operator] ?: throw InvalidSymbolException(operator, exp, index)

        if (!checkPrecedence(topOperator, currentOperator)) {
            break
        }

        if (operator == "(") {
            break
        }

        offerOperator(output, stack, exp, index, binaryOperators)

        if (stack.isNotEmpty()) {
            operator = stack.last()
        }
    }
    stack.add(tokenAsOperator)
}

private fun parseOnRightParenthesis(
    stack: MutableList<String>,
    output: MutableList<Node>,
    exp: String,
    index: Int,
    operators: Map<String, Operator>
) {
    try {
        // stack.last() throws NoSuchElementException on an empty stack, which means the ")" had no
        // partner; the catch below converts that into InvalidExpressionException.
        while (stack.last() != "(") {
            if (stack.isEmpty()) {
                throw InvalidExpressionException(exp, index)
            }
            offerOperator(output, stack, exp, index, operators)
        }

        // pop left parenthesis if it exists
        if (stack.isNotEmpty() && stack.last() == "(") {
            stack.removeLast()
        }
    } catch (e: NoSuchElementException) {
        throw InvalidExpressionException(exp, index)
    }
}

private fun stringToBooleanStrict(string: Any): Boolean {
    // Takes Any because trimQuotes may return a Double; a Double, or any text other than true or
    // false, throws.
    return string.toString().toBooleanStrict()
}

private fun throwIfInvalid(
    valid: Boolean,
    exp: String,
    index: Int,
) {
    if (!valid) {
        throw InvalidExpressionException(exp, index)
    }
}

fun String.toAbstractSyntaxTree(
    operators: Map<String, Operator> = DEFAULT_OPERATORS_MAP
) : Node {
    // Input holding only parentheses or blanks is rejected before tokenizing.
    if (replace(Regex("[()]"), "").isBlank()) {
        throw InvalidExpressionException("", -1)
    }

    val output = mutableListOf<Node>()
    val stack = mutableListOf<String>()
    val tokens = tokenize()
    println("tokens: $tokens")

    // Tokens are joined without spaces, so index and exp in exceptions refer to this compacted
    // text, not to the caller's string.
    val exp = tokens.joinToString("")
    var index = 0

    for (token in tokens) {
        if (token.isValue()) {
            output.add(ValueNode(token))
        }
        else if (isBinaryOperator(token, operators)) {
            parseAsOperator(token, stack, output, exp, index, operators)
        }
        else if (token == "(") {
            stack.add(token)
        }
        else if (token == ")") {
            parseOnRightParenthesis(stack, output, exp, index, operators)
        }
        index += token.length
    }

    // Emits whatever remains on the stack once all tokens have been read.
    while (stack.isNotEmpty()) {
        offerOperator(output, stack, exp, index, operators)
    }

    // More than one leftover node means operands stood without an operator between them.
    return output.singleOrNull() ?: throw InvalidExpressionException(exp, index)
}

fun String.tokenize(): MutableList<String> {
    // values (optionally quoted), comparison and logical operators, and parentheses
    val tokens = Regex("('?(?=[\\w._\\s'/+-])[\\w._\\s'/+-]+(?<=[\\w._\\s'/+-])'?|==|&&|\\|\\||!=|<=|>=|>|<|''|\\(|\\))")
        .findAll(this).map { it.value.trim() }.filter { it.isNotBlank() }.toMutableList()

    return tokens
}

private fun trimQuotes(string: String): Any {
    // The two-quote token "''" is kept as it is, and other tokens lose their outer quotes. Numeric
    // text becomes a Double, so '5' == 5.0 is true because both sides turn into 5.0, while 'abc'
    // stays a String.
    val unquoted = if (!string.contentEquals("''")) string.trim('\'') else string
    return if (Regex("-?\\d+\\.?\\d*").matches(unquoted)) unquoted.toDouble() else unquoted
}

/**
 * The ordering operators' operand: quoted numbers count as numbers, and any other text throws
 * NumberFormatException.
 */
private fun toNumber(string: String): Double = trimQuotes(string).toString().toDouble()
