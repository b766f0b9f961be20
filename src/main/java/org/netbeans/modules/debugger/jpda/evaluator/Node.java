/*
 * Evaluates a parsed Java expression tree through a VMEngine. A node's value(VMEngine) calls value
 * on its child nodes, mostly left operand before right. Variable, field, array, object-creation,
 * method-call and string-creation steps all go through the engine. Literal nodes turn token images
 * into RemoteValue objects. The static BinaryOperator.value holds the operator typing rules and is
 * shared by plain binary operators, compound assignment and ++/--; the last two then use
 * AssignmentOperator.convertTo to bring a result back to its target's type. Each rejected
 * combination is reported through error with a CTL_ key and the type names involved.
 */
package org.netbeans.modules.debugger.jpda.evaluator;

import java.util.ArrayList;
import java.util.List;

import static org.netbeans.modules.debugger.jpda.evaluator.JavaParserConstants.*;

/**
 * Parse-tree nodes of the debugger expression evaluator. Each nested class evaluates its operands
 * through value(VMEngine) and combines the resulting RemoteValue objects following Java's
 * promotion and typing rules. Token kinds are compared by their JavaParserConstants names.
 */
public class Node {

    /**
     * Evaluates the && and || operators, whose kind is kept in the token passed to PValue. The
     * right operand is evaluated only when the left one does not already settle the result.
     */
    static class BinaryConditionalOperator extends PValue {

        private PValue leftOperand, rightOperand;

        BinaryConditionalOperator
            (PValue leftOperand, Token operator, PValue rightOperand) {

            super(operator);
            this.leftOperand = leftOperand;
            this.rightOperand = rightOperand;
        }

        /**
         * The left operand alone decides the result when it is false under && or true under ||.
         * Otherwise the right operand's own value is the answer, since true && r and false || r
         * both equal r. Example: for a || b with a false and b true, the right side is evaluated
         * and Boolean true is returned.
         */
        public RemoteValue value(VMEngine engine) throws EvaluateException {
            RemoteValue left = leftOperand.value(engine);
            if (left instanceof RemoteValue.Boolean) {
                boolean lb = ((RemoteValue.Boolean) left).booleanValue();

                // Short circuit code
                if ((token.kind == SC_AND) && (lb == false)) {
                    return new RemoteValue.Boolean(false);
                } else if ((token.kind == SC_OR) && (lb == true)) {
                    return new RemoteValue.Boolean(true);
                }

                // Evaluated only after the short-circuit checks, so side effects in the right
                // operand, such as i++ or a method call, happen only when Java would also run
                // them.
                RemoteValue right = rightOperand.value(engine);
                if (right instanceof RemoteValue.Boolean) {
                    boolean rb = ((RemoteValue.Boolean) right).booleanValue();
                    return new RemoteValue.Boolean(rb);
                } else {
                    // A non-boolean right operand is reported with its type name; the null return
                    // is reached only if error returns normally.
                    error("CTL_Bin_cond_operator_cannot_be_performed", operatorName(token.kind), right.typeName());
                    return null;
                }
            } else {
                // The left operand is checked first, so for a non-boolean left side the right
                // operand is never evaluated.
                error("CTL_Bin_cond_operator_cannot_be_performed", operatorName(token.kind), left.typeName());
                return null;
            }
        }
    }

    /**
     * Applies !, ~, unary + and unary - to an evaluated operand. Each case that does not return
     * breaks to the shared error report after the switch, so a wrong operand kind and an unlisted
     * token kind end in the same message.
     */
    static class UnaryOperator extends PValue {
        private PValue operand;

        UnaryOperator(PValue operand, Token token) {
            super(token);
            this.operand = operand;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            // The operand is evaluated once, before the switch, whatever the operator.
            RemoteValue value = operand.value(engine);
            switch (token.kind) {
                case BANG:
                    if (value instanceof RemoteValue.Boolean) {
                        boolean b = ((RemoteValue.Boolean) value).booleanValue();
                        return new RemoteValue.Boolean(!b);
                    }
                    break;
                case TILDE:
                    // ~ is defined only for integral values. Float and double skip both branches
                    // and break to the error, long keeps 64 bits, and the rest is promoted to int.
                    // Example: ~5 yields Integer -6.
                    if (value instanceof RemoteValue.Numeric) {
                        if (value instanceof RemoteValue.Double || value instanceof RemoteValue.Float) {
                            // Fall through to error
                        } else if (value instanceof RemoteValue.Long) {
                            long result = ~((RemoteValue.Numeric) value).longValue();
                            return new RemoteValue.Long(result);
                        } else {
                            int result = ~((RemoteValue.Numeric) value).intValue();
                            return new RemoteValue.Integer(result);
                        }
                    }
                    break;
                case PLUS:
                    // Unary + returns int, long, float and double operands as the same object,
                    // while other numeric kinds such as byte, short and char become a new Integer.
                    if (value instanceof RemoteValue.Numeric) {
                        if (value instanceof RemoteValue.Double || value instanceof RemoteValue.Float ||
                            value instanceof RemoteValue.Long || value instanceof RemoteValue.Integer) {
                            return value;
                        } else {
                            int result = ((RemoteValue.Numeric) value).intValue();
                            return new RemoteValue.Integer(result);
                        }
                    }
                    break;
                case MINUS:
                    // Negation keeps double, float and long and promotes everything else to
                    // Integer, so a byte operand never wraps within a byte. -Integer.MIN_VALUE
                    // stays Integer.MIN_VALUE because int negation overflows.
                    if (value instanceof RemoteValue.Numeric) {
                        RemoteValue.Numeric n = (RemoteValue.Numeric) value;
                        if (value instanceof RemoteValue.Double) {
                            return new RemoteValue.Double(-n.doubleValue());
                        } else if (value instanceof RemoteValue.Float) {
                            return new RemoteValue.Float(-n.floatValue());
                        } else if (value instanceof RemoteValue.Long) {
                            return new RemoteValue.Long(-n.longValue());
                        } else {
                            return new RemoteValue.Integer(-n.intValue());
                        }
                    }
                    break;
            }
            // Reached by every break above and by token kinds the switch does not list.
            error("CTL_Unary_operator_cannot_be_used", operatorName(token.kind), value.typeName());
            return null;
        }
    }

