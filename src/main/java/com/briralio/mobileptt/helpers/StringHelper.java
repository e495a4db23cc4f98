/*
 * Provides a null-safe emptiness check and a debug formatter that prints bytes as unsigned hex, so
 * {10, -1} gives "[ 0x0A 0xFF ]".
 */
package com.briralio.mobileptt.helpers;

public class StringHelper {

    public static boolean isNullOrEmpty(String s){
        return s == null || s.isEmpty();
    }

    public static String print(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (byte b : bytes) {
            sb.append(String.format("0x%02X ", b));
        }
        sb.append("]");
        return sb.toString();
    }
}
