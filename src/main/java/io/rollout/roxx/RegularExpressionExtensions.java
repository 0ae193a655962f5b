/*
 * Adds a "match" operator to a Parser that tests a string against a regular expression with letter
 * flags. Parser's setBasicOperators creates this class and calls extend, which registers the
 * handler by name.
 */
package io.rollout.roxx;

import io.rollout.context.Context;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularExpressionExtensions {
    private Parser parser;

    public RegularExpressionExtensions(Parser parser) {
        this.parser = parser;
    }

    public void extend() {
        parser.addOperator("match", new Parser.OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                // Popped in prefix order: "match s p f" yields the subject, then the pattern, then
                // the flags.
                Object op1 = stack.pop();
                Object op2 = stack.pop();
                Object op3 = stack.pop();

                // All three operands are already popped, so a non-string operand consumes them all
                // and pushes false.
                if (!(op1 instanceof String) ||
                        !(op2 instanceof String) ||
                        !(op3 instanceof String)) {
                    stack.push(false);
                    return;
                }

                String string = (String) op1;
                String pattern = (String) op2;
                String flags = (String) op3;

                int options = 0;
                // Each known letter adds a java.util.regex flag and any other letter is ignored,
                // so "ig" acts like "i".
                for (int i = 0; i < flags.length(); i++) {
                    char flag = flags.charAt(i);
                    if (flag == 'i') {
                        options |= Pattern.CASE_INSENSITIVE;
                    }
                    if (flag == 'x') {
                        options |= Pattern.COMMENTS;
                    }
                    if (flag == 's') {
                        options |= Pattern.DOTALL;
                    }
                    if (flag == 'm') {
                        options |= Pattern.MULTILINE;
                    }
                    if (flag == 'w') {
                        options |= Pattern.UNICODE_CASE;
                    }
                }

                // The pattern is compiled on every call. An invalid pattern throws
                // PatternSyntaxException, which evaluateExpression catches, giving a null result.
                Pattern regex = Pattern.compile(pattern, options);
                Matcher matcher = regex.matcher(string);
                // find succeeds on a match anywhere in the subject, so "abc" against "b" is true;
                // anchors are needed to require a whole-string match.
                stack.push(matcher.find());
            }
        });
    }
}