    /**
     * Evaluates binary operators whose operands are both always evaluated. The static value
     * overload holds the type dispatch and is also called by AssignmentOperator for compound
     * assignment and by PPOperator and MMOperator, so a change to it affects all of them.
     */
    static class BinaryOperator extends PValue {

        private PValue leftOperand, rightOperand;

        BinaryOperator(PValue leftOperand, Token operator, PValue rightOperand) {
            super(operator);
            this.leftOperand = leftOperand;
            this.rightOperand = rightOperand;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            // Both operands are evaluated left to right before any type check, so side effects of
            // the right operand happen even when the operator then fails.
            RemoteValue left = leftOperand.value(engine);
            RemoteValue right = rightOperand.value(engine);
            return value(engine, left, token.kind, right);
        }

        /**
         * Tests operand kinds in a fixed order: boolean pairs, numeric pairs, reference equality,
         * then string concatenation, and reports an error when none of them returns. A boolean
         * pair never leaves the first block, but a numeric pair with an operator the numeric
         * switch does not list falls through to the later checks and then to the final error.
         */
        static RemoteValue value(VMEngine engine, RemoteValue left, int tokenKind, RemoteValue right) throws EvaluateException {
            if (left instanceof RemoteValue.Boolean && right instanceof RemoteValue.Boolean) {
                boolean lb = ((RemoteValue.Boolean) left).booleanValue();
                boolean rb = ((RemoteValue.Boolean) right).booleanValue();
                boolean result = false;
                switch (tokenKind) {
                    case EQ:
                        result = lb == rb;
                        break;
                    case NE:
                        result = lb != rb;
                        break;
                    // On booleans &, | and ^ are the non-short-circuit logical forms; both
                    // operands were already evaluated by the caller.
                    case BIT_AND:
                        result = lb & rb;
                        break;
                    case BIT_OR:
                        result = lb | rb;
                        break;
                    case XOR:
                        result = lb ^ rb;
                        break;
                    default:
                        // For an operator outside these five, the false default below is returned
                        // only if error returns normally.
                        error("CTL_Binary_operator_cannot_be_used", operatorName(tokenKind), left.typeName(), right.typeName());
                        break;
                }
                return new RemoteValue.Boolean(result);
            }
            // Numeric pairs go to helpers that apply Java's binary numeric promotion. The switch
            // has no default, so other operators leave this block and continue with the checks
            // below.
            if (left instanceof RemoteValue.Numeric && right instanceof RemoteValue.Numeric) {
                switch (tokenKind) {
                    case PLUS:
                    case MINUS:
                    case STAR:
                    case SLASH:
                    case REM:
                        return evaluateArithmeticOperator((RemoteValue.Numeric) left, (RemoteValue.Numeric) right, tokenKind);
                    case BIT_AND:
                    case BIT_OR:
                    case XOR:
                        return evaluateBitOperator((RemoteValue.Numeric) left, (RemoteValue.Numeric) right, tokenKind);
                    case LSHIFT:
                    case RSIGNEDSHIFT:
                    case RUNSIGNEDSHIFT:
                        return evaluateShiftOperator((RemoteValue.Numeric) left, (RemoteValue.Numeric) right, tokenKind);
                    case NE:
                    case EQ:
                    case LT:
                    case LE:
                    case GT:
                    case GE:
                        return evaluateComparisonOperator((RemoteValue.Numeric) left, (RemoteValue.Numeric) right, tokenKind);
                }
            }
            // Reference equality: null equals only null, a null and an object always differ, and
            // two objects are compared by engine.instancesEquals.
            if (tokenKind == EQ ||
                tokenKind == NE) {
                if (left instanceof RemoteValue.Null) {
                    if (right instanceof RemoteValue.Null) {
                        return new RemoteValue.Boolean(tokenKind == EQ);
                    }
                    if (right instanceof RemoteValue.Object) {
                        return new RemoteValue.Boolean(tokenKind == NE);
                    }
                }
                if (left instanceof RemoteValue.Object) {
                    if (right instanceof RemoteValue.Null) {
                        return new RemoteValue.Boolean(tokenKind == NE);
                    }
                    if (right instanceof RemoteValue.Object) {
                        // (tokenKind == EQ) == same flips the engine's answer for !=. With != and
                        // instancesEquals true, false == true gives false; with == the answer
                        // passes through unchanged.
                        return new RemoteValue.Boolean((tokenKind == EQ) == engine.instancesEquals((RemoteValue.Object) left,
                                                                              (RemoteValue.Object) right));
                    }
                }
            }
            // + with a String on either side joins the two toString(engine) results. A null string
            // form is spelled "null" as in Java, and the joined text becomes a remote value
            // through engine.stringToObject.
            if ((left instanceof RemoteValue.String || right instanceof RemoteValue.String) &&
                tokenKind == PLUS) {
                String ls = left.toString(engine);
                if (ls == null) ls = "null";
                String rs = right.toString(engine);
                if (rs == null) rs = "null";
                return engine.stringToObject(ls + rs);
            }
            // Reached for every operand and operator combination that no block above returns for.
            error("CTL_Binary_operator_cannot_be_used", operatorName(tokenKind),
                  left.typeName(), right.typeName());
            return null;
        }

