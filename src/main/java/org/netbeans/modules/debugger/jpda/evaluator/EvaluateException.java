package org.netbeans.modules.debugger.jpda.evaluator;

/**
 * Reports why an expression could not be parsed or evaluated. The message is already taken from
 * the Bundle and formatted.
 */
public class EvaluateException extends Exception {

    /**
     * The message is shown to the user as it stands, as Evaluate does.
     */
    public EvaluateException(String message) {
        super(message);
    }
}
