/*
 * Registers the property operator on a Parser. Names are resolved through the repository at
 * evaluation time, so properties added after extend are still found.
 */
package io.rollout.properties.roxx;

import io.rollout.context.Context;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.roxx.Parser;
import io.rollout.roxx.TokenType;

import java.math.BigDecimal;
import java.util.Stack;

/**
 * Adds property(name) to a parser: the value of that custom property for the evaluation context.
 */
public class PropertiesExtensions {
    private Parser parser;
    private CustomPropertiesRepository customPropertiesRepository;

    public PropertiesExtensions(Parser parser, CustomPropertiesRepository customPropertiesRepository) {
        this.parser = parser;
        this.customPropertiesRepository = customPropertiesRepository;
    }

    public void extend() {
        parser.addOperator("property", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack stack, Context context) {
                // The operand is the name on top of the stack; a non-string operand throws
                // ClassCastException.
                String propertyName = (String) stack.pop();
                CustomProperty property = customPropertiesRepository.getCustomProperty(propertyName);
                Object value = property == null ? null : property.getValue(context);
                // An unknown name and a generator that returns null both give undefined; for
                // example, a computed country property with no country in the context.
                if (value == null) {
                    stack.push(TokenType.UNDEFINED);
                    return;
                }
                // Numbers take the scale that TokenizedExpression gives number literals, so eq and
                // the comparisons match them.
                if (property.getType() == CustomProperty.Type.INT || property.getType() == CustomProperty.Type.DOUBLE) {
                    // Going through toString keeps a Double's printed digits. For example, INT 12
                    // becomes 12.0000000000 and DOUBLE 0.1 becomes 0.1000000000, not the binary
                    // expansion of 0.1. HALF_UP applies only beyond ten decimals: 1.23456789015
                    // becomes 1.2345678902.
                    value = new BigDecimal(value.toString()).setScale(10, BigDecimal.ROUND_HALF_UP);
                }
                stack.push(value);
            }
        });
    }
}