        /**
         * Picks the result type from the wider operand in the order double, float, long, then int
         * for everything else, as Java's binary numeric promotion does. Example: a byte 3 plus a
         * char 'a' falls to the int branch and yields Integer 100, while 1 + 2L takes the long
         * branch and yields Long 3.
         */
        private static RemoteValue.Numeric evaluateArithmeticOperator(RemoteValue.Numeric left, RemoteValue.Numeric right, int tokenKind) {
            if (left instanceof RemoteValue.Double || right instanceof RemoteValue.Double) {
                double ld = left.doubleValue();
                double rd = right.doubleValue();
                double result = 0;
                switch (tokenKind) {
                    case PLUS:
                        result = ld + rd;
                        break;
                    case MINUS:
                        result = ld - rd;
                        break;
                    case STAR:
                        result = ld * rd;
                        break;
                    case SLASH:
                        // Floating-point division by zero gives infinity or NaN instead of
                        // throwing, and % takes the sign of the dividend, so -7.5 % 2 is -1.5.
                        result = ld / rd;
                        break;
                    case REM:
                        result = ld % rd;
                        break;
                }
                return new RemoteValue.Double(result);
            } else if (left instanceof RemoteValue.Float || right instanceof RemoteValue.Float) {
                float lf = left.floatValue();
                float rf = right.floatValue();
                float result = 0;
                switch (tokenKind) {
                    case PLUS:
                        result = lf + rf;
                        break;
                    case MINUS:
                        result = lf - rf;
                        break;
                    case STAR:
                        result = lf * rf;
                        break;
                    case SLASH:
                        result = lf / rf;
                        break;
                    case REM:
                        result = lf % rf;
                        break;
                }
                return new RemoteValue.Float(result);
            } else if (left instanceof RemoteValue.Long || right instanceof RemoteValue.Long) {
                // Long arithmetic wraps on overflow, so Long.MAX_VALUE + 1 gives Long.MIN_VALUE. A
                // zero long divisor makes Java throw ArithmeticException from the / or % below.
                long ll = left.longValue();
                long lr = right.longValue();
                long result = 0;
                switch (tokenKind) {
                    case PLUS:
                        result = ll + lr;
                        break;
                    case MINUS:
                        result = ll - lr;
                        break;
                    case STAR:
                        result = ll * lr;
                        break;
                    case SLASH:
                        result = ll / lr;
                        break;
                    case REM:
                        result = ll % lr;
                        break;
                }
                return new RemoteValue.Long(result);
            } else {
                // Int arithmetic wraps likewise, so 2147483647 + 1 yields Integer -2147483648, and
                // a zero divisor throws ArithmeticException. Division truncates toward zero, so -7
                // / 2 is -3 and -7 % 2 is -1.
                int li = left.intValue();
                int ri = right.intValue();
                int result = 0;
                switch (tokenKind) {
                    case PLUS:
                        result = li + ri;
                        break;
                    case MINUS:
                        result = li - ri;
                        break;
                    case STAR:
                        result = li * ri;
                        break;
                    case SLASH:
                        result = li / ri;
                        break;
                    case REM:
                        result = li % ri;
                        break;
                }
                return new RemoteValue.Integer(result);
            }
        }

        /**
         * Here the result type follows the left operand alone, since Java promotes each side of a
         * shift separately. An int shifted by a long distance stays Integer, and a long shifted by
         * an int distance stays Long. Floating-point operands on either side are rejected first.
         */
        private static RemoteValue.Numeric evaluateShiftOperator(RemoteValue.Numeric left,RemoteValue.Numeric right,int tokenKind) throws EvaluateException {
            if (left instanceof RemoteValue.Float || left instanceof RemoteValue.Double || right instanceof RemoteValue.Float
                    || right instanceof RemoteValue.Double) {
                error("CTL_Binary_operator_cannot_be_used", operatorName(tokenKind), left.typeName(), right.typeName());
                return null;
            }
            if (left instanceof RemoteValue.Long) {
                // The distance is read as a long and narrowed to int, and Java then uses only its
                // low six bits for a long shift, so 1L << 65 yields Long 2.
                long ll = left.longValue();
                long lr = right.longValue();
                long result = 0;

                switch(tokenKind) {
                    case LSHIFT:
                        result = ll << (int)lr;
                        break;
                    case RSIGNEDSHIFT:
                        result = ll >> (int)lr;
                        break;
                    case RUNSIGNEDSHIFT:
                        result = ll >>> (int)lr;
                        break;
                }

                return new RemoteValue.Long(result);
            } else {
                // For an int left operand Java uses the low five bits of the distance. So 1 << 33
                // yields Integer 2, and -8 >>> 28 yields 15, while -8 >> 28 stays -1.
                int li = left.intValue();
                long lr = right.longValue();
                int result = 0;

                switch(tokenKind) {
                    case LSHIFT:
                        result = li << (int)lr;
                        break;
                    case RSIGNEDSHIFT:
                        result = li >> (int)lr;
                        break;
                    case RUNSIGNEDSHIFT:
                        result = li >>> (int)lr;
                        break;
                }

                return new RemoteValue.Integer(result);
            }
        }

