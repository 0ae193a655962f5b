/*
 * Splits a roxx expression into Node operands and operators for Parser. tokenize drives a
 * StringTokenizer that returns delimiters as tokens. Inside a string it switches the delimiter set
 * to the quote alone, so spaces and brackets stay part of the string. Bracketed lists and braced
 * maps are gathered in accumulator fields and emitted as single operands, and nodeFromToken
 * decides each token's kind. The working state lives in fields, so one tokenize run must finish
 * before another starts on the same object.
 */
package io.rollout.roxx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class TokenizedExpression {
    private static final String dictStartDelimiter = "{";
    private static final String dictEndDelimiter = "}";
    private static final String arrayStartDelimiter = "[";
    private static final String arrayEndDelimiter = "]";
    private static final String tokenDelimiters = dictStartDelimiter + dictEndDelimiter
            + arrayStartDelimiter + arrayEndDelimiter +"():, \t\r\n\"";
    private static final String stringDelimiter = "\"";
    private static final String escapedQuote = "\\\"";
    /**
     * Escaped quotes are swapped for this marker before tokenizing and swapped back inside string
     * tokens. The value therefore keeps its backslash: the quoted text a \"b\" yields a \"b\".
     */
    private static final String escapedQuotePlaceholder = "\\RO_Q";

    /**
     * Runs the tokenizer again on each call; nothing is cached.
     */
    public List<Node> getTokens() {
        return tokenize(expression);
    }

    public String getExpression() {
        return expression;
    }

    public TokenizedExpression(String expression, Set<String> operators) {
        this.expression = expression;
        this.operators = operators;
    }

    /**
     * Sends a node to the open map, the open list, or the result. Inside braces, nodes alternate
     * between key and value, so {"a": 1} stores key "a" with 1.0000000000. Commas and colons never
     * get here because they are dropped as delimiters.
     */
    private void pushNode(Node node)
    {
        if (dictAccumulator != null && dictKey == null) {
            dictKey = node.getValue().toString();
        } else if (dictAccumulator != null && dictKey != null) {
            dictAccumulator.put(dictKey, node.getValue());
            dictKey = null;
        } else if (arrayAccumulator != null) {
            arrayAccumulator.add(node.getValue());
        } else {
            resultList.add(node);
        }
    }

    private List<Node> tokenize(String expression) {
        // Resets every working field so that a previous run leaves no state behind.
        resultList = new ArrayList<Node>();
        dictAccumulator = null;
        arrayAccumulator = null;
        dictKey = null;

        String token = null;
        String prevToken;
        String delimitersToUse = tokenDelimiters;
        String delimiterToReset;

        // Escaped quotes are hidden so they don't end a string token
        String normalizedExpression = expression.replace(escapedQuote, escapedQuotePlaceholder);

        StringTokenizer tokenizer = new StringTokenizer(normalizedExpression,
                tokenDelimiters,
                true);
        boolean inString;

        while (tokenizer.hasMoreTokens()) {
            prevToken = token;
            token = tokenizer.nextToken(delimitersToUse);
            // inString reflects the mode before this token, so a closing quote is seen with
            // inString true.
            inString = delimitersToUse.equals(stringDelimiter);
            if (!inString && token.equals(dictStartDelimiter))
            {
                dictAccumulator = new ConcurrentHashMap<String, Object>();
            }
            else if (!inString && token.equals(dictEndDelimiter))
            {
                ConcurrentHashMap dictResult = dictAccumulator;
                dictAccumulator = null;
                pushNode(nodeFromToken(dictResult));
            }
            else if (!inString && token.equals(arrayStartDelimiter))
            {
                arrayAccumulator = new ArrayList<Object>();
            }
            else if (!inString && token.equals(arrayEndDelimiter))
            {
                ArrayList arrayResult = arrayAccumulator;
                arrayAccumulator = null;
                pushNode(nodeFromToken(arrayResult));
            }
            else if (token.equals(stringDelimiter))
            {
                // Two quotes in a row are an empty string. They are pushed as a quoted token so
                // nodeFromToken strips the quotes.
                if (prevToken != null && prevToken.equals(stringDelimiter))
                {
                    pushNode(nodeFromToken("\"\""));
                }
                // Flips between the full delimiter set and the quote alone.
                delimitersToUse = inString ? tokenDelimiters : stringDelimiter;
            }
            else if (delimitersToUse.equals(stringDelimiter))
            {
                // Text inside quotes goes straight to an operand without nodeFromToken, so a
                // quoted operator name or number stays a string.
                pushNode(new Node(Node.Type.Rand, token.replace(escapedQuotePlaceholder, escapedQuote)));
            }
            else if (!tokenDelimiters.contains(token))
            {
                pushNode(nodeFromToken(token));
            }
        }

        return resultList;
    }

    private Node nodeFromToken(Object o) {
        if (o instanceof ArrayList)
            return new Node(Node.Type.Rand, o);

        if (o instanceof ConcurrentHashMap)
            return new Node(Node.Type.Rand, o);

        // Operator names are checked before any literal form.
        if (operators.contains(o))
            return new Node(Node.Type.Rator, o);

        if (o instanceof String) {
            String s = (String) o;
            TokenType tokenType = TokenType.fromToken(s);

            // These literal checks are case-sensitive. "TRUE" is classed BOOLEAN by fromToken, but
            // no branch below handles that type, so it becomes an Unknown node.
            if (s.equals("true"))
                return new Node(Node.Type.Rand, true);

            if (s.equals("false"))
                return new Node(Node.Type.Rand, false);

            if (s.equals("undefined"))
                return new Node(Node.Type.Rand, TokenType.UNDEFINED);

            if (tokenType == TokenType.STRING)
                return new Node(Node.Type.Rand, s.substring(1, s.length() - 1));

            if (tokenType == TokenType.NUMBER) {
                try {
                    // Every number is set to scale 10, so "3" and "3.0" both become 3.0000000000
                    // and are equal under equals. Digits past the tenth decimal are rounded half
                    // up.
                    return new Node(Node.Type.Rand, new BigDecimal(s).setScale(10, BigDecimal.ROUND_HALF_UP));
                } catch (NumberFormatException ne) {
                    throw new IllegalArgumentException(String.format("Excepted Number, got '%s' (%s)", s, TokenType.fromToken(s)));
                }
            }
        }

        // Parser stops on this Unknown type and returns a null result.
        return new Node(Node.Type.Unknown, null);
    }

    private final Set<String> operators;
    private final String expression;

    /**
     * Per-run working state that tokenize resets at the start of each run.
     */
    private ArrayList resultList;
    private ArrayList arrayAccumulator;
    private ConcurrentHashMap dictAccumulator;
    private String dictKey;
}
