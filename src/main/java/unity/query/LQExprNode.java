package unity.query;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.ConstantValue;
import unity.functions.Divide;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Bitand;
import unity.functions.F_Bitxor;
import unity.functions.F_Cast;
import unity.functions.F_Concat;
import unity.functions.F_Trim;
import unity.functions.Function;
import unity.functions.Minus;
import unity.functions.Modulus;
import unity.functions.Multiply;
import unity.functions.Plus;
import unity.functions.SubqueryValue;
import unity.functions.TableFunction;
import unity.generic.jdbc.Parameter;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.operators.BufferedProjection;
import unity.operators.Operator;

/**
 * An expression node of the logical query tree: a field (type 100), a literal (101, 104, 127),
 * an alias (103, child 0 the expression and child 1 the name), an arithmetic operator (120,
 * content the operator text), an aggregate (125) or function (126) call with the function name
 * as content, or a subquery (17, content the SubQuery). A window function has its argument
 * nodes as children, then an optional LQGroupByNode (partition) and LQOrderByNode.
 */
public class LQExprNode extends LQNode implements Cloneable {

    private static final long serialVersionUID = 1L;

    // DISTINCT aggregate, e.g. COUNT(DISTINCT x)
    private boolean distinct;
    // node stands for a parameter (?) whose value is set later
    private boolean parameter;
    // aggregate made by buildAggExprNode: child 0 is the expression, child 1 a marker
    private boolean aggregateWrapper;
    // window function (with OVER)
    private boolean window;

    public LQExprNode() {
        super();
    }

    public LQExprNode(int type, Object content) {
        super();
        this.type = type;
        this.content = content;
    }

    // Builders
    //
    // numeric literal; its toString is the number
    public static LQExprNode buildIntExprNode(int v) {
        // The number is kept as an Integer, so toString and generateSQL print it without a decimal
        // point.
        return new LQExprNode(LQ_NUMBER, Integer.valueOf(v));
    }

    /**
     * Builds the numeric node of a ? parameter (LIMIT, OFFSET) holding value until it is set. The
     * field reference made for the parameter is pointed at the node, so that setting the
     * parameter (as sqlType) changes the node's content.
     */
    public static LQExprNode buildParamExprNode(int value, int sqlType, GQFieldRef fr) {
        // The parameter flag makes isConstant true, so buildExpression never looks this node up
        // among the input attributes.
        LQExprNode node = new LQExprNode(LQ_NUMBER, Integer.valueOf(value));
        node.parameter = true;
        // With no field reference, nothing points at this node, and it keeps value however the
        // parameter is later set.
        if (fr != null)
            fr.setReference(node);
        return node;
    }

    /**
     * Wraps an expression that is neither grouped nor aggregated as an aggregate that returns one
     * of its values per group. Child 1 is a marker that receives the field reference.
     */
    public static LQExprNode buildAggExprNode(LQExprNode exp) throws SQLException {
        // MAX reduces the group to a single value, which a select item outside GROUP BY needs in
        // an aggregate query.
        LQExprNode agg = new LQExprNode(LQ_AGGREGATE, "MAX");
        agg.aggregateWrapper = true;
        agg.addChild(exp);
        // The marker is never an argument: generateSQL, toString, buildAggregate and
        // getRequiredFields read only child 0 of a wrapper.
        agg.addChild(new LQExprNode(LQ_TEXT, ""));
        return agg;
    }

