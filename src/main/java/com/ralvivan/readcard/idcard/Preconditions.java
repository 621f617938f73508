/*
 * Static argument check; the class cannot be instantiated.
 */
package com.ralvivan.readcard.idcard;

public final class Preconditions {

    private Preconditions() {
    }

    /** 条件不成立时抛出 IllegalArgumentException, 消息为 message */
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