        /**
         * &, | and ^ on integral pairs use binary promotion: any long operand makes the result
         * Long, otherwise both sides are widened to int. Floating-point operands are rejected
         * before any conversion. Example: 0x0F & 0x3C yields Integer 12, and 1L | 2 yields Long 3.
         */
        private static RemoteValue.Numeric evaluateBitOperator(RemoteValue.Numeric left, RemoteValue.Numeric right, int tokenKind) throws EvaluateException {
            if (left instanceof RemoteValue.Float || left instanceof RemoteValue.Double ||
                right instanceof RemoteValue.Float || right instanceof RemoteValue.Double) {
                error("CTL_Binary_operator_cannot_be_used", operatorName(tokenKind), left.typeName(), right.typeName());
                return null;
            }
            if (left instanceof RemoteValue.Long || right instanceof RemoteValue.Long) {
                long ll = left.longValue();
                long lr = right.longValue();
                long result = 0;
                switch (tokenKind) {
                    case BIT_AND:
                        result = ll & lr;
                        break;
                    case BIT_OR:
                        result = ll | lr;
                        break;
                    case XOR:
                        result = ll ^ lr;
                        break;
                }
                return new RemoteValue.Long(result);
            } else {
                int li = left.intValue();
                int ri = right.intValue();
                int result = 0;
                switch (tokenKind) {
                    case BIT_AND:
                        result = li & ri;
                        break;
                    case BIT_OR:
                        result = li | ri;
                        break;
                    case XOR:
                        result = li ^ ri;
                        break;
                }
                return new RemoteValue.Integer(result);
            }
        }

        /**
         * Both sides are converted to the wider type first, with the same promotion as arithmetic.
         * Example: int 16777217 == float 16777216f converts the int to float, where it rounds to
         * 16777216, so the result is true.
         */
        private static RemoteValue.Boolean evaluateComparisonOperator(RemoteValue.Numeric left, RemoteValue.Numeric right, int tokenKind) {
            boolean result = false;
            // With a NaN operand every comparison is false except !=, which is true, as Java
            // defines for doubles and floats.
            if (left instanceof RemoteValue.Double || right instanceof RemoteValue.Double) {
                double ld = left.doubleValue();
                double rd = right.doubleValue();
                switch (tokenKind) {
                    case EQ:
                        result = ld == rd;
                        break;
                    case NE:
                        result = ld != rd;
                        break;
                    case GT:
                        result = ld > rd;
                        break;
                    case GE:
                        result = ld >= rd;
                        break;
                    case LT:
                        result = ld < rd;
                        break;
                    case LE:
                        result = ld <= rd;
                        break;
                }
            } else if (left instanceof RemoteValue.Float || right instanceof RemoteValue.Float) {
                float lf = left.floatValue();
                float rf = right.floatValue();
                switch (tokenKind) {
                    case EQ:
                        result = lf == rf;
                        break;
                    case NE:
                        result = lf != rf;
                        break;
                    case GT:
                        result = lf > rf;
                        break;
                    case GE:
                        result = lf >= rf;
                        break;
                    case LT:
                        result = lf < rf;
                        break;
                    case LE:
                        result = lf <= rf;
                        break;
                }
            } else if (left instanceof RemoteValue.Long || right instanceof RemoteValue.Long) {
                long ll = left.longValue();
                long lr = right.longValue();
                switch (tokenKind) {
                    case EQ:
                        result = ll == lr;
                        break;
                    case NE:
                        result = ll != lr;
                        break;
                    case GT:
                        result = ll > lr;
                        break;
                    case GE:
                        result = ll >= lr;
                        break;
                    case LT:
                        result = ll < lr;
                        break;
                    case LE:
                        result = ll <= lr;
                        break;
                }
            } else {
                int li = left.intValue();
                int ri = right.intValue();
                switch (tokenKind) {
                    case EQ:
                        result = li == ri;
                        break;
                    case NE:
                        result = li != ri;
                        break;
                    case GT:
                        result = li > ri;
                        break;
                    case GE:
                        result = li >= ri;
                        break;
                    case LT:
                        result = li < ri;
                        break;
                    case LE:
                        result = li <= ri;
                        break;
                }
            }
            return new RemoteValue.Boolean(result);
        }
    }

    /**
     * Evaluates cond ? a : b; it has no operator token and passes null to PValue.
     */
    static class ConditionalExpression extends PValue {
        private PValue condition;
        private PValue leftOperand;
        private PValue rightOperand;

        ConditionalExpression(PValue condition, PValue leftOperand, PValue rightOperand) {
            super(null);
            this.condition = condition;
            this.leftOperand = leftOperand;
            this.rightOperand = rightOperand;
        }

        /**
         * The condition must be a Boolean. Only the selected branch is then evaluated, so c ? i++
         * : j++ changes just one of i or j.
         */
        public RemoteValue value(VMEngine engine) throws EvaluateException {
            RemoteValue b = condition.value(engine);
            if ((b instanceof RemoteValue.Boolean)) {
                if (((RemoteValue.Boolean) b).booleanValue()) {
                    return leftOperand.value(engine);
                } else {
                    return rightOperand.value(engine);
                }
            } else {
                // For a non-boolean condition neither branch is evaluated.
                error("CTL_Condition_of_conditional_operator_not_boolean", b.typeName());
                return null;
            }
        }
    }

    /**
     * Evaluates = and the compound assignments such as += and <<=. Compound forms first compute
     * left op right with BinaryOperator.value. Both forms then check the result against the
     * target's kind, convert numerics to the target type and store through setValue.
     */
    static class AssignmentOperator extends PValue {

        private PValue leftOperand;
        private PValue rightOperand;

