/*
 * Checks that ConsoleUtil.getInput prints its prompt, rejects a line that fails the given pattern,
 * prints a retry message, and returns the first line that passes, with System.in and System.out
 * swapped for in-memory streams.
 */
package com.lorvato.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * @description 控制台输入不符合格式时重新询问
 **/
class ConsoleUtilTest {

    @Test
    void asksAgainUntilInputMatches() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The line "order" does not match "user.*", so getInput must print the retry message and
        // read the second line, "user;order".
        System.setIn(new ByteArrayInputStream("order\nuser;order\n".getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            assertEquals("user;order", ConsoleUtil.getInput("表名", "user.*"));
        } finally {
            // Restoring both streams in finally keeps a failed assertion from leaving later tests
            // on the fake streams.
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals("-》表名《-\n-》格式不正确，请重新输入《-\n", printed.toString("UTF-8"));
    }
}
