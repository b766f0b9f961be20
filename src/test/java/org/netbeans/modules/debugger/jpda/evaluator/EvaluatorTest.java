/*
 * Runs Debuggee in a separate JVM under JDI and checks JavaParser.evaluate against it. The checks
 * go through one VMEngine shared by every test. stopDebuggee must finish first: it leaves Debuggee
 * suspended at a breakpoint on the last line location of run(), and exitDebuggee ends that JVM.
 * Assignments write into the suspended program, so a changed local or field stays changed for
 * later tests. Each variable a test writes is read only within that same test.
 */
package org.netbeans.modules.debugger.jpda.evaluator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.Location;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.ClassPrepareRequest;
import java.util.List;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Launches Debuggee in a new JVM, stops it at the end of its run() and evaluates expressions
 * there, as a debugger does.
 */
public class EvaluatorTest {

    private static VirtualMachine vm;
    private static VMEngine engine;
    /**
     * The source line of the breakpoint, handed to the example program so that it stops at the
     * same place.
     */
    private static int stopLine;

    @BeforeClass
    public static void stopDebuggee() throws Exception {
        LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("main").setValue(Debuggee.class.getName());
        arguments.get("options").setValue("-cp target/test-classes");
        vm = connector.launch(arguments);
        ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
        prepare.addClassFilter(Debuggee.class.getName());
        prepare.enable();
        while (engine == null) {
            EventSet events = vm.eventQueue().remove();
            for (Event event : events) {
                if (event instanceof ClassPrepareEvent) {
                    // Debuggee declares a single run(); allLineLocations is ordered by code index,
                    // so the last entry comes after all of run()'s locals are assigned.
                    List<Location> lines = ((ClassPrepareEvent) event).referenceType().methodsByName("run").get(0)
                        .allLineLocations();
                    vm.eventRequestManager().createBreakpointRequest(lines.get(lines.size() - 1)).enable();
                    stopLine = lines.get(lines.size() - 1).lineNumber();
                } else if (event instanceof BreakpointEvent) {
                    engine = new VMEngine(((BreakpointEvent) event).thread());
                }
            }
            // The breakpoint's event set is left unresumed, which keeps the thread suspended;
            // VMEngine reads frames and invokes methods only in a suspended thread.
            if (engine == null) {
                events.resume();
            }
        }
    }

    @AfterClass
    public static void exitDebuggee() {
        vm.exit(0);
    }

    /** The value's text and type, as a debugger shows them. */
    private static String eval(String expression) throws EvaluateException {
        RemoteValue value = JavaParser.evaluate(expression, engine);
        // A Null value's toString gives null, which concatenation prints as "null".
        return value.toString(engine) + " (" + value.typeName() + ")";
    }

    private static String error(String expression) {
        try {
            JavaParser.evaluate(expression, engine);
        } catch (EvaluateException e) {
            return e.getMessage();
        }
        // fail throws, so the return below is never reached.
        fail(expression + " gave no error");
        return null;
    }

