/*
 * Launches the class named on the command line in a new JVM through JDI's default launching
 * connector, then waits for that class to be prepared. Once it is, the code sets a breakpoint on
 * the first code location of the requested line. When a thread hits that breakpoint, each argument
 * after the second is evaluated in the thread's top frame and printed as text and type. Event sets
 * are resumed after handling, so the program runs on to the breakpoint. Exit status is 0 after
 * evaluating, 1 if the line has no code or the program ends first, and 2 for bad arguments.
 */
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.Location;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import java.util.List;
import java.util.Map;
import org.netbeans.modules.debugger.jpda.evaluator.EvaluateException;
import org.netbeans.modules.debugger.jpda.evaluator.JavaParser;
import org.netbeans.modules.debugger.jpda.evaluator.RemoteValue;
import org.netbeans.modules.debugger.jpda.evaluator.VMEngine;

/**
 * Plays the debugger's part: launches a program, stops it at a line and evaluates expressions in
 * the stopped thread.
 *
 * Usage: java -cp target/classes example/Evaluate.java CLASSPATH CLASS:LINE EXPRESSION...
 */
public class Evaluate {

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args[1].indexOf(':') < 0) {
            System.err.println("usage: java -cp target/classes example/Evaluate.java CLASSPATH CLASS:LINE EXPRESSION...");
            System.exit(2);
        }
        String className = args[1].substring(0, args[1].lastIndexOf(':'));
        int line = Integer.parseInt(args[1].substring(args[1].lastIndexOf(':') + 1));

        LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("main").setValue(className);
        arguments.get("options").setValue("-cp " + args[0]);
        VirtualMachine vm = connector.launch(arguments);
        // Breakpoints need a loaded type, so this request filtered to the class waits for the
        // moment it is prepared.
        ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
        prepare.addClassFilter(className);
        prepare.enable();

        while (true) {
            EventSet events = vm.eventQueue().remove();
            for (Event event : events) {
                if (event instanceof ClassPrepareEvent) {
                    List<Location> locations;
                    try {
                        // A class compiled without line information throws here and is handled the
                        // same way as a line with no code.
                        locations = ((ClassPrepareEvent) event).referenceType().locationsOfLine(line);
                    } catch (AbsentInformationException e) {
                        locations = List.of();
                    }
                    if (locations.isEmpty()) {
                        System.err.println("No code at " + args[1]);
                        vm.exit(1);
                        System.exit(1);
                    }
                    // When a line maps to several locations, only the first gets the breakpoint.
                    vm.eventRequestManager().createBreakpointRequest(locations.get(0)).enable();
                } else if (event instanceof BreakpointEvent) {
                    VMEngine engine = new VMEngine(((BreakpointEvent) event).thread());
                    for (int i = 2; i < args.length; i++) {
                        try {
                            RemoteValue value = JavaParser.evaluate(args[i], engine);
                            System.out.println(args[i] + " = " + value.toString(engine) + " (" + value.typeName() + ")");
                        } catch (EvaluateException e) {
                            System.out.println(args[i] + ": " + e.getMessage());
                        }
                    }
                    // Exiting before events.resume() means the stopped thread never runs past the
                    // breakpoint while expressions are evaluated.
                    vm.exit(0);
                    System.exit(0);
                } else if (event instanceof VMDeathEvent || event instanceof VMDisconnectEvent) {
                    System.err.println("The program ended before reaching " + args[1]);
                    System.exit(1);
                }
            }
            events.resume();
        }
    }
}
