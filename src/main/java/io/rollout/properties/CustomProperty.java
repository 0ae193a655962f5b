/*
 * Wraps a name, a type and a generator. The context-free constructor adapts a plain generator into
 * a context-taking one, so getValue has a single path. Values are never stored.
 */
package io.rollout.properties;

import io.rollout.context.Context;

/**
 * A named, typed value that rules read with the property operator. Its generator runs on every
 * evaluation.
 */
public class CustomProperty<T> {

    /**
     * INT and DOUBLE values are turned into BigDecimal by the property operator, and the other
     * types are pushed as they are. BUID hashes the type together with the name.
     */
    public enum Type { STRING, SEMVER, BOOL, INT, DOUBLE }

    private final String name;
    private final Type type;
    private final CustomPropertyGeneratorWithContext<T> generator;

    public CustomProperty(String name, Type type, final CustomPropertyGenerator<T> generator) {
        this(name, type, new CustomPropertyGeneratorWithContext<T>() {
            @Override
            public T generateProperty(Context context) {
                // The context is ignored, so the value depends only on the plain generator.
                return generator.generateProperty();
            }
        });
    }

    public CustomProperty(String name, Type type, CustomPropertyGeneratorWithContext<T> generator) {
        this.name = name;
        this.type = type;
        this.generator = generator;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public T getValue(Context context) {
        // Runs the generator on each call, so a computed property can give a different value in
        // every evaluation; for example, a country read from the context follows the current
        // context.
        return generator.generateProperty(context);
    }
}
