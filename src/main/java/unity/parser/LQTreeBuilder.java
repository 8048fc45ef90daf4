package unity.parser;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.jdbc.UnityDriver;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.LQCaseExpr;
import unity.query.LQCondNode;
import unity.query.LQDupElimNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQIntervalExpr;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProductNode;
import unity.query.LQProjNode;
import unity.query.LQRowNode;
import unity.query.LQSelNode;
import unity.query.LQSubQueryNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Turns a validated parse tree into logical query tree nodes. A query block becomes, from the
 * top: [LQOrderByNode] > [LQDupElimNode] > LQProjNode (select list) > [LQSelNode HAVING] >
 * [LQGroupByNode] > [LQSelNode WHERE] > the FROM tree. The FROM tree is made of LQJoinNode and
 * LQProductNode over one leaf per table: a child-less LQProjNode holding the fields the query
 * uses from the table, an LQSubQueryNode for a derived table or view, or an LQRowNode when there
 * is no FROM.
 */
public class LQTreeBuilder {

    private SubQuery sq;
    private GlobalSchema gs;
    /**
     * When false an unknown identifier becomes text instead of an error; subquery builders get the
     * same setting.
     */
    private boolean schemaValidation = true;
    // field references of the statement, keyed by StringFunc.idHashKey
    private HashMap<String, GQFieldRef> refs;
    // aggregate calls met while building the select list, HAVING and ORDER BY
    private ArrayList<LQExprNode> aggregates = new ArrayList<>();
    // joins of the FROM tree
    private ArrayList<LQJoinNode> joins = new ArrayList<>();

    public LQTreeBuilder() {
    }

    public LQTreeBuilder(SubQuery sq, GlobalSchema gs) {
        this.sq = sq;
        this.gs = gs;
    }

    public void setSchemaValidation(boolean schemaValidation) {
        this.schemaValidation = schemaValidation;
    }

    /**
     * Builds the logical tree of one query block.
     *
     * @param sq subquery the block was validated into
     * @param queryRoot node whose children are the block's clauses (Select, From, Where, ...)
     * @param gs global schema
     * @param computeOutputFields true if the output fields were computed for the select list
     * @return the logical query tree
     * @throws SQLException if the tree cannot be built
     */
    public LQTree BuildLQTree(SubQuery sq, SimpleNode queryRoot, GlobalSchema gs, boolean computeOutputFields) throws SQLException {
        this.sq = sq;
        this.gs = gs;
        ASTSelect select = null;
        SimpleNode from = null, where = null, groupBy = null, having = null, order = null;
        boolean setOperation = false;
        // Only the first Select and From are taken; a later Where, GroupBy, Having or Order
        // replaces an earlier one.
        for (int i = 0; i < queryRoot.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) queryRoot.jjtGetChild(i);
            if (child instanceof ASTSelect && select == null)
                select = (ASTSelect) child;
            else if (child instanceof ASTFrom && from == null)
                from = child;
            else if (child instanceof ASTWhere)
                where = child;
            else if (child instanceof ASTGroupBy)
                groupBy = child;
            else if (child instanceof ASTHaving)
                having = child;
            else if (child instanceof ASTOrder)
                order = child;
            else if (child instanceof ASTUnion || child instanceof ASTIntersect || child instanceof ASTExcept)
                setOperation = true;
        }
        if (select == null)
            throw new SQLException(UnityDriver.i18n.getString("NotSupported") + " " + queryRoot);

        // WHERE; the FROM tree is built after the select list, HAVING and ORDER BY, because their
        // correlated subqueries may add fields that the table leaves must output
        ArrayList<LQCondNode> conditions = new ArrayList<>();
        if (where != null)
            splitAnd(buildConditionNode((SimpleNode) where.jjtGetChild(0), 2, null, null), conditions);

        // select list
        ArrayList<LQExprNode> selectList = new ArrayList<>();
        LQProjNode proj = new LQProjNode();
        if (select.getAll()) {
            // The validator's output field references give the * columns, in their order.
            for (GQFieldRef f : sq.getOutputFieldReferences())
                selectList.add(new LQExprNode(LQTreeConstants.LQ_FIELD, f));
            proj.setSelectAll(true);
        }
        for (int i = 0; i < select.jjtGetNumChildren(); i++) {
            SimpleNode item = (SimpleNode) select.jjtGetChild(i);
            // A TOP Limit is not a select item, and an As is read together with the item before
            // it.
            if (item instanceof ASTLimit || item instanceof ASTAs)
                continue;
            Object ref = item.getReference();
            // A t.* reference holds a map of the tables it covers instead of a single field.
            if (ref instanceof GQFieldRef && ((GQFieldRef) ref).getReference() instanceof HashMap) {
                // t.* or db.*: the fields of the tables it covers
                HashMap<?, ?> tables = (HashMap<?, ?>) ((GQFieldRef) ref).getReference();
                for (GQFieldRef f : sq.getOutputFieldReferences())
                    if (tables.containsValue(f.getTable()))
                        selectList.add(new LQExprNode(LQTreeConstants.LQ_FIELD, f));
                continue;
            }
            LQExprNode expr = buildExpr(item);
            if (i + 1 < select.jjtGetNumChildren() && select.jjtGetChild(i + 1) instanceof ASTAs) {
                String name = aliasText((SimpleNode) select.jjtGetChild(i + 1));
                // the alias of an expression stands for the expression (GROUP BY m, HAVING c > 4),
                // unless a column of the FROM tables has that name
                GQFieldRef a = sq.getFieldRef(StringFunc.idHashKey(StringFunc.divideId(name)));
                boolean column = false;
                for (GQTableRef t : sq.getTableRefs().values())
                    column |= t.getTable() != null && t.getTable().getField(name) != null;
                // Only a non-field expression whose alias has no source field is linked;
                // resolveOrdinal then returns the expression for GROUP BY m.
                if (expr.getType() != LQTreeConstants.LQ_FIELD && a != null && a.getField() == null && !column)
                    a.setReference(expr);
                expr = alias(expr, name);
            }
            selectList.add(expr);
        }

