/*
 * Stack for the roxx evaluator that stores null as the string "undefined". pop and peek return
 * "undefined" for any null entry, so they never return null.
 */
package io.rollout.roxx;

import java.util.Stack;

public class CoreStack extends Stack {

    @Override
    public Object push(Object item) {
        if (item == null) {
            return super.push("undefined");
        }
        return super.push(item);
    }

    @Override
    public synchronized Object pop() {
        Object poppedValue = super.pop();
        if (poppedValue == null) {
            return "undefined";
        }
        return poppedValue;
    }

    @Override
    public synchronized Object peek() {
        Object peekedValue = super.peek();
        if (peekedValue == null) {
            return "undefined";
        }
        return peekedValue;
    }
}