    // returns the class unity.functions.<name>, or null if there is none
    public static Class<?> findClass(String simpleName) {
        try {
            // A missing class and a class that fails to link both give null, which construct
            // reports as an unsupported feature.
            return Class.forName("unity.functions." + simpleName);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    // class-name casing of unity.functions: first letter upper case, the rest lower case
    public static String formatFunctionName(String name) {
        // Null and empty names come back unchanged.
        if (name == null || name.length() == 0)
            return name;
        // For example "count" and "COUNT" both give "Count", so buildAggregate looks for A_Count.
        return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
    }

    // Accessing
    //
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setWindow(boolean window) {
        this.window = window;
    }

    public void setParameter(boolean parameter) {
        this.parameter = parameter;
    }

    // true for literal and parameter nodes
    public boolean isConstant() {
        // Constants become a ConstantValue in buildExpression and are never matched against input
        // columns.
        return type == LQ_NUMBER || type == LQ_DECIMAL || type == LQ_TEXT || parameter;
    }

    // true if this node or a node below it is a window (table) function
    public boolean hasTableFunction() {
        // && binds tighter than ||: the window flag alone is enough, and the name is checked only
        // on function nodes with content.
        if (window || type == LQ_FUNCTION && content != null && TableFunction.isTableFunction(content.toString()))
            return true;
        for (int i = 0; i < getNumChildren(); i++) {
            LQNode child = getChild(i);
            if (child instanceof LQExprNode && ((LQExprNode) child).hasTableFunction())
                return true;
        }
        return false;
    }

    // name given by an alias node
    private String getAliasName() {
        // Valid only on alias nodes, whose child 1 holds the name.
        return getChild(1).getContent().toString();
    }

    // the value of a literal or parameter node
    private Object getValue() {
        Object value = content;
        // A Parameter gives its value as it stands when this is called.
        if (value instanceof Parameter)
            return Parameter.retrieveParameterValue(value);
        if (type == LQ_TEXT && value instanceof String) {
            String s = (String) value;
            // A quoted literal loses its quotes and doubled quotes are undone, e.g. 'it''s' gives
            // it's; a lone ' is left as is.
            if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                return s.substring(1, s.length() - 1).replace("''", "'");
            // Unquoted NULL, and a parameter still showing ?, both mean SQL null.
            if (s.equalsIgnoreCase("NULL") || (parameter && s.equals("?")))
                return null;
        }
        return value;
    }

    // SQL and text
    //
    public String generateSQL() {
        switch (type) {
            case LQ_FIELD:
                if (content instanceof GQFieldRef)
                    return ((GQFieldRef) content).getLocalName();
                return String.valueOf(content);
            case LQ_ALIAS:
                return ((LQExprNode) getChild(0)).generateSQL() + " AS " + getAliasName();
            case LQ_SUBQUERY:
                return "(" + Optimizer.buildSQL(((SubQuery) content).getLogicalQueryTree().getRoot()) + ")";
            case LQ_ARITH:
                return generateOperation(true);
            case LQ_AGGREGATE:
                // The wrapper prints only child 0, e.g. MAX(x); the marker child is left out.
                if (aggregateWrapper)
                    return content + "(" + ((LQExprNode) getChild(0)).generateSQL() + ")";
                // DISTINCT aggregates are written directly and skip DatabaseMapping.
                if (distinct)
                    return content + "(DISTINCT " + generateArguments(true) + ")";
                return DatabaseMapping.convert(this);
            case LQ_FUNCTION:
                if (window || TableFunction.isTableFunction(content.toString()))
                    return DatabaseMapping.convertTableFunction(this);
                // The plain CAST(x AS type) form is used only when there is no CAST mapping for
                // this node's database; child 1 holds the type text.
                if ("CAST".equalsIgnoreCase(content.toString()) && getNumChildren() == 2
                        && DatabaseMapping.getMapping("CAST", database, this) == null)
                    return "CAST(" + ((LQExprNode) getChild(0)).generateSQL() + " AS " + getChild(1).getContent() + ")";
                return DatabaseMapping.convert(this);
            default:
                // A Parameter prints its SQL form, not its value.
                if (content instanceof Parameter)
                    return ((Parameter) content).toSQLString();
                return String.valueOf(content);
        }
    }

    // dialect-neutral text: NAME(arg,...) for calls, the number for numbers, the alias for aliases
    public String toString() {
        // This text names output attributes in buildExpression and buildAttribute, so changing it
        // renames result columns.
        switch (type) {
            case LQ_FIELD:
                return String.valueOf(content);
            case LQ_ALIAS:
                return getAliasName();
            case LQ_SUBQUERY:
                return generateSQL();
            case LQ_ARITH:
                return generateOperation(false);
            case LQ_AGGREGATE:
            case LQ_FUNCTION:
                // Like generateSQL, the wrapper shows only child 0.
                if (aggregateWrapper)
                    return content + "(" + getChild(0) + ")";
                // Arguments are joined with no spaces, e.g. SUBSTRING(name,1,3) or COUNT(DISTINCT
                // a).
                return content + "(" + (distinct ? "DISTINCT " : "") + generateArguments(false) + ")";
            default:
                if (content instanceof Parameter)
                    return String.valueOf(Parameter.retrieveParameterValue(content));
                return String.valueOf(content);
        }
    }

    public String generatePig(Relation schema) {
        if (type == LQ_AGGREGATE || type == LQ_FUNCTION)
            return DatabaseMapping.convertPig(this, schema);
        if (type == LQ_ALIAS)
            return getChild(0).generatePig(schema) + " AS " + getAliasName();
        // Pig reads the field by its name from GQFieldRef, not by its SQL text.
        if (type == LQ_FIELD && content instanceof GQFieldRef)
            return ((GQFieldRef) content).getName();
        return generateSQL();
    }

    // the expression children as a comma list
    private String generateArguments(boolean sql) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < getNumChildren(); i++) {
            LQNode child = getChild(i);
            // Partition and order children of a window function are not arguments.
            if (!(child instanceof LQExprNode))
                continue;
            if (buf.length() > 0)
                buf.append(sql ? ", " : ",");
            buf.append(sql ? child.generateSQL() : child.toString());
        }
        return buf.toString();
    }

