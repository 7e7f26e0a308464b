/*
 * Prints a prompt to the console, then reads one whitespace-delimited token from standard input
 * and asks again until the token matches the given regular expression.
 */
package com.lorvato.common;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Scanner;

/**
 * @description 控制台相关工具类
 **/
public class ConsoleUtil {

    private ConsoleUtil() {
    }

    /**
     * 输入框
     *
     * @param inputTip    输入提示信息
     * @param verifyRegex 合法性验证
     * @return 输入内容
     */
    public static String getInput(String inputTip, String verifyRegex) {
        Scanner scanner = new Scanner(System.in);
        System.out.println(StrUtil.format("-》{}《-", inputTip));
        // Scanner.next stops at whitespace, so an answer can never contain spaces, and it throws
        // if standard input is closed.
        String input = scanner.next();
        while (!ReUtil.isMatch(verifyRegex, input)) {
            System.out.println("-》格式不正确，请重新输入《-");
            input = scanner.next();
        }
        return input;
    }
}
