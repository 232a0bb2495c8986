/*
 * Tests the rule expression extensions tokenize, toAbstractSyntaxTree, eval and isValue. It covers
 * comparisons joined by && and ||, left folding at equal precedence, quoted against numeric
 * values, and the exceptions for malformed input.
 */
package co.belrabex.hyperkyc.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleEvaluatorTest {

    @Test
    fun evaluatesRules() {
        // Unquoted a equals a, and 5 > 3 makes the bracketed part true whatever the string
        // comparison gives.
        assertTrue("a == a && (5 > 3 || 'x' != 'x')".eval())
        assertFalse("'abc' == 'abd'".eval())
    }

    @Test
    fun precedenceAndLeftFolding() {
        // && and || share precedence 1 and fold left: (true || false) && false
        assertFalse("1 == 1 || 1 == 2 && 2 == 3".eval())
        // Folding left: (false && false) || true is true.
        assertTrue("1 == 2 && 2 == 3 || 1 == 1".eval())
        assertEquals(listOf("a", "==", "b", "&&", "(", "c", "!=", "'d'", ")"), "a == b && (c != 'd')".tokenize())
        val tree = "a == b && c == c".toAbstractSyntaxTree() as OperatorNode
        // Subtrees evaluate to the strings "true" and "false".
        assertEquals("false", tree.left.eval())
        assertEquals("true", tree.right.eval())
    }

    @Test
    fun quotedAndNumericComparison() {
        // The test expects quotes stripped and numbers compared by value, so '5' equals 5.0.
        assertTrue("'5' == 5.0".eval())
        assertTrue("10 >= 9.5 && 2 <= 2".eval())
        assertTrue("'5' > 3".eval())
        assertFalse("'' == x".eval())
        assertTrue("abc".isValue())
        assertFalse("==".isValue())
        assertFalse("(".isValue())
    }

    @Test
    fun malformedInputThrows() {
        assertThrows<InvalidExpressionException> { "()".toAbstractSyntaxTree() }
        assertThrows<InvalidExpressionException> { "a == ".toAbstractSyntaxTree() }
        assertThrows<InvalidExpressionException> { "a == b)".toAbstractSyntaxTree() }
        assertThrows<InvalidExpressionException> { "(a == b".toAbstractSyntaxTree() }
        // A lone value with no operator fails in eval with IllegalArgumentException, not
        // InvalidExpressionException.
        assertThrows<IllegalArgumentException> { "abc".eval() }
    }

    /**
     * Passes only if the block throws a T; any other throwable, or no throw at all, fails the
     * test.
     */
    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return
            throw AssertionError("expected ${T::class.simpleName}, got $e")
        }
        throw AssertionError("expected ${T::class.simpleName}")
    }
}