    // a unary or binary operation; an operand that is itself an operation is parenthesized
    private String generateOperation(boolean sql) {
        // A unary operator has no space before its operand, e.g. -x.
        if (getNumChildren() == 1)
            return content + operand(0, sql);
        return operand(0, sql) + ' ' + content + ' ' + operand(1, sql);
    }

    private String operand(int i, boolean sql) {
        LQNode child = getChild(i);
        String text = sql ? child.generateSQL() : child.toString();
        // A nested operation is bracketed whatever the precedence, e.g. (a + b) * c and a * (b *
        // c).
        if (child.getType() == LQ_ARITH)
            return "(" + text + ")";
        return text;
    }

    // Building the run-time expression
    //
    /**
     * Builds the expression that computes this node over tuples of relation in, and describes
     * its result in out (name, type, length and reference).
     *
     * @param in input relation
     * @param out attribute describing the result
     * @param q global query
     * @param sq enclosing subquery
     * @param op operator whose current tuple feeds correlated subqueries
     * @return the expression
     */
    public Expression buildExpression(Relation in, Attribute out, GlobalQuery q, SubQuery sq, Operator op) throws SQLException {
        // The inner call has already set type, size and reference in out; only the name is
        // replaced by the alias.
        if (type == LQ_ALIAS) {
            Expression e = ((LQExprNode) getChild(0)).buildExpression(in, out, q, sq, op);
            out.setName(getAliasName());
            return e;
        }
        if (type == LQ_FIELD)
            return buildFieldExpression(in, out, q, sq, op);

        boolean constant = isConstant();
        // A non-constant node already computed earlier in the plan is read from its input column
        // rather than computed again.
        if (!constant && in != null && in.getNumAttributes() > 0) {
            // computed below (e.g. an aggregate of a group by, or an expression sent to a source)
            int index = in.getAttributeIndexByContents(this);
            if (index >= 0) {
                out.copy(in.getAttribute(index));
                return new ExtractAttribute(index, out.getType());
            }
        }

        Expression result;
        switch (type) {
            case LQ_SUBQUERY:
                // a list for IN, ANY, ALL and EXISTS, otherwise one value
                String op0 = parent instanceof LQCondNode ? String.valueOf(parent.getContent()).toUpperCase() : "";
                // Matched by substring, so NOT IN counts as IN; any other parent, e.g. a
                // comparison or a select item, takes one value.
                boolean list = parent instanceof LQCondNode && (parent.getType() == LQ_EXISTS || op0.contains("IN")
                        || op0.contains("ANY") || op0.contains("ALL") || op0.contains("SOME"));
                result = new SubqueryValue((SubQuery) content, !list);
                break;
            case LQ_ARITH:
                result = buildOperation(in, q, sq, op);
                break;
            case LQ_AGGREGATE:
                result = buildAggregate(in, out, q, sq, op);
                break;
            case LQ_FUNCTION:
                result = buildFunction(in, q, sq, op);
                break;
            default:
                // The value is read now, while the expression is built, so a parameter must be set
                // before this point to be seen.
                result = new ConstantValue(getValue());
                break;
        }
        // The name is this node's toString text, e.g. COUNT(DISTINCT a).
        out.setName(toString());
        // A return type of 0 means unknown; then out keeps any type already put there, e.g. the
        // argument type set by buildAggregate.
        out.setType(result.getReturnType() != 0 ? result.getReturnType() : out.getType());
        // The size is set only once a type is known.
        if (out.getType() != 0)
            out.setSizeByType(out.getType());
        out.setReference(this);
        return result;
    }

