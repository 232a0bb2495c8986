package co.belrabex.hyperkyc.core

/**
 * A node of a rule's syntax tree. Every node evaluates to a string, so results can feed the next
 * operator.
 */
interface Node {
    fun eval(): String
}

class ValueNode(val value: String) : Node {
    override fun eval(): String = value
}

class OperatorNode(
    val left: Node,
    val action: (String, String) -> String,
    val right: Node,
) : Node {
    override fun eval(): String = action(left.eval(), right.eval())
}