        AssignmentOperator(PValue leftOperand, Token token, PValue rightOperand) {
            super(token);
            this.leftOperand = leftOperand;
            this.rightOperand = rightOperand;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            // The target is evaluated first. A compound operator is refused for any target that is
            // neither Primitive nor String, before the right side is evaluated, while plain =
            // accepts any target here.
            RemoteValue left = leftOperand.value(engine);
            if (!(left instanceof RemoteValue.Primitive || left instanceof RemoteValue.String) && (token.kind != ASSIGN)) {
                error("CTL_Cannot_perform_compound_assignment", operatorName(token.kind), left.typeName());
                return null;
            }
            // The right operand is evaluated before the lvalue check further down, so its side
            // effects happen even when the target cannot be assigned.
            RemoteValue right = rightOperand.value(engine);
            int tokenKind = token.kind;
            // -1 marks plain =, which has no matching binary operator, so the right value skips
            // the combining step.
            int binaryOperatorKind = -1;
            // Map the compound assignment to its binary operator
            switch (tokenKind) {
                case PLUSASSIGN:
                    binaryOperatorKind = PLUS;
                    break;
                case MINUSASSIGN:
                    binaryOperatorKind = MINUS;
                    break;
                case STARASSIGN:
                    binaryOperatorKind = STAR;
                    break;
                case SLASHASSIGN:
                    binaryOperatorKind = SLASH;
                    break;
                case REMASSIGN:
                    binaryOperatorKind = REM;
                    break;
                case RSIGNEDSHIFTASSIGN:
                    binaryOperatorKind = RSIGNEDSHIFT;
                    break;
                case RUNSIGNEDSHIFTASSIGN:
                    binaryOperatorKind = RUNSIGNEDSHIFT;
                    break;
                case LSHIFTASSIGN:
                    binaryOperatorKind = LSHIFT;
                    break;
                case ANDASSIGN:
                    binaryOperatorKind = BIT_AND;
                    break;
                case XORASSIGN:
                    binaryOperatorKind = XOR;
                    break;
                case ORASSIGN:
                    binaryOperatorKind = BIT_OR;
                    break;
            }
            if (binaryOperatorKind != -1) {
                // The combination uses the target's current value. Example: x += 2 with x holding
                // 5 becomes BinaryOperator.value(5, PLUS, 2), which is Integer 7.
                right = BinaryOperator.value(engine, left, binaryOperatorKind, right);
            }
            // A String target accepts only a String or a Null result, and a Boolean target only a
            // Boolean one.
            if (left instanceof RemoteValue.String && !(right instanceof RemoteValue.String || right instanceof RemoteValue.Null)) {
                error("CTL_Cannot_perform_assignment", right.typeName(), left.typeName());
                return null;
            }
            if (left instanceof RemoteValue.Boolean && !(right instanceof RemoteValue.Boolean)) {
                error("CTL_Cannot_perform_assignment", right.typeName(), left.typeName());
                return null;
            }
            // Numeric targets need a numeric result, which convertTo turns into the target's own
            // type. Example: for int x holding 3, x += 2.5 yields Double 5.5 from promotion, and
            // convertTo then builds an Integer through intValue.
            if (left instanceof RemoteValue.Numeric) {
                if (!(right instanceof RemoteValue.Numeric)) {
                    error("CTL_Cannot_perform_assignment", right.typeName(), left.typeName());
                    return null;
                }
                right = convertTo(left, right);
            }
            // Reference targets assigned with = skip the kind checks above and come straight here.
            // The error names the operator, not the target type.
            if (!left.isLValue()) {
                error("CTL_Cannot_assign_to_non_lvalue", operatorName(tokenKind));
                return null;
            }
            // The stored value is also the expression's result, so in a = b = 3 the value
            // converted for b is what a receives.
            left.setValue(right);
            return right;
        }

        /**
         * The numeric result converted back to the target's type, like Java's implicit cast in
         * compound assignment and ++/--. A byte holding 127 after += 1 gets Integer 128, which
         * becomes Byte -128.
         */
        static RemoteValue convertTo(RemoteValue left, RemoteValue right) {
            RemoteValue value = null;
            // AssignmentOperator calls this only after checking that right is Numeric.
            RemoteValue.Numeric r = (RemoteValue.Numeric) right;
            if (left instanceof RemoteValue.Short) {
                value = new RemoteValue.Short(r.shortValue());
            } else if (left instanceof RemoteValue.Byte) {
                value = new RemoteValue.Byte(r.byteValue());
            } else if (left instanceof RemoteValue.Character) {
                value = new RemoteValue.Character(r.charValue());
            } else if (left instanceof RemoteValue.Integer) {
                value = new RemoteValue.Integer(r.intValue());
            } else if (left instanceof RemoteValue.Long) {
                value = new RemoteValue.Long(r.longValue());
            } else if (left instanceof RemoteValue.Float) {
                value = new RemoteValue.Float(r.floatValue());
            } else if (left instanceof RemoteValue.Double) {
                value = new RemoteValue.Double(r.doubleValue());
            }
            // The converted copy keeps r's reference, so the conversion does not drop it.
            value.setReference(r.getReference());
            return value;
        }
    }

    /**
     * Evaluates -- in prefix or postfix form, with isPrefix choosing which value is returned.
     */
    static class MMOperator extends PValue {

        private PValue operand;
        private boolean isPrefix;

