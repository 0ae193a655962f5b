/*
 * Holds one token of a parsed expression as a type tag and a value, both fixed at construction.
 */
package io.rollout.roxx;

/**
 * One token of an expression: an operand (Rand), an operator (Rator), or a token that is neither.
 */
public class Node {
    public enum Type { Rand, Rator, Unknown }

    private final Type type;
    private final Object value;

    public Node(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