    @Test
    public void exampleEvaluatesInTheStoppedFrame() throws Exception {
        // The example runs in its own debuggee JVM, so its "i = 7" leaves this test's i at 3.
        Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
            "example/Evaluate.java", "target/test-classes", Debuggee.class.getName() + ":" + stopLine,
            "i = 7", "i * 2", "nothing").start();
        String output = new String(example.getInputStream().readAllBytes());
        // Each line is the expression, " = ", the value and the type; "nothing" is unknown and
        // prints the message instead.
        assertEquals("i = 7 = 7 (int)\ni * 2 = 14 (int)\nnothing: Unknown name nothing\n", output);
        assertEquals(0, example.waitFor());
    }

    @Test
    public void literalsAndArithmeticPromote() throws Exception {
        assertEquals("3 (int)", eval("7 / 2"));
        assertEquals("3.5 (double)", eval("7.0 / 2"));
        assertEquals("98 (int)", eval("'a' + 1"));
        assertEquals("7 (int)", eval("1 + 2 * 3"));
        // Subtraction groups to the left: (1 - 2) - 3 gives -4.
        assertEquals("-4 (int)", eval("1 - 2 - 3"));
        assertEquals("4 (int)", eval("(i) + 1"));
    }

    @Test
    public void readsLocalsFieldsAndArrayElements() throws Exception {
        assertEquals("3 (int)", eval("i"));
        assertEquals("5 (int)", eval("this.count"));
        assertEquals("debuggee (java.lang.String)", eval("label"));
        assertEquals("20 (int)", eval("numbers[1]"));
        assertEquals("3 (int)", eval("numbers.length"));
    }

    @Test
    public void assignmentsChangeTheProgram() throws Exception {
        assertEquals("4 (int)", eval("n = s.length()"));
        assertEquals("7 (int)", eval("s.length() + i"));
        // n goes 4 to 9; n++ then yields 9 and leaves 10, and --n brings it back to 9.
        assertEquals("9 (int)", eval("n += 5"));
        assertEquals("9 (int)", eval("n++"));
        assertEquals("9 (int)", eval("--n"));
        assertEquals("9 (int)", eval("n"));
        // Assignment groups to the right, so slots[1] gets 12 first and total then receives that
        // same 12.
        assertEquals("12 (int)", eval("total = slots[1] = 12"));
        assertEquals("24 (int)", eval("total + slots[1]"));
    }

    @Test
    public void callsMethodsAndCreatesObjects() throws Exception {
        assertEquals("42 (int)", eval("twice(21)"));
        // 2L is a long and matches twice(long) exactly, where 21 above matched twice(int).
        assertEquals("4 (long)", eval("this.twice(2L)"));
        assertEquals("8 (int)", eval("label.length()"));
        assertEquals("4 (int)", eval("Math.max(3, 4)"));
        // No max overload takes (int, long) exactly; a long result shows the int 3 was widened.
        assertEquals("4 (long)", eval("Math.max(3, 4L)"));
        assertEquals("2 (int)", eval("new Debuggee().twice(1)"));
        assertEquals("ba (java.lang.String)", eval("new StringBuilder(\"ab\").reverse().toString()"));
    }

    @Test
    public void concatenatesWithTheObjectsOwnToString() throws Exception {
        assertEquals("Debuggee 5: text null (java.lang.String)", eval("this + \": \" + s + ' ' + null"));
    }

    @Test
    public void castsInstanceofAndObjectEquality() throws Exception {
        // 300 keeps its low eight bits: 300 - 256 = 44.
        assertEquals("44 (byte)", eval("(byte) 300"));
        assertEquals("text (java.lang.String)", eval("(String) same"));
        assertEquals("true (boolean)", eval("items instanceof java.util.Collection && items instanceof java.util.AbstractCollection"));
        // isInstanceOf is true only for objects, so null never matches.
        assertEquals("false (boolean)", eval("null instanceof Object"));
        assertEquals("true (boolean)", eval("same == s"));
        assertEquals("Cannot cast java.lang.String to java.util.List", error("(java.util.List) same"));
    }

    @Test
    public void reportsWrongExpressions() {
        assertEquals("Syntax error: unexpected <EOF> at column 3", error("1 +"));
        assertTrue(error("a # b").startsWith("Cannot read the expression: "));
        assertEquals("Operator ! cannot be applied to int", error("!5"));
        assertEquals("Unknown name nothing", error("nothing + 1"));
        assertEquals("Index 3 is out of bounds for length 3", error("numbers[3]"));
        assertEquals("The call threw java.lang.StringIndexOutOfBoundsException", error("s.charAt(9)"));
        assertEquals("No method twice in org.netbeans.modules.debugger.jpda.evaluator.Debuggee takes these arguments",
                     error("twice(s)"));
    }

    @Test
    public void comparesIntsAsInts() throws Exception {
        // 16777217 has no exact float, so compared as floats it would equal 16777216.
        assertEquals("false (boolean)", eval("16777217 == 16777216"));
        // As floats both values would round to 2147483648.0 and the comparison would be false.
        assertEquals("true (boolean)", eval("2147483647 > 2147483646"));
    }

    @Test
    public void referenceInequalityNegatesEquality() throws Exception {
        assertEquals("false (boolean)", eval("same != s"));
        // label holds "debuggee" and s holds "text", which are different objects.
        assertEquals("true (boolean)", eval("label != s"));
    }

    @Test
    public void incrementAndDecrementKeepTheOperandsType() throws Exception {
        assertEquals("b (char)", eval("++c"));
        // b++ yields 127 and wraps b to -128 as a byte; b-- then yields -128 and restores 127.
        assertEquals("127 (byte)", eval("b++"));
        assertEquals("-128 (byte)", eval("b--"));
        assertEquals("127 (byte)", eval("b"));
        assertEquals("b (char)", eval("c"));
    }

    @Test
    public void shortCircuitSkipsTheRightOperand() throws Exception {
        // Evaluating 1 / 0 would raise an error, so these results show the right operand was never
        // evaluated.
        assertEquals("false (boolean)", eval("false && 1 / 0 == 0"));
        assertEquals("true (boolean)", eval("true || 1 / 0 == 0"));
        assertEquals("2 (int)", eval("i > 2 ? 2 : 1 / 0"));
    }

    @Test
    public void resolvesStringAndCharacterEscapes() throws Exception {
        // \101 is octal 65, which is 'A'; an octal escape stops before it passes 377, so \400
        // reads as \40 (space) followed by '0'.
        assertEquals("a\tb\"A 0 (java.lang.String)", eval("\"a\\tb\\\"\\101\\400\""));
        assertEquals("\n (char)", eval("'\\n'"));
    }

    @Test
    public void readsOctalAndHexLiterals() throws Exception {
        assertEquals("8 (int)", eval("010"));
        assertEquals("31 (int)", eval("0x1f"));
        // Sixteen hex f digits set all 64 bits, which is -1 as a long, just as eight f digits give
        // -1 as an int.
        assertEquals("-1 (long)", eval("0xffffffffffffffffL"));
        assertEquals("-1 (int)", eval("0xFFFFFFFF"));
        assertEquals("-2147483648 (int)", eval("0X80000000"));
    }
}