    private Expression buildFieldExpression(Relation in, Attribute out, GlobalQuery q, SubQuery sq, Operator op) throws SQLException {
        int index = -1;
        if (in != null && in.getNumAttributes() > 0) {
            // The field is matched by its content first, then by the node its reference points to.
            index = in.getAttributeIndex(content);
            if (index < 0 && content instanceof GQFieldRef && ((GQFieldRef) content).getReference() != null)
                index = in.getAttributeIndex(((GQFieldRef) content).getReference());
        }
        // a correlated reference: a field of the enclosing query's tuple, which is the subquery's
        // operator while the subquery's plan is built (or of a query enclosing that one); looked for
        // before a same-named field of the subquery's own rows (a.x beside u.x of the same table)
        for (SubQuery s = sq; s != null && index < 0; s = s.getParent()) {
            // A level whose operator does not exist yet is skipped.
            Operator outer = s.getOperator();
            Relation outerRel = outer == null ? null : outer.getOutputRelation();
            int outerIndex = outerRel == null ? -1 : outerRel.getAttributeIndex(content);
            if (outerIndex >= 0) {
                out.copy(outerRel.getAttribute(outerIndex));
                // The value is read when the expression is evaluated, from the parent tuple
                // current at that time.
                return new OuterAttribute(s, outerIndex, out.getType());
            }
        }
        // A last try: an input column whose contents match this node.
        if (index < 0 && in != null && in.getNumAttributes() > 0)
            index = in.getAttributeIndexByContents(this);
        if (index >= 0) {
            out.copy(in.getAttribute(index));
            return new ExtractAttribute(index, out.getType());
        }
        // a field standing for a select-list expression (e.g. an alias)
        if (content instanceof GQFieldRef && ((GQFieldRef) content).getReference() instanceof LQExprNode)
            return ((LQExprNode) ((GQFieldRef) content).getReference()).buildExpression(in, out, q, sq, op);
        throw new SQLException(UnityDriver.i18n.getString("LQCondNode.ErrorCannotFindField") + this);
    }

    // builds the expressions of the expression children
    private ArrayList<Expression> buildArguments(Relation in, GlobalQuery q, SubQuery sq, Operator op, ArrayList<Attribute> attrs) throws SQLException {
        ArrayList<Expression> args = new ArrayList<>();
        for (int i = 0; i < getNumChildren(); i++) {
            LQNode child = getChild(i);
            if (!(child instanceof LQExprNode))
                continue;
            // Each argument gets a fresh attribute; attrs collects them for callers that need the
            // argument types.
            Attribute a = new Attribute();
            args.add(((LQExprNode) child).buildExpression(in, a, q, sq, op));
            if (attrs != null)
                attrs.add(a);
        }
        return args;
    }

    private Expression buildOperation(Relation in, GlobalQuery q, SubQuery sq, Operator op) throws SQLException {
        ArrayList<Expression> args = buildArguments(in, q, sq, op, null);
        String name = content.toString();
        // Unary minus is computed as 0 - x; unary plus returns the operand itself.
        if (args.size() == 1) // unary plus or minus
            return name.equals("+") ? args.get(0) : new Minus(new ConstantValue(Integer.valueOf(0)), args.get(0));
        Expression left = args.get(0), right = args.get(1);
        switch (name) {
            case "-":
                return new Minus(left, right);
            case "/":
                return new Divide(left, right);
            case "%":
                return new Modulus(left, right);
            case "+":
                return new Plus(left, right);
            case "*":
                return new Multiply(left, right);
            case "||":
                return new F_Concat(left, right);
            case "&":
                return new F_Bitand(left, right);
            case "^":
                return new F_Bitxor(left, right);
            default:
                throw new SQLException(UnityDriver.i18n.getString("FeatureNotSupported") + " " + name);
        }
    }