        // HAVING and ORDER BY expressions are built before grouping, so that their aggregates
        // are computed by the group by
        LQCondNode havingCond = having == null ? null : buildConditionNode((SimpleNode) having.jjtGetChild(0), 2, null, null);
        LQOrderByNode orderBy = null;
        if (order != null && !setOperation) {
            orderBy = new LQOrderByNode();
            buildOrderItems(order, orderBy, selectList, false);
        }

        LQNode current = from == null ? new LQRowNode() : buildFrom(from, conditions);
        // Conjuncts that buildFrom did not take as join conditions filter the whole FROM tree.
        if (!conditions.isEmpty())
            current = addSelection(current, andAll(conditions), false);

        // GROUP BY and aggregates
        if (groupBy != null || !aggregates.isEmpty()) {
            LQGroupByNode group = new LQGroupByNode();
            if (groupBy != null)
                for (int i = 0; i < groupBy.jjtGetNumChildren(); i++)
                    group.addGroupByExpression(resolveOrdinal(buildExpr((SimpleNode) groupBy.jjtGetChild(i)), selectList));
            // a repeated aggregate (e.g. in HAVING) refers to the one computed
            for (LQExprNode agg : aggregates) {
                LQExprNode same = group.findAggregateFunction(agg);
                if (same == null)
                    group.addAggregateFunction(agg);
                else
                    agg.setReference(same);
            }
            // Each select item is checked against the grouping; an aliased item keeps its alias
            // node and gets only its expression replaced.
            for (int i = 0; i < selectList.size(); i++) {
                LQExprNode expr = selectList.get(i);
                if (expr.getType() == LQTreeConstants.LQ_ALIAS) {
                    LQExprNode checked = group.validateField((LQExprNode) expr.getChild(0));
                    if (checked != expr.getChild(0))
                        expr.setChild(0, checked);
                } else
                    selectList.set(i, group.validateField(expr));
            }
            group.addChild(current);
            current = group;
            if (havingCond != null)
                current = addSelection(current, havingCond, true);
        } else if (havingCond != null)
            current = addSelection(current, havingCond, true);

        for (LQExprNode expr : selectList)
            proj.addExpression(expr);

        // ORDER BY is applied after the projection when the projection outputs what it sorts on
        boolean orderLast = orderBy != null && projected(orderBy, selectList);
        if (orderBy != null && !orderLast) {
            orderBy.setProjectLast(true);
            orderBy.addChild(current);
            current = orderBy;
        }
        proj.addChild(current);
        current = proj;
        // DISTINCT sits above the projection so that only output columns are compared.
        if (select.getDistinct()) {
            LQDupElimNode dup = new LQDupElimNode();
            dup.addChild(current);
            current = dup;
        }
        if (orderLast) {
            orderBy.addChild(current);
            current = orderBy;
        }

