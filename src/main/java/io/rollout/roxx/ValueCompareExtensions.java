/*
 * Registers ten comparison operators on a parser, each built by addComparison from a compare
 * function and three booleans giving the result for less, equal and greater. The handler pops two
 * operands, compares them as BigDecimal numbers or as dotted version strings, and pushes one
 * boolean back. The operators are known to the parser only after extend has run.
 */
package io.rollout.roxx;

import io.rollout.context.Context;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Stack;

/**
 * Adds number comparisons (lt, lte, gt, gte) and version comparisons (semverNe, semverEq,
 * semverLt, semverLte, semverGt, semverGte) to a parser. An operand of another kind, or a version
 * that is not dot-separated numbers, gives false.
 */
public class ValueCompareExtensions {
    private Parser parser;

    public ValueCompareExtensions(Parser parser) {
        this.parser = parser;
    }

    public void extend() {
        addComparison("lt", false, true, false, false);
        addComparison("lte", false, true, true, false);
        addComparison("gt", false, false, false, true);
        addComparison("gte", false, false, true, true);
        // semverNe is true for less and greater and false for equal, yet like the others it gives
        // false when either operand is not a version.
        addComparison("semverNe", true, true, false, true);
        addComparison("semverEq", true, false, true, false);
        addComparison("semverLt", true, true, false, false);
        addComparison("semverLte", true, true, true, false);
        addComparison("semverGt", true, false, false, true);
        addComparison("semverGte", true, false, true, true);
    }

    /**
     * The result for the leftmost argument being less than, equal to or greater than the other.
     */
    private void addComparison(String operator, final boolean versions, final boolean whenLess, final boolean whenEqual, final boolean whenGreater) {
        parser.addOperator(operator, new Parser.OperatorHandler() {
            public void handle(Parser parser, Stack stack, Context context) {
                // op1 is the top of the stack and is compared against op2. For example, semverLt
                // with op1 "1.2" and op2 "1.10" compares 2 with 10 at the second part, gets -1 and
                // pushes whenLess, true.
                Object op1 = stack.pop();
                Object op2 = stack.pop();

                Integer comparison = versions ? compareVersions(op1, op2) : compareNumbers(op1, op2);
                // null means the operands can't be compared, so false is pushed whatever the three
                // flags say.
                if (comparison == null) {
                    stack.push(false);
                } else {
                    stack.push(comparison < 0 ? whenLess : comparison == 0 ? whenEqual : whenGreater);
                }
            }
        });
    }

    private static Integer compareNumbers(Object op1, Object op2) {
        if (!(op1 instanceof BigDecimal) || !(op2 instanceof BigDecimal)) {
            return null;
        }
        // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare equal.
        return ((BigDecimal) op1).compareTo((BigDecimal) op2);
    }

    /**
     * "1.10.0" is above "1.9", and missing parts count as 0, so "1.2" equals "1.2.0".
     */
    private static Integer compareVersions(Object op1, Object op2) {
        // The pattern rejects empty strings, signs, letters and empty parts such as "1..2" or
        // "1.", so split never yields an empty part.
        if (!(op1 instanceof String) || !(op2 instanceof String)
                || !((String) op1).matches("\\d+(\\.\\d+)*") || !((String) op2).matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        String[] parts1 = ((String) op1).split("\\.");
        String[] parts2 = ((String) op2).split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // BigInteger keeps a part of any length from overflowing. The shorter version is
            // padded with 0, so "1.2" against "1.2.0" ends comparing 0 with 0.
            BigInteger part1 = new BigInteger(i < parts1.length ? parts1[i] : "0");
            BigInteger part2 = new BigInteger(i < parts2.length ? parts2[i] : "0");
            int comparison = part1.compareTo(part2);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }
}