    private Expression buildAggregate(Relation in, Attribute out, GlobalQuery q, SubQuery sq, Operator op) throws SQLException {
        String name = content.toString().toUpperCase();
        ArrayList<Attribute> attrs = new ArrayList<>();
        ArrayList<Expression> args;
        // Only child 0 is built; the marker never becomes an argument.
        if (aggregateWrapper) {
            args = new ArrayList<>(1);
            Attribute a = new Attribute();
            args.add(((LQExprNode) getChild(0)).buildExpression(in, a, q, sq, op));
            attrs.add(a);
        } else
            args = buildArguments(in, q, sq, op, attrs);
        Class<?> cl = null;
        // DISTINCT first looks for a D_ class, e.g. D_Count for COUNT(DISTINCT x).
        if (distinct)
            cl = findClass("D_" + formatFunctionName(name));
        // Without a D_ class only MIN and MAX fall back to their A_ class, as DISTINCT does not
        // change their result; any other aggregate fails in construct.
        if (cl == null && (!distinct || name.equals("MIN") || name.equals("MAX")))
            cl = findClass("A_" + formatFunctionName(name));
        Expression agg = construct(cl, name, args);
        // an aggregate that keeps its argument's type (MIN, MAX, SUM...) may not set one
        if (agg.getReturnType() == 0 && attrs.size() > 0)
            out.setType(attrs.get(0).getType());
        return agg;
    }

