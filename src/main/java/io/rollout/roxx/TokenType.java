/*
 * Classifies a raw token as string, number, boolean or undefined by matching the whole token
 * against each type's regex. toString gives the type name, for example NumberType.
 */
package io.rollout.roxx;

import java.util.Locale;
import java.util.regex.Pattern;

public enum TokenType {
    NOT_A_TYPE("NOT_A_TYPE", ""),
    STRING("StringType", "\"((\\\\.)|[^\\\\\\\\\"])*\""),
    /**
     * Optional minus, digits, then an optional fraction with digits on both sides of the dot:
     * "-2.5" and "7" match, ".5" and "1e3" do not.
     */
    NUMBER("NumberType", "[\\-]{0,1}\\d+[\\.]\\d+|[\\-]{0,1}\\d+"),
    BOOLEAN("BooleanType", String.format("%s|%s", Boolean.TRUE.toString(), Boolean.FALSE.toString())),
    UNDEFINED("UndefinedType", "undefined")
    ;

    private final String text;
    private final Pattern pattern;

    /**
     * Lowercases first, so "TRUE" is classed BOOLEAN. Types are tried in the order STRING, NUMBER,
     * BOOLEAN, UNDEFINED. A null token or no match gives NOT_A_TYPE.
     */
    public static TokenType fromToken(String token) {
        if (token != null) {
            String testedToken = token.toLowerCase(Locale.ENGLISH);
            if (STRING.pattern.matcher(testedToken).matches()) {
                return STRING;
            } else if (NUMBER.pattern.matcher(testedToken).matches()) {
                return NUMBER;
            } else if (BOOLEAN.pattern.matcher(testedToken).matches()) {
                return BOOLEAN;
            } else if (UNDEFINED.pattern.matcher(testedToken).matches()) {
                return UNDEFINED;
            }
        }

        return NOT_A_TYPE;
    }

    TokenType(String text, String pattern) {
        this.text = text;
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public String toString() {
        return text;
    }

    public Pattern pattern() {
        return this.pattern;
    }
}
