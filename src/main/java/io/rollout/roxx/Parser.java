/*
 * Evaluates roxx expressions written in prefix notation using a stack. The constructor fills a
 * name-to-handler map with built-in operators and with value-compare and regex extensions.
 * evaluateExpression tokenizes the text against that map's names, walks the tokens from last to
 * first pushing operands, and runs each operator's handler on the shared stack. Handlers pop their
 * operands and push one result, and the value left on top becomes the EvaluationResult. Exceptions
 * thrown while walking the tokens are logged and give a null result.
 */
package io.rollout.roxx;

import io.rollout.context.Context;
import io.rollout.logging.Logging;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class Parser {

    /**
     * A handler pops its operands, first operand first, and pushes its result. context is whatever
     * was passed to evaluateExpression and may be null.
     */
    public interface OperatorHandler {
        public void handle(Parser parser,
                           Stack stack,
                           Context context);
    }

    /**
     * Puts the delimiter between tokens but not before the first, so a and b joined with "," give
     * "a,b".
     */
    private static String join(CharSequence delimiter, Iterable<String> tokens) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Object token: tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    private Context context;
    /**
     * The keys also form the tokenizer's operator vocabulary, so adding an entry makes that word
     * parse as an operator.
     */
    private HashMap<String, OperatorHandler> operatorsMap = new HashMap<String, OperatorHandler>();

    public Parser() {
        setBasicOperators();
    }

    /**
     * addOperator overwrites existing entries. The two extension classes register last, so any
     * name they reuse replaces a built-in of the same name.
     */
    public void setBasicOperators() {
        addOperator("isUndefined", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                Object op1 = stack.pop();
                // Only the UNDEFINED token counts; any real value, including a string, pushes
                // false.
                if (!(op1 instanceof TokenType)) {
                    stack.push(false);
                    return;
                }
                stack.push(op1 == TokenType.UNDEFINED);
            }
        });

        addOperator("now", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                // Current epoch milliseconds, with scale 0 unlike numeric literals.
                stack.push(new BigDecimal(System.currentTimeMillis()));
            }
        });

        addOperator("and", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                Object op1 = stack.pop();
                Object op2 = stack.pop();

                // UNDEFINED operands become false. Both operands are popped and evaluated before
                // the test, so nothing short-circuits.
                if ((!(op1 instanceof Boolean)) && op1.equals(TokenType.UNDEFINED)) {
                    op1 = false;
                }
                if ((!(op2 instanceof Boolean)) && op2.equals(TokenType.UNDEFINED)) {
                    op2 = false;
                }

                stack.push(((Boolean) op1) && ((Boolean) op2));
            }
        });

        addOperator("or", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                Object op1 = stack.pop();
                Object op2 = stack.pop();

                if ((!(op1 instanceof Boolean)) && op1.equals(TokenType.UNDEFINED)) {
                    op1 = false;
                }
                if ((!(op2 instanceof Boolean)) && op2.equals(TokenType.UNDEFINED)) {
                    op2 = false;
                }

                stack.push(((Boolean) op1) || ((Boolean) op2));
            }
        });

        addOperator("ne", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                Object op1 = stack.pop();
                Object op2 = stack.pop();

                if ((!(op1 instanceof Boolean)) && op1.equals(TokenType.UNDEFINED)) {
                    op1 = false;
                }
                if ((!(op2 instanceof Boolean)) && op2.equals(TokenType.UNDEFINED)) {
                    op2 = false;
                }

                // The inverse of eq's equals test, applied after the same UNDEFINED-to-false step.
                stack.push(!op1.equals(op2));
            }
        });

        addOperator("eq", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                Object op1 = stack.pop();
                Object op2 = stack.pop();

                if ((!(op1 instanceof Boolean)) && op1.equals(TokenType.UNDEFINED)) {
                    op1 = false;
                }
                if ((!(op2 instanceof Boolean)) && op2.equals(TokenType.UNDEFINED)) {
                    op2 = false;
                }

                // Plain equals, so operands of different types are unequal. Numeric literals
                // compare by value because the tokenizer gives them all scale 10.
                stack.push(op1.equals(op2));
            }
        });

        addOperator("not", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                Object op1 = stack.pop();

                if ((!(op1 instanceof Boolean)) && op1.equals(TokenType.UNDEFINED)) {
                    op1 = false;
                }

                stack.push(!((Boolean) op1));
            }
        });

        addOperator("ifThen", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                // For "ifThen c a b" the condition is popped first, then the true branch, then the
                // false branch. Both branches were already evaluated before this runs.
                boolean conditionExpression = (Boolean) stack.pop();
                Object trueExpression = stack.pop();
                Object falseExpression = stack.pop();

                if (conditionExpression) {
                    stack.push(trueExpression);
                } else {
                    stack.push(falseExpression);
                }
            }
        });

        addOperator("inArray", new OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                Object op1 = stack.pop();
                Object op2 = stack.pop();

                // The second operand must be a list literal. For "inArray 2 [1, 2]", contains
                // compares BigDecimals with equals, which matches since both values have scale 10.
                if (!(op2 instanceof ArrayList)) {
                    stack.push(false);
                    return;
                }

                ArrayList array = (ArrayList) op2;
                stack.push(array.contains(op1));
            }
        });


        // Both extensions register their operators back on this parser through addOperator.
        new ValueCompareExtensions(this).extend();
        new RegularExpressionExtensions(this).extend();
    }

    public void addOperator(String operator, OperatorHandler handler) {
        operatorsMap.put(operator, handler);
    }

    public EvaluationResult evaluateExpression(String expression) {
        return evaluateExpression(expression, null);
    }

    public EvaluationResult evaluateExpression(String expression,
                                               Context context) {
        // A fresh stack per call, so the parser keeps no per-evaluation state beyond the operator
        // map.
        Stack stack = new CoreStack();
        // Built outside the try, so an exception raised while tokenizing reaches the caller
        // instead of becoming a null result.
        Deque<Node> tokens = new ArrayDeque<Node>(new TokenizedExpression(expression,
                operatorsMap.keySet())
                .getTokens());
        Object result = null;
        try
        {
            // Prefix notation: tokens are evaluated from last to first
            Iterator<Node> it = tokens.descendingIterator();
            while (it.hasNext()) {
                Node node = it.next();
                switch (node.getType()) {
                    case Rand:
                        stack.push(node.getValue());
                        break;

                    case Rator:
                        // A token is marked Rator only when its text is a key of operatorsMap, so
                        // normally a handler is found.
                        OperatorHandler handler = operatorsMap.get(node.getValue().toString());

                        if (null != handler) {
                            handler.handle(this, stack, context);
                        }
                        break;

                    default:
                        // An Unknown token ends the walk. The finally block still runs and returns
                        // a result wrapping null.
                        return null;
                }
            }

            // Values below the top are ignored. An empty stack throws here, and the catch logs it.
            result = stack.pop();
            if (result == TokenType.UNDEFINED) {
                result = null;
            }
        }
        catch (Exception e) {
            Logging.getLogger().warn("Roxx exception", e);
        } finally {
            // Because this return sits in finally, every path ends with an EvaluationResult,
            // including the early return above and any throwable from the loop.
            return new EvaluationResult(result);
        }
    }
}