        MMOperator(PValue operand, boolean isPrefix) {
            super(null);
            this.operand = operand;
            this.isPrefix = isPrefix;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            // The numeric check runs before the lvalue check, so an operand failing both reports
            // the type error.
            RemoteValue v = operand.value(engine);
            if (!(v instanceof RemoteValue.Numeric)) {
                error("CTL_Cannot_decrement_non_numeric_value", v.typeName());
                return null;
            }
            if (!v.isLValue()) {
                error("CTL_Cannot_decrement_non_lvalue");
                return null;
            }
            // Subtracting a Byte 1 promotes byte, short and char to Integer, so the result is
            // converted back to the operand's type, as Java does.
            RemoteValue one = new RemoteValue.Byte((byte) 1);
            // Example: a char holding 'a' (97) minus Byte 1 gives Integer 96, which convertTo
            // turns back into a Character with code 96 before it is stored.
            RemoteValue r = AssignmentOperator.convertTo(v, BinaryOperator.value(engine, v, MINUS, one));
            v.setValue(r);

            // Prefix --x returns the new value that was stored. Postfix x-- returns the operand
            // object v itself after its reference is cleared with setReference(null).
            if (isPrefix) {
                return r;
            } else {
                v.setReference(null);
                return v;
            }
        }
    }

    /**
     * Increments like MMOperator but adds with PLUS, with the same checks, conversion back to the
     * operand type and prefix or postfix result.
     */
    static class PPOperator extends PValue {

        private PValue operand;
        private boolean isPrefix;

        PPOperator(PValue operand, boolean isPrefix) {
            super(null);
            this.operand = operand;
            this.isPrefix = isPrefix;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            RemoteValue v = operand.value(engine);
            if (!(v instanceof RemoteValue.Numeric)) {
                error("CTL_Cannot_increment_non_numeric_value", v.typeName());
                return null;
            }
            if (!v.isLValue()) {
                error("CTL_Cannot_increment_non_lvalue");
                return null;
            }
            // Example: a short holding 32767 plus Byte 1 gives Integer 32768, which convertTo
            // turns back into a Short before it is stored.
            RemoteValue one = new RemoteValue.Byte((byte) 1);
            RemoteValue r = AssignmentOperator.convertTo(v, BinaryOperator.value(engine, v, PLUS, one));
            v.setValue(r);

            if (isPrefix) {
                return r;
            } else {
                v.setReference(null);
                return v;
            }
        }
    }

    /**
     * Evaluates a cast, with typeName as the spelled target type.
     */
    static class CastOperator extends PValue {
        private PValue operand;
        private String typeName;

        CastOperator(PValue operand, String typeName) {
            super(null);
            this.operand = operand;
            this.typeName = typeName;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            RemoteValue value = operand.value(engine);
            // Objects and null are checked by engine.isInstanceOf and returned unchanged when it
            // agrees, so a reference cast never converts the value.
            if (value instanceof RemoteValue.Object || value instanceof RemoteValue.Null) {
                if (engine.isInstanceOf(value, typeName)) {
                    return value;
                } else {
                    error("CTL_Cast_operator_throws_exception", value.typeName(), typeName);
                    return null;
                }
            } else if (value instanceof RemoteValue.Boolean) {
                // A boolean is accepted only for the exact name "boolean".
                if (typeName.equals("boolean")) {
                    return value;
                } else {
                    error("CTL_Cast_operator_throws_exception", value.typeName(), typeName);
                    return null;
                }
            }
            // Numeric values convert only to the seven primitive numeric names, matched exactly.
            // Any other name, such as "Integer" or "boolean", leaves result null and reaches the
            // error below.
            if (value instanceof RemoteValue.Numeric) {
                RemoteValue result = null;
                if (typeName.equals("short")) {
                    result = new RemoteValue.Short(((RemoteValue.Numeric) value).shortValue());
                } else if (typeName.equals("byte")) {
                    result = new RemoteValue.Byte(((RemoteValue.Numeric) value).byteValue());
                } else if (typeName.equals("char")) {
                    result = new RemoteValue.Character(((RemoteValue.Numeric) value).charValue());
                } else if (typeName.equals("int")) {
                    result = new RemoteValue.Integer(((RemoteValue.Numeric) value).intValue());
                } else if (typeName.equals("long")) {
                    result = new RemoteValue.Long(((RemoteValue.Numeric) value).longValue());
                } else if (typeName.equals("float")) {
                    result = new RemoteValue.Float(((RemoteValue.Numeric) value).floatValue());
                } else if (typeName.equals("double")) {
                    result = new RemoteValue.Double(((RemoteValue.Numeric) value).doubleValue());
                }
                if (result != null) {
                    // The converted copy keeps the operand's reference, as convertTo does.
                    result.setReference(value.getReference());
                    return result;
                }
            }
            error("CTL_Cast_operator_throws_exception", value.typeName(), typeName);
            return null;
        }
    }

    /**
     * Evaluates instanceof. engine.isInstanceOf decides for objects and null, while a primitive
     * operand is reported as an error instead of yielding false.
     */
    static class InstanceofOperator extends PValue {
        private PValue variable;
        private String type;

        InstanceofOperator(PValue variable, String type) {
            super(null);
            this.variable = variable;
            this.type = type;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            RemoteValue value = variable.value(engine);
            if (value instanceof RemoteValue.Object || value instanceof RemoteValue.Null) {
                return new RemoteValue.Boolean(engine.isInstanceOf(value, type));
            } else {
                error("CTL_Instanceof_on_primitive_type", value.typeName());
                return null;
            }
        }
    }

    /**
     * Evaluates object creation. Each argument node is evaluated in list order, and the values go
     * to engine.createNewObject together with typeName. args is a raw List whose elements must be
     * PValue nodes, and it must not be null since its size is read.
     */
    static class NewObjectOperator extends PValue {
        private String typeName;
        private List args;

