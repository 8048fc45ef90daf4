package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;

/**
 * Every function should extend from this interface.
 *
 * They should also implement the following method:
 *
 * public abstract int getReturnType();
 * public abstract static int[] getParamListTypes();
 * public abstract static String getFunctionName();
 *
 */
public abstract class Function extends Expression {
    private static final long serialVersionUID = 1L;

    /**
     * Versionof validate types that assume that the number of arguments
     * and parameter types respectively, is the same. This will validate
     * all expressions immediately.
     *
     * @param name name of the function
     * @param paramTypes parameter types
     * @param args arguments
     * @return the array of expressions, with proper conversion functions
     *  inserted if necessary.
     */
    public static Expression[] validateTypes(String name, int[] paramTypes, Expression[] args)
        throws SQLException {
        // Uses the full args length, so paramTypes needs at least as many entries as args, or
        // ArrayIndexOutOfBoundsException is thrown.
        return validateTypes(name, paramTypes, args, args.length);
    }

    /**
     * Check for cast necessety for a function, and make sure the proper argument
     * types are present. The result is valid for this return type.
     *
     * @param name function name
     * @param paramTypes parameter types
     * @param args argument expression
     * @param len number of arguments
     * @return the array of expressions, with proper conversion functions
     *  inserted if necessary.
     */
    public static Expression[] validateTypes(String name, int[] paramTypes, Expression[] args, int len)
            throws SQLException {
        // Changes args in place and returns the same array, and checks only positions below len. A
        // cast is inserted only when the argument's type leaves the parameter's string or number
        // family. Within a family, values arrive unconverted, which is why evaluators read numbers
        // through Number.
        for (int i = 0; i < len; i++) {
            Expression exp = args[i];
            int expType = exp.getReturnType();
            int pType = paramTypes[i];

            // match exactly, or the parameter is any type (super type or any type).
            if (pType == expType || pType == Attribute.TYPE_SUPER || pType == Attribute.TYPE_ANY)
                continue;

            // if the prams are both string type, continue, no need to cast.
            if (Attribute.isStringType(pType) && Attribute.isStringType(expType))
                continue;

            // if the prams are both number type, continue, no need to cast.
            if (Attribute.isNumberType(pType) && Attribute.isNumberType(expType))
                continue;

            // if here, insert the cast.
            args[i] = new F_Cast(exp, expType, pType);
        }
        return args;
    }
}
