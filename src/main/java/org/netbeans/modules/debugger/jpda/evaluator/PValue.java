package org.netbeans.modules.debugger.jpda.evaluator;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Base of every parse-tree node: a part of the expression that gives a RemoteValue when it is
 * evaluated in the debugged VM.
 */
abstract class PValue {

    private static final ResourceBundle BUNDLE =
        ResourceBundle.getBundle("org.netbeans.modules.debugger.jpda.evaluator.Bundle");

    /** The node's operator or literal token, or null. */
    Token token;

    PValue(Token token) {
        this.token = token;
    }

    public abstract RemoteValue value(VMEngine engine) throws EvaluateException;

    /**
     * Always throws an EvaluateException with the Bundle message of key, formatted with args.
     */
    static void error(String key, Object... args) throws EvaluateException {
        // The Bundle entry is a MessageFormat pattern, and args fill {0}, {1} and so on. Callers
        // still return a value after calling this, because the compiler cannot see that it always
        // throws.
        throw new EvaluateException(MessageFormat.format(BUNDLE.getString(key), args));
    }

    /**
     * The text of an operator token kind, such as && for SC_AND.
     */
    static String operatorName(int kind) {
        String image = JavaParserConstants.tokenImage[kind];
        // A tokenImage entry keeps its quotes, as in "\"&&\"", so the first and last characters
        // are dropped.
        return image.substring(1, image.length() - 1);
    }
}