    private Expression buildFunction(Relation in, GlobalQuery q, SubQuery sq, Operator op) throws SQLException {
        String name = content.toString();
        // Child 1 of CAST is the type name, not an expression, and is never built.
        if (name.equalsIgnoreCase("CAST") && getNumChildren() == 2) {
            Expression e = ((LQExprNode) getChild(0)).buildExpression(in, new Attribute(), q, sq, op);
            String typeName = getChild(1).getContent().toString();
            // Only what comes before the first bracket is kept, e.g. VARCHAR(20) gives VARCHAR;
            // text that starts with a bracket is kept whole.
            if (typeName.indexOf('(') > 0)
                typeName = typeName.substring(0, typeName.indexOf('(')).trim();
            return new F_Cast(e, e.getReturnType(), typeName);
        }
        ArrayList<Expression> args = buildArguments(in, q, sq, op, null);
        // Window and table functions use T_ classes, and all other functions use F_ classes.
        boolean table = window || TableFunction.isTableFunction(name);
        Class<?> cl = findClass((table ? "T_" : "F_") + formatFunctionName(name));
        // Declared parameter types are applied to F_ classes only.
        if (!table && cl != null) {
            // convert the arguments to the parameter types the function declares
            try {
                Method m = cl.getMethod("getParamListTypes");
                int[] types = (int[]) m.invoke(null);
                if (types != null) {
                    Expression[] a = args.toArray(new Expression[0]);
                    // Only as many arguments as there are declared types are checked; any extra
                    // arguments pass unchanged.
                    Function.validateTypes(name, types, a, Math.min(a.length, types.length));
                    // The list is rebuilt from the array the check was given. List.of rejects
                    // null, so this must stay before SUBSTRING's null is added below.
                    args = new ArrayList<>(List.of(a));
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // no declared parameter types: arguments are used as built
            }
        }
        // optional arguments left out: TRIM(x) trims both ends, SUBSTRING(x, start) runs to the end
        if (name.equalsIgnoreCase("TRIM") && args.size() == 1)
            return new F_Trim(args.get(0), F_Trim.BOTH, null);
        // The null marks an argument that was left out; construct accepts it only for a parameter
        // that is not primitive.
        if (name.equalsIgnoreCase("SUBSTRING") && args.size() == 2)
            args.add(null);
        Expression f = construct(cl, name, args);
        if (f instanceof TableFunction) {
            TableFunction tf = (TableFunction) f;
            // The table function is registered only when the operator is a BufferedProjection.
            if (op instanceof BufferedProjection)
                ((BufferedProjection) op).addTableFunction(tf);
            for (int i = 0; i < getNumChildren(); i++) {
                LQNode child = getChild(i);
                // Partition and order children set both the clause and a comparator built over the
                // input relation.
                if (child instanceof LQGroupByNode) {
                    tf.setPartitionBy((LQGroupByNode) child);
                    tf.setPartitionComparator(((LQGroupByNode) child).buildSortComparator(in, q, sq));
                } else if (child instanceof LQOrderByNode) {
                    tf.setOrderBy((LQOrderByNode) child);
                    tf.setSortComparator(((LQOrderByNode) child).buildSortComparator(in, q, sq));
                }
            }
        }
        return f;
    }

    /**
     * Creates an instance of a unity.functions class with a public constructor that takes the
     * arguments: one Expression per argument, a single list of all arguments, or a String (the
     * argument's literal text) in place of an Expression.
     */
    private Expression construct(Class<?> cl, String name, ArrayList<Expression> args) throws SQLException {
        if (cl == null)
            throw new SQLException(UnityDriver.i18n.getString("FeatureNotSupported") + " " + name);
        // argNodes matches args index for index because both skip the same children; SUBSTRING's
        // added null has no node, hence the size check below.
        ArrayList<LQNode> argNodes = new ArrayList<>();
        for (int i = 0; i < getNumChildren(); i++)
            if (getChild(i) instanceof LQExprNode)
                argNodes.add(getChild(i));
        try {
            // The first matching constructor wins. getConstructors returns them in no set order,
            // so a class should not have two that both match.
            for (Constructor<?> c : cl.getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                // A list constructor takes every argument, including nulls, whatever their number.
                if (p.length == 1 && List.class.isAssignableFrom(p[0]))
                    return (Expression) c.newInstance(args);
                if (p.length != args.size())
                    continue;
                Object[] values = new Object[p.length];
                boolean match = true;
                for (int i = 0; i < p.length && match; i++) {
                    if (args.get(i) == null) // an optional argument left out
                        match = !p[i].isPrimitive();
                    else if (p[i].isAssignableFrom(Expression.class) || Expression.class.isAssignableFrom(p[i]) && p[i].isInstance(args.get(i)))
                        values[i] = args.get(i);
                    else if (p[i] == String.class && i < argNodes.size())
                        values[i] = ((LQExprNode) argNodes.get(i)).getValue() == null ? null : ((LQExprNode) argNodes.get(i)).getValue().toString();
                    else
                        match = false;
                }
                if (match)
                    return (Expression) c.newInstance(values);
            }
        } catch (InvocationTargetException e) {
            // A SQLException thrown by the constructor is passed on as it is.
            if (e.getCause() instanceof SQLException)
                throw (SQLException) e.getCause();
            throw new SQLException(name + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new SQLException(name + ": " + e, e);
        }
        // The message gives the argument count, e.g. FOO(3).
        throw new SQLException(UnityDriver.i18n.getString("FeatureNotSupported") + " " + name + "(" + args.size() + ")");
    }

    /**
     * Describes the output column of this expression without building the expression.
     */
    public Attribute buildAttribute(GlobalQuery q) throws SQLException {
        if (type == LQ_ALIAS) {
            Attribute a = ((LQExprNode) getChild(0)).buildAttribute(q);
            a.setName(getAliasName());
            return a;
        }
        Attribute a = new Attribute();
        // The type and length come from the source field only when its type is known; otherwise
        // the type stays unset.
        if (type == LQ_FIELD && content instanceof GQFieldRef) {
            GQFieldRef f = (GQFieldRef) content;
            a.setName(f.getName());
            a.setReference(f);
            SourceField field = f.getField();
            if (field != null && field.getDataType() != 0) {
                a.setType(field.getDataType());
                a.setLength(field.getColumnSize());
            }
            return a;
        }
        // Any other node gets a type guessed before execution.
        a.setName(toString());
        a.setReference(this);
        a.setType(guessType(q));
        a.setSizeByType(a.getType());
        return a;
    }

    // the result type of this expression as far as it is known before execution
    int guessType(GlobalQuery q) throws SQLException {
        String name = content == null ? "" : content.toString().toUpperCase();
        switch (type) {
            case LQ_FIELD:
                SourceField field = content instanceof GQFieldRef ? ((GQFieldRef) content).getField() : null;
                // A field of unknown type is taken as VARCHAR.
                return field != null && field.getDataType() != 0 ? field.getDataType() : Types.VARCHAR;
            case LQ_ALIAS:
                return ((LQExprNode) getChild(0)).guessType(q);
            case LQ_NUMBER:
            case LQ_DECIMAL:
            case LQ_TEXT:
                int t = new ConstantValue(getValue()).getReturnType();
                // A literal of unknown or NULL type is taken as VARCHAR.
                return t == 0 || t == Types.NULL ? Types.VARCHAR : t;
            case LQ_AGGREGATE:
                if (name.equals("COUNT"))
                    return Types.BIGINT;
                // Names are matched by prefix, so STDDEV and VARIANCE also give DOUBLE.
                if (name.startsWith("AVG") || name.startsWith("STD") || name.startsWith("VAR"))
                    return Types.DOUBLE;
                // Any other aggregate, e.g. MIN, MAX or SUM, takes the type of its first argument.
                return getNumChildren() > 0 ? ((LQExprNode) getChild(0)).guessType(q) : Types.VARCHAR;
            case LQ_ARITH:
                if (name.equals("||"))
                    return Types.VARCHAR;
                int left = ((LQExprNode) getChild(0)).guessType(q);
                int right = getNumChildren() > 1 ? ((LQExprNode) getChild(1)).guessType(q) : left;
                // Division always gives DOUBLE, even 7 / 2 of two INTEGERs.
                if (Attribute.isDoubleType(left) || Attribute.isDoubleType(right) || name.equals("/"))
                    return Types.DOUBLE;
                if (left == Types.DECIMAL || right == Types.DECIMAL)
                    return Types.DECIMAL;
                // A type that is not a number gives INTEGER; otherwise the left type is kept, e.g.
                // SMALLINT + SMALLINT stays SMALLINT.
                return Attribute.isNumberType(left) ? left : Types.INTEGER;
            case LQ_FUNCTION:
                if (name.equals("CAST") && getNumChildren() == 2) {
                    String typeName = getChild(1).getContent().toString();
                    if (typeName.indexOf('(') > 0)
                        typeName = typeName.substring(0, typeName.indexOf('(')).trim();
                    return Attribute.getTypeBySQLName(typeName);
                }
                if (window || TableFunction.isTableFunction(name))
                    return Types.BIGINT;
                // Other functions are taken as VARCHAR until they are built.
                return Types.VARCHAR;
            case LQ_SUBQUERY:
                // a scalar subquery: the type of its select item
                LQNode first = ((SubQuery) content).getLogicalQueryTree().getRoot();
                // The loop follows first children down to the first projection that has
                // expressions.
                while (first != null && !(first instanceof LQProjNode && first.getNumChildren() > 0))
                    first = first.getChild(0);
                return first == null ? Types.VARCHAR : ((LQProjNode) first).getExpressions().get(0).guessType(q);
            default:
                return Types.VARCHAR;
        }
    }

    // LQNode
    //
    public Operator buildOperator(Operator[] children, GlobalQuery gQuery, SubQuery subQuery) {
        // Expressions are evaluated inside other operators and make no operator of their own.
        return null;
    }

    public void computeCost() {
        // An expression has a fixed cost of 1 and gives one row.
        this.cost = 1.0;
        this.rows = 1;
    }

    /**
     * Fields used by this expression. A subquery contributes the fields of enclosing queries
     * that it references, in any of its parts (also through its own subqueries).
     */
    public ArrayList<Object> getRequiredFields() {
        ArrayList<Object> fields = new ArrayList<>();
        if (type == LQ_FIELD) {
            if (content instanceof GQFieldRef)
                fields.add(content);
        } else if (type == LQ_SUBQUERY) {
            SubQuery sq = (SubQuery) content;
            LQNode root = sq.getLogicalQueryTree() == null ? null : sq.getLogicalQueryTree().getRoot();
            ArrayList<Object> read = new ArrayList<>();
            if (root != null)
                read.addAll(root.getRequiredFields());
            // The whole subquery tree is read, so a field used anywhere in it, including in its
            // nested subqueries, is found.
            addFieldsRead(root, read);
            for (Object f : read)
                if (f instanceof GQFieldRef && ((GQFieldRef) f).getTable() != null
                        && !sq.getTableRefs().containsValue(((GQFieldRef) f).getTable()) && !fields.contains(f))
                    fields.add(f);
        } else if (aggregateWrapper) {
            // The marker child of a wrapper adds no fields.
            fields.addAll(getChild(0).getRequiredFields());
        } else {
            for (int i = 0; i < getNumChildren(); i++)
                if (getChild(i) instanceof LQExprNode)
                    fields.addAll(getChild(i).getRequiredFields());
        }
        return fields;
    }

    // the fields read by the expressions and conditions of n and of the nodes below it
    private static void addFieldsRead(LQNode n, ArrayList<Object> fields) {
        if (n == null)
            return;
        for (LQNode e : Optimizer.expressionsOf(n))
            if (e != null)
                fields.addAll(e.getRequiredFields());
        for (int i = 0; i < n.getNumChildren(); i++)
            addFieldsRead(n.getChild(i), fields);
    }

    /**
     * Databases this expression needs: the database of each field, those a subquery reads (also in
     * the subqueries it holds), and the local engine (PelveLin) for a function or operator the
     * database does not support.
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef taskDatabase, boolean forceJDBCTask) {
        HashSet<GQDatabaseRef> refs = new HashSet<>(2);
        if (type == LQ_FIELD) {
            if (content instanceof GQFieldRef && ((GQFieldRef) content).getTable() != null) {
                GQDatabaseRef db = ((GQFieldRef) content).getTable().getParentDB();
                if (db != null)
                    refs.add(db);
            }
        } else if (type == LQ_SUBQUERY) {
            GQDatabaseRef first = null;
            ArrayList<GQDatabaseRef> dbs = new ArrayList<>(((SubQuery) content).getDBRefs().values());
            ArrayList<GQTableRef> read = new ArrayList<>();
            ((SubQuery) content).addTablesRead(read);
            for (GQTableRef t : read)
                if (t.getParentDB() != null)
                    dbs.add(t.getParentDB());
            // A subquery keeps one database only if every table it reads is in the same one;
            // otherwise it goes to PelveLin.
            for (GQDatabaseRef db : dbs) {
                if (first == null)
                    first = db;
                else if (db.getDatabase() != first.getDatabase())
                    first = GQDatabaseRef.PELVELIN_DBREF;
            }
            // A result of 2 from isSupported sends the subquery to PelveLin.
            if (first != null && first != GQDatabaseRef.PELVELIN_DBREF
                    && DatabaseMapping.isSupported("#SUBQUERY#", first, null) == 2)
                first = GQDatabaseRef.PELVELIN_DBREF;
            if (first != null)
                refs.add(first);
        } else if (type == LQ_AGGREGATE || type == LQ_FUNCTION) {
            // The node's own database is used first, then the task's.
            GQDatabaseRef db = database != null ? database : taskDatabase;
            if (db != null && db != GQDatabaseRef.PELVELIN_DBREF && db.getDatabase() != null
                    && DatabaseMapping.isSupported(content.toString(), db, this) == 2)
                refs.add(GQDatabaseRef.PELVELIN_DBREF);
        }
        return refs;
    }

    // returns a copy of this node and of its children
    public Object clone() {
        LQExprNode newNode = (LQExprNode) super.clone();
        // Without a new list the copy would share its children with this node, so a change to one
        // tree would show in the other.
        if (newNode != null && newNode != this && children != null) {
            newNode.children = new ArrayList<>(children.size());
            for (LQNode child : children)
                newNode.children.add(child == null ? null : (LQNode) child.clone());
        }
        return newNode;
    }

    /**
     * Reads a column of the enclosing query's current tuple, which SubqueryValue gives the
     * subquery (SubQuery.getParentTuple) before each run.
     */
    private static class OuterAttribute extends Expression {

        private static final long serialVersionUID = 1L;

        private final transient SubQuery sq;
        private final int attrLoc;

        OuterAttribute(SubQuery sq, int attrLoc, int type) {
            this.sq = sq;
            this.attrLoc = attrLoc;
            this.returnType = type;
        }

        public Object evaluate(Tuple t) throws SQLException {
            // Gives null until a parent tuple is set.
            return sq.getParentTuple() == null ? null : sq.getParentTuple().getObject(attrLoc);
        }

        public String toString(Relation r) {
            return toString();
        }

        public String toString() {
            // For example outer.$2 for column 2 of the parent tuple.
            return "outer.$" + attrLoc;
        }
    }
}