        public NewObjectOperator(String typeName, List args) {
            super(null);
            this.typeName = typeName;
            this.args = args;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            ArrayList argValues = new ArrayList();
            for (int i = 0; i < args.size(); i++) {
                argValues.add(((PValue) args.get(i)).value(engine));
            }
            return engine.createNewObject(typeName, argValues);
        }
    }

    /**
     * Evaluates a method call. variable is the receiver expression, or null for a call without
     * one, in which case a null object is passed on.
     */
    static class MethodInvocation extends PValue {

        private PValue variable;
        private String methodName;
        private List args;

        public MethodInvocation(PValue variable, String methodName, List args) {
            super(null);
            this.variable = variable;
            this.methodName = methodName;
            this.args = args;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            RemoteValue value = null;
            boolean wasVariable = false;

            // A receiver that is a plain Variable may fail to resolve; its EvaluateException is
            // dropped and the name is passed on instead. A failure in any other receiver
            // expression is rethrown.
            if (variable != null) {
                try {
                    value = variable.value(engine);
                } catch (EvaluateException e) {
                    value = null;
                    if (variable instanceof Variable) {
                        wasVariable = true;
                    } else {
                        throw e;
                    }
                }
                // A resolved receiver must be an object and not an array. After a dropped failure
                // value is null, so these checks are skipped.
                if (value != null) {
                    if (!(value instanceof RemoteValue.Object)) {
                        error("CTL_Method_invocation_on_non_object", methodName, value.typeName());
                        return null;
                    }
                    if (value instanceof RemoteValue.Array) {
                        error("CTL_Method_invocation_on_array", methodName);
                        return null;
                    }
                }
            }
            // Arguments are evaluated in order after the receiver, so receiver side effects come
            // first.
            ArrayList argValues = new ArrayList();
            for (int i = 0; i < args.size(); i++) {
                argValues.add(((PValue) args.get(i)).value(engine));
            }

            // An unresolvable variable may be a class name for a static call
            String possibleObjectName = null;
            if (wasVariable) {
                possibleObjectName = ((Variable) variable).name;
            }
            // At most one of value and possibleObjectName is non-null here, and both are null for
            // a call without a receiver. Example: for a Variable named Math that does not resolve,
            // value is null and possibleObjectName is "Math".
            return engine.invokeMethod((RemoteValue.Object) value, possibleObjectName, methodName, argValues);
        }
    }

    /**
     * Evaluates field access. The receiver must be an object; the field name is the token's image
     * text and is looked up by engine.field, while primitives are rejected.
     */
    static class FieldOfVariable extends PValue {

        PValue variable;
        Token fieldName;

        FieldOfVariable(PValue variable, Token fieldName) {
            super(null);
            this.variable = variable;
            this.fieldName = fieldName;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            RemoteValue value = variable.value(engine);
            if (value instanceof RemoteValue.Object) {
                return engine.field((RemoteValue.Object) value, fieldName.image);
            } else {
                error("CTL_Field_operator_on_primitive_type", value.typeName());
                return null;
            }
        }
    }

    /**
     * Evaluates array element access.
     */
    static class IndexedVariable extends PValue {

        private PValue variable;
        private PValue index;

        IndexedVariable(PValue variable, PValue index) {
            super(null);
            this.variable = variable;
            this.index = index;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            RemoteValue value = variable.value(engine);
            // The index is evaluated only after the receiver is known to be an array, so a
            // non-array receiver skips the index's side effects.
            if (value instanceof RemoteValue.Array) {
                RemoteValue iValue = index.value(engine);
                // Accepted indexes are numeric values other than long, float and double, which are
                // read as int. A char index 'a' selects element 97, while 1L is rejected.
                if (iValue instanceof RemoteValue.Numeric &&
                    !(iValue instanceof RemoteValue.Long || iValue instanceof RemoteValue.Float ||
                      iValue instanceof RemoteValue.Double)) {
                    int i = ((RemoteValue.Numeric) iValue).intValue();
                    return engine.itemOfArray((RemoteValue.Array) value, i);
                } else {
                    error("CTL_Index_of_array", iValue.typeName());
                    return null;
                }
            } else {
                error("CTL_Not_array", value.typeName());
                return null;
            }
        }
    }

    /**
     * A bare name, looked up through engine.resolveVariableName at each evaluation.
     * MethodInvocation reads name directly when that lookup fails.
     */
    static class Variable extends PValue {

        String name;

        Variable(String name) {
            super(null);
            this.name = name;
        }

        public RemoteValue value(VMEngine engine) throws EvaluateException {
            return engine.resolveVariableName(name);
        }
    }

    static class StringLiteral extends PValue {

        StringLiteral(Token token) {
            super(token);
        }

