/*
 * Writes a message to standard output prefixed by the class name, function name and current local
 * time, each in brackets.
 */
package com.sydanor.discoveryagentclient;

import java.time.LocalDateTime;

public class Print {

    public static void print(String className, String functionName, Object msg) {
        String message = "[" + className + "][" + functionName + "][" + LocalDateTime.now() + "] " + msg;
        System.out.println(message);
    }
}
