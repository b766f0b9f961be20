package org.netbeans.modules.debugger.jpda.evaluator;

import java.util.ArrayList;
import java.util.List;

/**
 * The program that EvaluatorTest debugs. It stops at the end of run(), where the locals below and
 * the fields are in scope.
 */
public class Debuggee {

    static String label = "debuggee";
    int count = 5;
    int total;
    int[] numbers = {10, 20, 30};
    int[] slots = new int[2];
    List items = new ArrayList();

    public String toString() {
        return "Debuggee " + count;
    }

    /**
     * Overloads of twice let the tests check that choose picks by argument type.
     */
    long twice(long x) {
        return 2 * x;
    }

    int twice(int x) {
        return 2 * x;
    }

    void run() {
        int i = 3;
        int n = 0;
        String s = "text";
        Object same = s;
        char c = 'a';
        // Starts at the byte maximum so b++ shows the wrap to -128.
        byte b = 127;
        // Uses every local, all assigned before the breakpoint at the method's last line location.
        System.out.println(i + n + s + same + c + b);
    }

    public static void main(String[] args) {
        new Debuggee().run();
    }
}