        /**
         * Expands backslash escapes in a literal body whose quotes are already removed, copying
         * every other character as is. r is the read position and moves one extra step past each
         * escape letter.
         */
        static String resolveString(String stringImage) {
            String result = "";
            for (int r = 0; r < stringImage.length(); r++) {
                if (stringImage.charAt(r) != '\\') {
                    result += stringImage.charAt(r);
                } else {
                    char code;
                    r++;
                    switch (stringImage.charAt(r)) {
                        case 'b':
                            code = '\b';
                            break;
                        case 't':
                            code = '\t';
                            break;
                        case 'n':
                            code = '\n';
                            break;
                        case 'f':
                            code = '\f';
                            break;
                        case 'r':
                            code = '\r';
                            break;
                        case '"':
                            code = '"';
                            break;
                        case '\'':
                            code = '\'';
                            break;
                        case '\\':
                            code = '\\';
                            break;
                        default:
                            // Octal escape, limited to values below 256
                            code = 0;
                            // Digits accumulate while each is 0 to 7 and the value stays below
                            // 256. Example: \101 gives 1, then 8, then 65, while \477 stops at 39
                            // because 39 * 8 + 7 = 319, so the last 7 is copied as an ordinary
                            // character.
                            while (r < stringImage.length() && (stringImage.charAt(r) >= 0x30 &&
                                    stringImage.charAt(r) <= 0x37) && code * 8 + stringImage.charAt(r) - 0x30 < 256) {
                                code = (char) (code * 8 + stringImage.charAt(r) - 0x30);
                                r++;
                            }
                            // The loop leaves r one past the last digit used; stepping back lets
                            // the for loop's r++ land on that next character instead of skipping
                            // it.
                            r--;
                    }
                    result += code;
                }
            }
            return result;
        }

        public RemoteValue value(VMEngine engine) {
            // The token image includes the surrounding quotes, which substring removes before
            // escapes are expanded. The string is then created through engine.stringToObject.
            String value = token.image.substring(1, token.image.length() - 1);
            return engine.stringToObject(resolveString(value));
        }
    }

    static class CharacterLiteral extends PValue {

        CharacterLiteral(Token token) {
            super(token);
        }

        public RemoteValue value(VMEngine engine) {
            // Strips the single quotes and reuses the string escape rules, keeping only the first
            // resulting character, so '\n' yields a newline and '\101' yields code 65.
            String value = token.image.substring(1, token.image.length() - 1);
            char c = StringLiteral.resolveString(value).charAt(0);
            return new RemoteValue.Character(c);
        }
    }

    static class NullLiteral extends PValue {

        NullLiteral(Token token) {
            super(token);
        }

        public RemoteValue value(VMEngine engine) {
            return new RemoteValue.Null();
        }
    }

    static class BooleanLiteral extends PValue {

        BooleanLiteral(Token token) {
            super(token);
        }

        /**
         * Any image other than exactly "true" yields false.
         */
        public RemoteValue value(VMEngine engine) {
            boolean value = token.image.equals("true");
            return new RemoteValue.Boolean(value);
        }
    }

    static class FloatLiteral extends PValue {

        FloatLiteral(Token token) {
            super(token);
        }

        /**
         * A trailing f or F selects a float. Everything else is parsed as a double, and
         * Double.parseDouble also accepts a trailing d or D. Example: 1.5f gives Float 1.5, and
         * 1e3 gives Double 1000.0.
         */
        public RemoteValue value(VMEngine engine) throws EvaluateException {
            String s = token.image;
            char lastChar = s.charAt(s.length() - 1);
            try {
                if (lastChar == 'f' || lastChar == 'F') {
                    return new RemoteValue.Float(Float.parseFloat(s));
                } else {
                    return new RemoteValue.Double(Double.parseDouble(s));
                }
            } catch (NumberFormatException nfe) {
                // Text the Java parsers reject becomes an error naming the whole literal.
                error("CTL_Bad_number_format", token.image);
                return null;
            }
        }
    }

    static class IntegerLiteral extends PValue {

        IntegerLiteral(Token token) {
            super(token);
        }

        /**
         * The l or L suffix selects a long and is cut off first, because Long.decode does not
         * accept it. decode handles the 0x, 0X and # hex prefixes, a leading 0 for octal and an
         * optional sign. Example: 017 gives Integer 15, and 0x10L gives Long 16.
         */
        public RemoteValue value(VMEngine engine) throws EvaluateException {
            String s = token.image;
            char lastChar = s.charAt(s.length() - 1);
            boolean isLong = lastChar == 'L' || lastChar == 'l';
            try {
                if (isLong) {
                    return new RemoteValue.Long(Long.decode(s.substring(0, s.length() - 1)));
                } else {
                    return new RemoteValue.Integer(Integer.decode(s));
                }
            } catch (NumberFormatException nfe) {
                // Try to parse some special values
                if (isLong) {
                    // decode rejects hex and octal text above the signed maximum, so literals with
                    // the sign bit set fail there. Only these spellings are mapped to their
                    // two's-complement values, matched without regard to case.
                    if (s.equalsIgnoreCase("0x8000000000000000L")) {
                        return new RemoteValue.Long(Long.MIN_VALUE);
                    }
                    if (s.equalsIgnoreCase("0xffffffffffffffffL")) {
                        return new RemoteValue.Long(-1L);
                    }
                    if (s.equalsIgnoreCase("01777777777777777777777L")) {
                        return new RemoteValue.Long(-1L);
                    }
                    if (s.equalsIgnoreCase("01000000000000000000000L")) {
                        return new RemoteValue.Long(Long.MIN_VALUE);
                    }
                } else {
                    // The int spellings have no suffix, and other text above the signed int range,
                    // such as 2147483648, still reaches the error below.
                    if (s.equalsIgnoreCase("0x80000000")) {
                        return new RemoteValue.Integer(Integer.MIN_VALUE);
                    }
                    if (s.equalsIgnoreCase("0xffffffff")) {
                        return new RemoteValue.Integer(-1);
                    }
                    if (s.equalsIgnoreCase("020000000000")) {
                        return new RemoteValue.Integer(Integer.MIN_VALUE);
                    }
                    if (s.equalsIgnoreCase("037777777777")) {
                        return new RemoteValue.Integer(-1);
                    }
                }
                // Reached by any text that decode rejects and that matches none of the spellings
                // above.
                error("CTL_Bad_number_format", token.image);
                return null;
            }
        }
    }
}