        LQTree tree = new LQTree(current);
        tree.setJoinList(joins);
        return tree;
    }

    private LQNode addSelection(LQNode input, LQCondNode cond, boolean having) {
        LQSelNode sel = new LQSelNode();
        sel.setCondition(cond);
        sel.setHavingCondition(having);
        sel.addChild(input);
        return sel;
    }

    // FROM
    //
    /**
     * Builds the FROM tree. Comma-separated items are joined left-deep; equalities of the WHERE
     * conjuncts that link an item to the items before it become the condition of that join and
     * are removed from the list.
     */
    private LQNode buildFrom(SimpleNode from, ArrayList<LQCondNode> conditions) throws SQLException {
        LQNode current = null;
        for (int i = 0; i < from.jjtGetNumChildren(); i++) {
            SimpleNode item = (SimpleNode) from.jjtGetChild(i);
            // Other children of the From node are skipped.
            if (!isTableItem(item))
                continue;
            LQNode node = buildTableItem(item);
            if (current == null) {
                current = node;
                continue;
            }
            // left covers every item joined so far, so an equality with any earlier item counts.
            Set<GQTableRef> left = tablesOf(current), right = tablesOf(node);
            ArrayList<LQCondNode> joinConds = new ArrayList<>();
            for (Iterator<LQCondNode> it = conditions.iterator(); it.hasNext();) {
                LQCondNode c = it.next();
                // A conjunct is taken by the first item that links it and removed, so it is
                // applied only once.
                if (links(c, left, right)) {
                    joinConds.add(c);
                    it.remove();
                }
            }
            LQNode join;
            // FROM a, b, c WHERE a.x = c.y gives a product of a and b, then a join of that with c
            // on a.x = c.y.
            if (joinConds.isEmpty())
                join = new LQProductNode();
            else {
                LQJoinNode j = new LQJoinNode();
                j.setCondition(andAll(joinConds));
                joins.add(j);
                join = j;
            }
            join.addChild(current);
            join.addChild(node);
            current = join;
        }
        // A From with no table items reads one row, like a missing FROM.
        return current == null ? new LQRowNode() : current;
    }

    private boolean isTableItem(SimpleNode n) {
        return n instanceof ASTMyID || n instanceof ASTFunction || n instanceof ASTSubquery || n instanceof ASTAs
                || n instanceof ASTJoinExpr;
    }

    private LQNode buildTableItem(SimpleNode item) throws SQLException {
        if (item instanceof ASTAs)
            return buildTableItem((SimpleNode) item.jjtGetChild(0));
        if (item instanceof ASTJoinExpr)
            return buildJoin((ASTJoinExpr) item);
        Object ref = item.getReference();
        // The validator must have linked the item to a GQTableRef.
        if (!(ref instanceof GQTableRef))
            throw new SQLException(UnityDriver.i18n.getString("NotSupported") + " " + item);
        GQTableRef table = (GQTableRef) ref;
        LQNode leaf;
        if (table.isSubquery()) {
            SubQuery derived = (SubQuery) table.getReference();
            LQSubQueryNode node = new LQSubQueryNode();
            node.setContent(table);
            node.setSq(derived);
            // The derived table's logical tree must already be built; it hangs under the subquery
            // node.
            node.addChild(derived.getLogicalQueryTree().getRoot());
            leaf = node;
        } else {
            LQProjNode node = new LQProjNode();
            node.setContent(table);
            node.setDatabase(table.getParentDB());
            // An identity set: the same reference listed twice is output once, but equal distinct
            // references both stay.
            Set<GQFieldRef> seen = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            for (GQFieldRef f : table.getFieldRefs())
                if (seen.add(f))
                    node.addExpression(new LQExprNode(LQTreeConstants.LQ_FIELD, f));
            if (seen.isEmpty()) {
                // no field is used (e.g. COUNT(*)): the first column keeps the SQL valid
                Iterator<?> it = table.getTable() == null ? null : table.getTable().fieldIterator();
                if (it != null && it.hasNext()) {
                    SourceField field = (SourceField) it.next();
                    node.addExpression(new LQExprNode(LQTreeConstants.LQ_FIELD, new GQFieldRef((AnnotatedSourceField) field, field.getColumnName(), table)));
                } else
                    node.addExpression(new LQExprNode(LQTreeConstants.LQ_TEXT, "*"));
            }
            leaf = node;
        }
        // findColumn reaches the leaf through this link to add the columns it must output.
        table.setNode(leaf);
        return leaf;
    }

    /**
     * JoinExpr[left, right, (condition | Using)?] with the join type in its text.
     */
    private LQNode buildJoin(ASTJoinExpr joinExpr) throws SQLException {
        ArrayList<SimpleNode> itemNodes = new ArrayList<>(2);
        SimpleNode condition = null;
        ASTUsing using = null;
        for (int i = 0; i < joinExpr.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) joinExpr.jjtGetChild(i);
            if (child instanceof ASTUsing)
                using = (ASTUsing) child;
            else if (isTableItem(child) && itemNodes.size() < 2)
                itemNodes.add(child);
            else
                condition = child;
        }
        // A null type counts as a plain inner join.
        String type = joinExpr.getType() == null ? "" : joinExpr.getType().toUpperCase();
        LQJoinNode join = new LQJoinNode();
        // the ON condition is built before the inputs: a correlated subquery in it adds fields that
        // the table leaves must output
        LQCondNode on = condition == null ? null : buildConditionNode(condition, 207, join, null);
        ArrayList<LQNode> items = new ArrayList<>(2);
        for (SimpleNode item : itemNodes)
            items.add(buildTableItem(item));
        join.addChild(items.get(0));
        join.addChild(items.get(1));
        // FULL sets both outer flags.
        join.setLeftOuterJoin(type.contains("LEFT") || type.contains("FULL"));
        join.setRightOuterJoin(type.contains("RIGHT") || type.contains("FULL"));
        if (condition != null) {
            // the equalities between the two inputs are the join keys; the other conjuncts filter
            // the key matches, so an outer join still keeps its unmatched rows
            ArrayList<LQCondNode> keys = new ArrayList<>(), rest = new ArrayList<>();
            splitAnd(on, rest);
            Set<GQTableRef> left = tablesOf(items.get(0)), right = tablesOf(items.get(1));
            for (Iterator<LQCondNode> it = rest.iterator(); it.hasNext();) {
                LQCondNode c = it.next();
                if (joinsInputs(c, left, right)) {
                    keys.add(c);
                    it.remove();
                }
            }
            // ON a.id = b.id AND b.x > 5 gives the key a.id = b.id and the filter b.x > 5; without
            // a key the whole ON is the condition.
            join.setCondition(keys.isEmpty() ? andAll(rest) : andAll(keys));
            if (!keys.isEmpty())
                join.setFilterCondition(andAll(rest));
        } else if (using != null || type.contains("NATURAL"))
            join.setCondition(buildUsingCondition(using, tablesOf(items.get(0)), tablesOf(items.get(1))));
        joins.add(join);
        return join;
    }

    /**
     * The equalities of USING (columns) or of a NATURAL join (the column names both sides have).
     */
    private LQCondNode buildUsingCondition(ASTUsing using, Set<GQTableRef> left, Set<GQTableRef> right) throws SQLException {
        ArrayList<String> columns = new ArrayList<>();
        if (using != null)
            columns.addAll(using.getColumns());
        else
            for (GQTableRef t : right)
                if (t.getTable() != null)
                    for (Iterator<?> it = t.getTable().fieldIterator(); it.hasNext();) {
                        String name = ((SourceField) it.next()).getColumnName();
                        if (findColumn(left, name) != null && !columns.contains(name))
                            columns.add(name);
                    }
        ArrayList<LQCondNode> conds = new ArrayList<>();
        for (String column : columns) {
            GQFieldRef l = findColumn(left, column), r = findColumn(right, column);
            // A column missing on either side is an error.
            if (l == null || r == null)
                throw new SQLException(UnityDriver.i18n.getString("LQCondNode.ErrorCannotFindField") + column);
            conds.add(comparison("=", new LQExprNode(LQTreeConstants.LQ_FIELD, l), new LQExprNode(LQTreeConstants.LQ_FIELD, r)));
        }
        // With no common columns andAll gives null, so the join has no condition.
        return andAll(conds);
    }

    // the field reference of a column of one of the tables, made if the query did not use it
    private GQFieldRef findColumn(Set<GQTableRef> tables, String column) {
        for (GQTableRef t : tables) {
            if (t.getTable() == null)
                continue;
            SourceField field = t.getTable().getField(column);
            if (field == null)
                continue;
            GQFieldRef ref = t.getFieldRef(field);
            // A reference the query did not use is made, added to the table's leaf so the column
            // is output, and registered for later lookups.
            if (ref == null) {
                ref = new GQFieldRef((AnnotatedSourceField) field, field.getColumnName(), t);
                if (t.getNode() instanceof LQProjNode) // the table's leaf must output it
                    ((LQProjNode) t.getNode()).addExpression(new LQExprNode(LQTreeConstants.LQ_FIELD, ref));
                if (sq != null)
                    sq.addFieldRef(StringFunc.idHashKey(new String[] { t.getName(), field.getColumnName() }), ref);
            }
            return ref;
        }
        return null;
    }

    // the tables of the leaves of a FROM subtree
    private Set<GQTableRef> tablesOf(LQNode node) {
        Set<GQTableRef> tables = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        // Recursion stops at a table leaf, so tables inside a derived table are not included.
        if ((node instanceof LQProjNode || node instanceof LQSubQueryNode) && node.getContent() instanceof GQTableRef)
            tables.add((GQTableRef) node.getContent());
        else
            for (int i = 0; i < node.getNumChildren(); i++)
                tables.addAll(tablesOf(node.getChild(i)));
        return tables;
    }

    // true for field = field with one field on each side
    private boolean links(LQCondNode c, Set<GQTableRef> left, Set<GQTableRef> right) {
        // Only a bare field = field; a.x + 1 = b.y stays a WHERE filter. Either side may come from
        // either input.
        if (c.getType() != LQTreeConstants.LQ_COMPARISON || !"=".equals(c.getContent()) || c.getChild(0).getType() != LQTreeConstants.LQ_FIELD || c.getChild(1).getType() != LQTreeConstants.LQ_FIELD)
            return false;
        GQFieldRef a = c.getChild(0).getFieldReference(), b = c.getChild(1).getFieldReference();
        if (a == null || b == null)
            return false;
        return left.contains(a.getTable()) && right.contains(b.getTable())
                || right.contains(a.getTable()) && left.contains(b.getTable());
    }

    // true for an equality of two expressions of one field each, one from each input
    private boolean joinsInputs(LQCondNode c, Set<GQTableRef> left, Set<GQTableRef> right) {
        // Wider than links: each side may be an expression over one field, as in UPPER(a.n) = b.n;
        // conditions with a subquery are excluded.
        if (c.getType() != LQTreeConstants.LQ_COMPARISON || !"=".equals(c.getContent()) || c.contains(LQTreeConstants.LQ_SUBQUERY))
            return false;
        GQTableRef a = onlyTable(c.getChild(0)), b = onlyTable(c.getChild(1));
        return a != null && b != null && (left.contains(a) && right.contains(b) || right.contains(a) && left.contains(b));
    }

    // the table of the only field an expression uses, or null
    private static GQTableRef onlyTable(LQNode expr) {
        ArrayList<Object> fields = expr.getRequiredFields();
        // A constant side, or a side with two or more fields, gives null.
        return fields.size() == 1 && fields.get(0) instanceof GQFieldRef ? ((GQFieldRef) fields.get(0)).getTable() : null;
    }

    private void splitAnd(LQCondNode c, ArrayList<LQCondNode> out) {
        // (a AND b) AND c gives [a, b, c]; OR, XOR and NOT stay whole.
        if (c.getType() == LQTreeConstants.LQ_AND) {
            splitAnd((LQCondNode) c.getChild(0), out);
            splitAnd((LQCondNode) c.getChild(1), out);
        } else
            out.add(c);
    }

    private LQCondNode andAll(ArrayList<LQCondNode> conds) {
        // Empty gives null, meaning no condition; [a, b, c] gives (a AND b) AND c.
        if (conds.isEmpty())
            return null;
        LQCondNode result = conds.get(0);
        for (int i = 1; i < conds.size(); i++)
            result = logical(LQTreeConstants.LQ_AND, "AND", result, conds.get(i));
        return result;
    }

    // ORDER BY
    //
    /**
     * Adds the items of an Order or WindowFuncOrder node: an expression optionally followed by
     * AscToken or DscToken. A number or a select-list alias stands for that select item; after a
     * set operation (setOp) a number stays the column's position (the first operand may select
     * one field twice: SELECT a, a ... UNION ... ORDER BY 2).
     */
    private void buildOrderItems(SimpleNode order, LQOrderByNode orderBy, ArrayList<LQExprNode> selectList, boolean setOp)
            throws SQLException {
        for (int i = 0; i < order.jjtGetNumChildren(); i++) {
            SimpleNode item = (SimpleNode) order.jjtGetChild(i);
            // Direction tokens are read with the item before them.
            if (item instanceof ASTAscToken || item instanceof ASTDscToken)
                continue;
            String direction = "ASC";
            if (i + 1 < order.jjtGetNumChildren() && order.jjtGetChild(i + 1) instanceof ASTDscToken)
                direction = "DESC";
            LQExprNode expr = null;
            // an output column name (alias) is looked up first, as SQL does
            if (selectList != null && item instanceof ASTMyID) {
                String name = ((ASTMyID) item).getName();
                // Names compare case-insensitively, and the last matching alias wins.
                for (LQExprNode s : selectList)
                    if (s.getType() == LQTreeConstants.LQ_ALIAS && s.getChild(1).getContent().toString().equalsIgnoreCase(name))
                        expr = (LQExprNode) s.getChild(0);
            }
            // a number is a position unless it is the expression an alias stands for; after a set
            // operation it stays the column's position
            if (expr == null) {
                expr = buildExpr(item);
                // After UNION ... ORDER BY 2 the 2 stays a number so that it names the second
                // output column.
                boolean position = setOp && expr.getType() == LQTreeConstants.LQ_NUMBER && expr.getContent() instanceof Integer;
                // A window ordering passes no select list and keeps its expressions as built.
                if (selectList != null && !position)
                    expr = resolveOrdinal(expr, selectList);
            }
            orderBy.addExpression(expr, direction);
        }
    }

    /**
     * Sorts the result of a set operation by the ORDER BY that follows it. The sort expressions
     * refer to the fields of the first operand, whose output the set operation passes on.
     *
     * @param order the Order node at the statement's root
     * @param input the set operation node
     * @return the order by node over input
     * @throws SQLException if an expression cannot be built
     */
    public LQNode buildOrderBy(SimpleNode order, LQNode input) throws SQLException {
        LQOrderByNode orderBy = new LQOrderByNode();
        // a number stands for a column of the first operand's select list
        LQNode first = input;
        // Follows child 0 down to the first projection that has an input, the first operand's
        // select list, skipping child-less table leaves.
        while (first != null && !(first instanceof LQProjNode && first.getNumChildren() > 0))
            first = first.getChild(0);
        buildOrderItems(order, orderBy, first == null ? null : ((LQProjNode) first).getExpressions(), true);
        orderBy.addChild(input);
        return orderBy;
    }

    // ORDER BY 2 / GROUP BY 2: the second select item; GROUP BY m: the expression aliased m
    private LQExprNode resolveOrdinal(LQExprNode expr, ArrayList<LQExprNode> selectList) {
        // An alias reference linked in BuildLQTree stands for its expression.
        if (expr.getType() == LQTreeConstants.LQ_FIELD && ((GQFieldRef) expr.getContent()).getReference() instanceof LQExprNode)
            return (LQExprNode) ((GQFieldRef) expr.getContent()).getReference();
        if (expr.getType() == LQTreeConstants.LQ_NUMBER && expr.getContent() instanceof Integer) {
            int index = (Integer) expr.getContent();
            // Positions are 1-based; out of range, ORDER BY 5 with three items stays the constant
            // 5.
            if (index >= 1 && index <= selectList.size()) {
                LQExprNode item = selectList.get(index - 1);
                return item.getType() == LQTreeConstants.LQ_ALIAS ? (LQExprNode) item.getChild(0) : item;
            }
        }
        return expr;
    }

    // true if each sort expression is output by the select list
    private boolean projected(LQOrderByNode orderBy, ArrayList<LQExprNode> selectList) {
        for (LQExprNode e : orderBy.getExprList()) {
            boolean found = false;
            for (LQExprNode s : selectList) {
                LQExprNode item = s.getType() == LQTreeConstants.LQ_ALIAS ? (LQExprNode) s.getChild(0) : s;
                // Fields match by reference identity; other expressions match by their text, so
                // ORDER BY a+1 matches the select item a+1.
                if (item == e || (e.getType() == LQTreeConstants.LQ_FIELD ? item.getContent() == e.getContent()
                        : item.toString().equals(e.toString())))
                    found = true;
            }
            if (!found)
                return false;
        }
        return true;
    }

    // Conditions
    //
    /**
     * Builds the condition node of a WHERE, HAVING, ON or WHEN condition.
     *
     * @param cond root of the condition in the parse tree
     * @param ctx statement or node type code the condition belongs to
     * @param parent node the condition belongs to, or null
     * @param refs field references of the statement, or null
     * @return the condition node
     * @throws SQLException if the condition cannot be built
     */
    public LQCondNode buildConditionNode(SimpleNode cond, int ctx, LQNode parent, HashMap<String, GQFieldRef> refs) throws SQLException {
        // Recursive calls pass null, so a map given at the top holds for the whole condition and
        // later calls.
        if (refs != null)
            this.refs = refs;
        if (cond instanceof ASTBool_Op) {
            String op = ((ASTBool_Op) cond).getOp().toUpperCase();
            int type = op.equals("OR") ? LQTreeConstants.LQ_OR : op.equals("XOR") ? LQTreeConstants.LQ_XOR : LQTreeConstants.LQ_AND;
            return logical(type, op, buildConditionNode((SimpleNode) cond.jjtGetChild(0), ctx, parent, null),
                    buildConditionNode((SimpleNode) cond.jjtGetChild(1), ctx, parent, null));
        }
        if (cond instanceof ASTNot) {
            LQCondNode not = new LQCondNode();
            not.setType(LQTreeConstants.LQ_NOT);
            not.setContent("NOT");
            not.addChild(buildConditionNode((SimpleNode) cond.jjtGetChild(0), ctx, parent, null));
            return not;
        }
        if (cond instanceof ASTExists) {
            LQCondNode exists = new LQCondNode();
            exists.setType(LQTreeConstants.LQ_EXISTS);
            exists.setContent("EXISTS");
            exists.addChild(new LQExprNode(LQTreeConstants.LQ_SUBQUERY, buildSubquery((SimpleNode) cond.jjtGetChild(0))));
            return exists;
        }
        if (cond instanceof ASTBetween) {
            LQExprNode value = buildExpr((SimpleNode) cond.jjtGetChild(0));
            // x BETWEEN l AND h becomes x >= l AND x <= h; the second comparison gets its own copy
            // of x.
            LQCondNode low = comparison(">=", value, buildExpr((SimpleNode) cond.jjtGetChild(1)));
            LQCondNode high = comparison("<=", (LQExprNode) value.clone(), buildExpr((SimpleNode) cond.jjtGetChild(2)));
            return logical(LQTreeConstants.LQ_AND, "AND", low, high);
        }
        if (cond instanceof ASTBoolean) {
            LQCondNode constant = new LQCondNode();
            constant.setType(LQTreeConstants.LQ_CONSTANT_PRED);
            constant.setContent(cond.toString());
            constant.addChild(new LQExprNode(LQTreeConstants.LQ_TEXT, Boolean.valueOf(((ASTBoolean) cond).getValue())));
            return constant;
        }
        if (cond instanceof ASTComparison_Op) {
            String op = ((ASTComparison_Op) cond).getOp().toUpperCase();
            LQExprNode left = buildExpr((SimpleNode) cond.jjtGetChild(0));
            if (cond.jjtGetNumChildren() == 1) // IS [NOT] NULL
                return comparison("IS", left, new LQExprNode(LQTreeConstants.LQ_TEXT, op.substring(3)));
            SimpleNode right = (SimpleNode) cond.jjtGetChild(1);
            // A subquery whose only child is an expression list is a value list, not a query.
            if (right instanceof ASTSubquery && right.jjtGetNumChildren() == 1 && right.jjtGetChild(0) instanceof ASTExprList) {
                // x IN (a, b) is x = a OR x = b; x NOT IN (a, b) is x <> a AND x <> b
                SimpleNode list = (SimpleNode) right.jjtGetChild(0);
                // NOT IN is recognised by its NOT prefix.
                boolean not = op.startsWith("NOT");
                LQCondNode result = null;
                for (int i = 0; i < list.jjtGetNumChildren(); i++) {
                    // The first comparison takes left itself, the others take copies.
                    LQCondNode c = comparison(not ? "<>" : "=", i == 0 ? left : (LQExprNode) left.clone(),
                            buildExpr((SimpleNode) list.jjtGetChild(i)));
                    result = result == null ? c : logical(not ? LQTreeConstants.LQ_AND : LQTreeConstants.LQ_OR, not ? "AND" : "OR", result, c);
                }
                // An empty list gives null.
                return result;
            }
            if (right instanceof ASTSubquery)
                return comparison(op, left, new LQExprNode(LQTreeConstants.LQ_SUBQUERY, buildSubquery(right)));
            return comparison(op, left, buildExpr(right));
        }
        // any other expression used as a condition is compared with true
        return comparison("=", buildExpr(cond), new LQExprNode(LQTreeConstants.LQ_TEXT, Boolean.TRUE));
    }

    private static LQCondNode comparison(String op, LQExprNode left, LQExprNode right) {
        LQCondNode c = new LQCondNode();
        c.setType(LQTreeConstants.LQ_COMPARISON);
        c.setContent(op);
        c.addChild(left);
        c.addChild(right);
        return c;
    }

    private static LQCondNode logical(int type, String op, LQCondNode left, LQCondNode right) {
        LQCondNode c = new LQCondNode();
        c.setType(type);
        c.setContent(op);
        c.addChild(left);
        c.addChild(right);
        return c;
    }

    // Expressions
    //
    /**
     * Builds the expression node of a value (select item, SET value, VALUES item, function
     * argument...).
     *
     * @param ctx statement or node type code the expression belongs to (24 for np() in FROM)
     * @param n root of the expression in the parse tree
     * @param parent node the expression belongs to, or null
     * @param refs field references of the statement, or null
     * @return the expression node
     * @throws SQLException if the expression cannot be built
     */
    public LQExprNode BuildExpressionNode(int ctx, SimpleNode n, LQNode parent, HashMap<String, GQFieldRef> refs) throws SQLException {
        if (refs != null)
            this.refs = refs;
        return buildExpr(n);
    }

    private LQExprNode buildExpr(SimpleNode n) throws SQLException {
        if (n instanceof ASTMyID)
            return buildIdentifier((ASTMyID) n);
        if (n instanceof ASTInteger) {
            BigDecimal d = new BigDecimal(((ASTInteger) n).getValue());
            if (d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) // beyond a long: a decimal, as the sources read it
                return new LQExprNode(LQTreeConstants.LQ_DECIMAL, d);
            long v = d.longValue();
            // 42 becomes an Integer, 3000000000 a Long, and 9223372036854775808 a decimal.
            return new LQExprNode(LQTreeConstants.LQ_NUMBER, v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v));
        }
        if (n instanceof ASTFloat)
            return new LQExprNode(LQTreeConstants.LQ_DECIMAL, new BigDecimal(((ASTFloat) n).getValue()));
        if (n instanceof ASTString)
            return new LQExprNode(LQTreeConstants.LQ_TEXT, ((ASTString) n).getValue());
        if (n instanceof ASTBoolean)
            return new LQExprNode(LQTreeConstants.LQ_TEXT, Boolean.valueOf(((ASTBoolean) n).getValue()));
        if (n instanceof ASTNull)
            return new LQExprNode(LQTreeConstants.LQ_TEXT, "NULL");
        if (n instanceof ASTParam) {
            LQExprNode param = new LQExprNode(LQTreeConstants.LQ_TEXT, "?");
            param.setParameter(true);
            // A field reference bound to this parameter gets the ? node as its reference.
            if (n.getReference() instanceof GQFieldRef)
                ((GQFieldRef) n.getReference()).setReference(param);
            return param;
        }
        if (n instanceof ASTArith_Op) {
            LQExprNode op = new LQExprNode(LQTreeConstants.LQ_ARITH, ((ASTArith_Op) n).getOp());
            // A unary minus gives one child.
            for (int i = 0; i < n.jjtGetNumChildren(); i++)
                op.addChild(buildExpr((SimpleNode) n.jjtGetChild(i)));
            return op;
        }
        if (n instanceof ASTFunction)
            return buildFunction((ASTFunction) n);
        if (n instanceof ASTType) // the type of CAST(x AS type)
            return new LQExprNode(LQTreeConstants.LQ_TEXT, ((ASTType) n).getName());
        if (n instanceof ASTInterval) {
            LQIntervalExpr interval = new LQIntervalExpr();
            LQExprNode value = buildExpr((SimpleNode) n.jjtGetChild(0));
            interval.setContent("INTERVAL");
            interval.setValueExpr(value);
            interval.setIntervalType(((ASTInterval) n).getUnit());
            interval.addChild(value);
            return interval;
        }
        if (n instanceof ASTCase)
            return buildCase(n);
        if (n instanceof ASTSubquery)
            return new LQExprNode(LQTreeConstants.LQ_SUBQUERY, buildSubquery(n));
        // Inside an expression an As contributes only its expression.
        if (n instanceof ASTAs)
            return buildExpr((SimpleNode) n.jjtGetChild(0));
        throw new SQLException(UnityDriver.i18n.getString("NotSupported") + " " + n);
    }

    private LQExprNode buildIdentifier(ASTMyID id) throws SQLException {
        Object ref = id.getReference();
        // Lookup order: the node's own reference, then the refs map, then the subquery's
        // references, keyed by the split name.
        if (!(ref instanceof GQFieldRef)) {
            String key = StringFunc.idHashKey(StringFunc.divideId(id.getName()));
            if (refs != null)
                ref = refs.get(key);
            if (ref == null && sq != null)
                ref = sq.getFieldRef(key);
        }
        if (ref instanceof GQFieldRef)
            return new LQExprNode(LQTreeConstants.LQ_FIELD, ref);
        if (schemaValidation)
            throw new SQLException(UnityDriver.i18n.getString("LQCondNode.ErrorCannotFindField") + id.getName());
        // without schema validation an unknown identifier is passed on as written
        return new LQExprNode(LQTreeConstants.LQ_TEXT, id.getName());
    }

    /**
     * A function call: an aggregate (type 125) unless it has OVER, a window function, or a
     * scalar function (126). The arguments are the children, then a partition (LQGroupByNode)
     * and an ordering (LQOrderByNode) for OVER.
     */
    private LQExprNode buildFunction(ASTFunction f) throws SQLException {
        String name = f.getName().toUpperCase();
        ASTOver over = null;
        for (int i = 0; i < f.jjtGetNumChildren(); i++)
            if (f.jjtGetChild(i) instanceof ASTOver)
                over = (ASTOver) f.jjtGetChild(i);
        // SUM(x) OVER (...) is a window function, so the group by does not compute it.
        boolean aggregate = over == null && LQGroupByNode.isAggregateFunction(name);
        LQExprNode node = new LQExprNode(aggregate ? LQTreeConstants.LQ_AGGREGATE : LQTreeConstants.LQ_FUNCTION, name);
        node.setDistinct(f.getDistinct());
        for (int i = 0; i < f.jjtGetNumChildren(); i++)
            if (!(f.jjtGetChild(i) instanceof ASTOver))
                node.addChild(buildExpr((SimpleNode) f.jjtGetChild(i)));
        if (aggregate) {
            // COUNT(*) has no argument node; the * text keeps one child on the aggregate.
            if (node.getNumChildren() == 0) // COUNT(*)
                node.addChild(new LQExprNode(LQTreeConstants.LQ_TEXT, "*"));
            // Recording it makes the block grouped and lets a repeated call share one result.
            aggregates.add(node);
        }
        if (over != null) {
            node.setWindow(true);
            // Partition and ordering follow the arguments, in the order OVER lists them.
            for (int i = 0; i < over.jjtGetNumChildren(); i++) {
                SimpleNode part = (SimpleNode) over.jjtGetChild(i);
                if (part instanceof ASTWindowFuncPartition) {
                    LQGroupByNode partition = new LQGroupByNode();
                    for (int j = 0; j < part.jjtGetNumChildren(); j++)
                        partition.addGroupByExpression(buildExpr((SimpleNode) part.jjtGetChild(j)));
                    node.addChild(partition);
                } else if (part instanceof ASTWindowFuncOrder) {
                    LQOrderByNode ordering = new LQOrderByNode();
                    buildOrderItems(part, ordering, null, false);
                    node.addChild(ordering);
                }
            }
        }
        return node;
    }

    /**
     * Case[switch?, When[condition, value]..., Else[value]?]. With a switch expression each WHEN
     * is a value compared with it; otherwise each WHEN is a condition.
     */
    private LQExprNode buildCase(SimpleNode n) throws SQLException {
        LQCaseExpr caseExpr = new LQCaseExpr();
        caseExpr.setType(LQTreeConstants.LQ_FUNCTION);
        caseExpr.setContent("CASE");
        LQExprNode switchExpr = null, elseExpr = null;
        ArrayList<LQNode> cases = new ArrayList<>();
        ArrayList<LQExprNode> values = new ArrayList<>();
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) n.jjtGetChild(i);
            if (child instanceof ASTWhen) {
                SimpleNode when = (SimpleNode) child.jjtGetChild(0);
                // A switch is set only if its node comes before the Whens: in CASE x WHEN 1 ...
                // the 1 is a value, in CASE WHEN x = 1 ... a condition.
                cases.add(switchExpr != null ? buildExpr(when) : buildConditionNode(when, 126, caseExpr, null));
                values.add(buildExpr((SimpleNode) child.jjtGetChild(1)));
            } else if (child instanceof ASTElse)
                elseExpr = buildExpr((SimpleNode) child.jjtGetChild(0));
            else
                switchExpr = buildExpr(child);
        }
        caseExpr.setSwitchExpr(switchExpr);
        caseExpr.setCases(cases);
        caseExpr.setValues(values);
        caseExpr.setElseExpr(elseExpr);
        return caseExpr;
    }

    /**
     * Validates and builds a subquery used in an expression or condition. Its SubQuery has the
     * current one as parent, so that it may reference the enclosing query's fields.
     */
    private SubQuery buildSubquery(SimpleNode node) throws SQLException {
        PTreeBuilderValidater validater = new PTreeBuilderValidater(gs, schemaValidation);
        // A plain block is validated and built here; a set operation, LIMIT, NP or TOP goes
        // through the validater's full build.
        boolean block = true;
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            Node child = node.jjtGetChild(i);
            if (child instanceof ASTUnion || child instanceof ASTIntersect || child instanceof ASTExcept
                    || child instanceof ASTLimit || child instanceof ASTNP
                    || child instanceof ASTSelect && child.jjtGetNumChildren() > 0 && child.jjtGetChild(0) instanceof ASTLimit)
                block = false;
        }
        SubQuery sub = new SubQuery();
        // The parent is set before validation so that correlated names resolve against the
        // enclosing query.
        sub.setParent(sq);
        sub.setParseNodeRoot(node);
        if (block) {
            sub.setGlobalQuery(sq == null ? null : sq.getGlobalQuery());
            validater.ParseQuery(node, sub, false);
            // A fresh builder keeps the subquery's aggregates and joins apart from this block's.
            LQTreeBuilder builder = new LQTreeBuilder();
            builder.setSchemaValidation(schemaValidation);
            sub.setLogicalQueryTree(builder.BuildLQTree(sub, node, gs, false));
        } else {
            // a set operation, LIMIT or TOP: built as a query of its own, whose operands may
            // reference the enclosing query's fields through this subquery
            GlobalQuery query = validater.buildLQTree(node, false, sub);
            sub.setGlobalQuery(query);
            sub.setLogicalQueryTree(query.getLogicalQueryTree());
            // Database references of the operands are collected on this subquery.
            for (Object s : query.getSubQueries())
                sub.addDatabaseRefs(((SubQuery) s).getDBRefs());
        }
        return sub;
    }

    // alias node: child 0 the expression, child 1 the name
    private static LQExprNode alias(LQExprNode expr, String name) {
        LQExprNode as = new LQExprNode(LQTreeConstants.LQ_ALIAS, "AS");
        as.addChild(expr);
        as.addChild(new LQExprNode(LQTreeConstants.LQ_TEXT, name));
        return as;
    }

    // the alias of an As node; a back-quoted alias is converted to double quotes
    private static String aliasText(SimpleNode as) {
        // The last child is the identifier; substring(12) drops its "Identifier: " prefix. `total`
        // becomes "total", and a lone backquote is kept.
        String name = as.jjtGetChild(as.jjtGetNumChildren() - 1).toString().substring(12);
        if (name.length() > 1 && name.charAt(0) == '`')
            name = '"' + name.substring(1, name.length() - 1) + '"';
        return name;
    }
}
