/*
 * Stand-in for the arity math library's Symbols, which no registry here serves. eval hands the
 * expression on to exp4j and adds max(a,b), which exp4j lacks. A malformed expression throws.
 */
package org.javia.arity;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

public class Symbols {
    private static final Function MAX = new Function("max", 2) {
        @Override
        public double apply(double... args) {
            return Math.max(args[0], args[1]);
        }
    };

    public double eval(String expression) {
        return new ExpressionBuilder(expression).function(MAX).build().evaluate();
    }
}
