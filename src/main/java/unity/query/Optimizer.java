package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.ArrayListScanObj;
import unity.operators.MemoryManager;
import unity.operators.Operator;
import unity.operators.ResultSetScan;

/**
 * Optimizes a global query: orders its joins, places every logical node on a
 * source database or on the local engine, cuts the tree into one local query
 * (SQL in the source's dialect) per single-source subtree and builds the
 * operator tree that combines their results.
 */
public class Optimizer {

    private GlobalQuery query;
    private boolean localProcessing;
    private UnityStatement statement;

    /**
     * Creates an optimizer for a parsed global query.
     *
     * @param gq the query to optimize
     * @param localProcessing stored on the query as its local processing flag
     * @param stmt the statement that runs the query (buffer sizes, connection), may be null
     */
    public Optimizer(GlobalQuery gq, boolean localProcessing, UnityStatement stmt) {
        this.query = gq;
        this.localProcessing = localProcessing;
        this.statement = stmt;
    }

    /**
     * Optimizes the query and builds its local queries and execution tree.
     *
     * @return the optimized query
     */
    public GlobalQuery optimize() throws SQLException {
        LQTree tree = query.getLogicalQueryTree();
        if (tree == null || tree.getRoot() == null)
            throw new SQLException("No logical query tree to optimize.");
        query.setLocalProcessing(localProcessing);
        basicOptimization(query);

        LQNode root = tree.getRoot();
        root.setDatabase(null, false);
        try {
            root.calculateCosts();
        } catch (RuntimeException e) {
            // costs are estimates only; a node that cannot be costed keeps cost 0
            UnityDriver.debugException(e);
        }
        // Joins turned into distributed joins here are no longer of type 301, so chooseNestedLoops
        // leaves them alone.
        int mode = getPushdownJoinMode();
        if (mode != UnityConnection.PUSHDOWN_JOIN_OFF)
            chooseDistributedJoins(root, mode);
        chooseNestedLoops(root);
        LQTree.validateTree(root);

        // Placement must be final here, since every local root becomes one SQL query and a
        // ResultSetScan, and MemoryManager is given these roots.
        ArrayList<LQNode> localRoots = new ArrayList<LQNode>();
        findLocalRoots(root, localRoots);
        MemoryManager.allocateQueryMemory(root, localRoots, statement);

        ArrayList<LocalQuery> localQueries = new ArrayList<LocalQuery>();
        Operator op = buildExecTree(root, localQueries, localRoots, query, null);
        // Runs after buildExecTree, because each subquery's enclosing operator is read from the
        // operators set there.
        planSubqueries(root, localRoots, localQueries, query);
        query.setLocalQueries(localQueries);
        query.setExecutionTree(op);

        // Each subquery is given the main tree's local roots that lie under its own tree.
        for (SubQuery sq : query.getSubQueries()) {
            if (sq.getLogicalQueryTree() == null)
                continue;
            ArrayList<LQNode> nodes = new ArrayList<LQNode>();
            ArrayList<LocalQuery> lqs = new ArrayList<LocalQuery>();
            for (LQNode n : localRoots) {
                if (LQNode.isDescendant(sq.getLogicalQueryTree().getRoot(), n)) {
                    nodes.add(n);
                    // The cast holds because buildExecTree gives every node in localRoots a
                    // ResultSetScan operator.
                    lqs.add(((ResultSetScan) n.getOperator()).getQuery());
                }
            }
            sq.setLocalQueryNodes(nodes);
            sq.setLocalQueries(lqs);
        }
        if (UnityDriver.DEBUG)
            UnityDriver.debug("Optimized plan:\n" + tree.toString());
        return query;
    }

    /**
     * Plans every subquery used in an expression of a node that runs locally: its operator tree
     * becomes the SubQuery's operator (read by SubqueryValue) and its local queries run with the
     * query's own.
     */
    private static void planSubqueries(LQNode n, ArrayList<LQNode> localRoots, ArrayList<LocalQuery> lqs,
            GlobalQuery gq) throws SQLException {
        // A local root runs as one SQL query on its source, so no operators are built for anything
        // under it.
        if (n == null || localRoots.contains(n))
            return;
        // children first: a subquery that a node shares with one below it (ORDER BY an alias) is
        // planned where it is computed first
        for (int i = 0; i < n.getNumChildren(); i++)
            planSubqueries(n.getChild(i), localRoots, lqs, gq);
        ArrayList<LQNode> exprs = expressionsOf(n);
        // the operator whose tuples the subqueries see (correlated references read them)
        Operator enclosing = n.getOperator();
        // These nodes evaluate their expressions over their input's tuples, so correlated
        // references must read the child's operator. Selections and joins use their own.
        if ((n instanceof LQProjNode || n instanceof LQGroupByNode || n instanceof LQOrderByNode)
                && n.getChild(0) != null)
            enclosing = n.getChild(0).getOperator();
        for (LQNode e : exprs)
            planExpressionSubqueries(e, lqs, gq, enclosing);
    }

    // the expressions and conditions a node evaluates (null entries possible)
    static ArrayList<LQNode> expressionsOf(LQNode n) {
        ArrayList<LQNode> exprs = new ArrayList<LQNode>();
        if (n instanceof LQSelNode)
            exprs.add(((LQSelNode) n).getCondition());
        else if (n instanceof LQJoinNode) {
            exprs.add(((LQJoinNode) n).getCondition());
            exprs.add(((LQJoinNode) n).getFilterCondition());
        } else if (n instanceof LQProjNode)
            exprs.addAll(((LQProjNode) n).getExpressions());
        else if (n instanceof LQGroupByNode) {
            exprs.addAll(((LQGroupByNode) n).getGroupList());
            exprs.addAll(((LQGroupByNode) n).getFunctionList());
        } else if (n instanceof LQOrderByNode) {
            for (int i = 0; i < ((LQOrderByNode) n).getOrderNumChildren(); i++)
                exprs.add(((LQOrderByNode) n).getOrderChild(i));
        }
        return exprs;
    }

    /**
     * Places on PelveLin each node of a subquery's tree that reads a field of an enclosing query
     * (a correlated reference), with its ancestors: the enclosing tuple is only at hand locally.
     *
     * @return true if n or a node under it reads such a field
     */
    private static boolean localizeOuterReferences(LQNode n, SubQuery sub) {
        boolean outer = false;
        // Recursion stops at a derived table (LQSubQueryNode), so nodes under it are not examined.
        for (int i = 0; i < n.getNumChildren() && !(n instanceof LQSubQueryNode); i++)
            if (n.getChild(i) != null && localizeOuterReferences(n.getChild(i), sub))
                outer = true;
        for (LQNode e : expressionsOf(n))
            if (e != null && !isTableLeaf(n))
                for (Object f : e.getRequiredFields())
                    if (f instanceof GQFieldRef && ((GQFieldRef) f).getTable() != null
                            && !sub.getTableRefs().containsValue(((GQFieldRef) f).getTable()))
                        outer = true;
        // The result propagates upward, so every ancestor of such a node is placed on PelveLin as
        // well.
        if (outer)
            n.setDatabase(GQDatabaseRef.PELVELIN_DBREF);
        return outer;
    }

    private static void planExpressionSubqueries(LQNode e, ArrayList<LocalQuery> lqs, GlobalQuery gq,
            Operator enclosing) throws SQLException {
        if (e == null)
            return;
        if (e.getType() == LQTreeConstants.LQ_SUBQUERY && e.getContent() instanceof SubQuery) {
            SubQuery sub = (SubQuery) e.getContent();
            LQTree tree = sub.getLogicalQueryTree();
            // A null list of local query nodes marks a subquery not yet planned, so one shared by
            // several nodes is planned once.
            if (sub.getLocalQueryNodes() == null && tree != null && tree.getRoot() != null) {
                // Subqueries get push-down and join ordering but no distributed joins, since
                // chooseDistributedJoins runs only on the main tree.
                optimizeTree(tree, gq);
                LQNode root = tree.getRoot();
                root.setDatabase(null, false);
                // Runs before findLocalRoots: nodes moved to PelveLin are not source nodes, so
                // they are never cut into a local query.
                if (sub.isCorrelated())
                    localizeOuterReferences(root, sub);
                chooseNestedLoops(root);
                ArrayList<LQNode> roots = new ArrayList<LQNode>();
                findLocalRoots(root, roots);
                // while its plan and those of its subqueries are built, the subquery's operator is
                // the enclosing one (LQSelNode)
                sub.setOperator(enclosing);
                sub.setLocalQueryNodes(roots);
                Operator top = buildExecTree(root, lqs, roots, gq, sub);
                planSubqueries(root, roots, lqs, gq);
                // After building, the subquery's operator is its plan's top operator.
                sub.setOperator(top);
            }
            return;
        }
        for (int i = 0; i < e.getNumChildren(); i++)
            planExpressionSubqueries(e.getChild(i), lqs, gq, enclosing);
        if (e instanceof LQCaseExpr) // its parts are no children
            for (LQNode part : ((LQCaseExpr) e).getParts())
                planExpressionSubqueries(part, lqs, gq, enclosing);
        if (e instanceof LQOrderByNode || e instanceof LQGroupByNode) // a window's ORDER BY and PARTITION BY
            for (LQNode part : expressionsOf(e))
                planExpressionSubqueries(part, lqs, gq, enclosing);
    }

    /**
     * Reads the connection's pushdownjoin property (UnityConnection.PUSHDOWN_JOIN_*).
     */
    private int getPushdownJoinMode() {
        UnityConnection con = query.getConnection();
        try {
            // Falls back to the statement's connection; if that fails, the mode is off.
            if (con == null && statement != null)
                con = (UnityConnection) statement.getConnection();
        } catch (SQLException e) {
            con = null;
        }
        String value = (con == null) ? null : con.getProperty("pushdownjoin");
        if (value == null)
            return UnityConnection.PUSHDOWN_JOIN_OFF;
        // "true" maps to PUSHDOWN_JOIN_ON, and any other integer is returned as given, unchecked,
        // so " 2 " gives 2. Anything else turns the feature off.
        if (value.trim().equalsIgnoreCase("true"))
            return UnityConnection.PUSHDOWN_JOIN_ON;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return UnityConnection.PUSHDOWN_JOIN_OFF;
        }
    }

    /**
     * Rewrites the logical tree in place: links each table reference to its leaf node and
     * database, pushes WHERE conditions down to the tables they use (turning a product with a
     * condition over both sides into a join) and orders inner joins by cost.
     */
    public static void basicOptimization(GlobalQuery gq) throws SQLException {
        LQTree tree = gq.getLogicalQueryTree();
        if (tree == null || tree.getRoot() == null)
            return;
        optimizeTree(tree, gq);
    }

    private static void optimizeTree(LQTree tree, GlobalQuery gq) throws SQLException {
        LQTree.validateTree(tree.getRoot());
        ArrayList<LQNode> leaves = new ArrayList<LQNode>();
        collectTableLeaves(tree.getRoot(), leaves);
        // Positions follow the leaves' depth-first, left-to-right order, and a ref already linked
        // to a node keeps that node.
        for (int i = 0; i < leaves.size(); i++) {
            LQNode leaf = leaves.get(i);
            GQTableRef t = tableOf(leaf, gq);
            if (t == null)
                continue;
            if (t.getNode() == null)
                t.setNode(leaf);
            t.setPosition(i);
            // A leaf with no database takes that of its table.
            if (leaf.getDatabase() == null && t.getParentDB() != null)
                leaf.setDatabase(t.getParentDB());
        }
        pushSelections(tree.getRoot(), tree);
        LQTree.validateTree(tree.getRoot());
        orderJoins(tree.getRoot(), tree, gq);
        LQTree.validateTree(tree.getRoot());
    }

    // collects child-less projections (table leaves) and derived tables
    private static void collectTableLeaves(LQNode n, ArrayList<LQNode> leaves) {
        if (n == null)
            return;
        if (isTableLeaf(n)) {
            leaves.add(n);
            return;
        }
        // A derived table is collected and also descended into, so its inner tables are collected
        // as well, unlike a table leaf's.
        if (n instanceof LQSubQueryNode)
            leaves.add(n);
        for (int i = 0; i < n.getNumChildren(); i++)
            collectTableLeaves(n.getChild(i), leaves);
    }

    private static boolean isTableLeaf(LQNode n) {
        return n instanceof LQProjNode && n.getNumChildren() == 0;
    }

    // the table a leaf reads: its content, the table of its first field, or the ref linked to it
    private static GQTableRef tableOf(LQNode leaf, GlobalQuery gq) {
        if (leaf.getContent() instanceof GQTableRef)
            return (GQTableRef) leaf.getContent();
        if (leaf instanceof LQProjNode) {
            for (LQExprNode e : ((LQProjNode) leaf).getExpressions()) {
                LQNode f = (e.getType() == LQTreeConstants.LQ_ALIAS) ? e.getChild(0) : e;
                if (f != null && f.getFieldReference() != null && f.getFieldReference().getTable() != null)
                    return f.getFieldReference().getTable();
            }
        }
        // Callers passing a null query skip this lookup; coversTables and joinFieldSQL compare
        // getNode() with the leaf themselves.
        if (gq != null) {
            for (SubQuery sq : gq.getSubQueries())
                for (GQTableRef t : sq.getTableRefs().values())
                    if (t.getNode() == leaf)
                        return t;
        }
        return null;
    }

    /**
     * Collects the distinct tables (GQTableRef) whose fields are referenced under a node.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void findTables(LQNode n, ArrayList tables) {
        if (n == null)
            return;
        if (n.getContent() instanceof GQFieldRef) {
            GQTableRef t = ((GQFieldRef) n.getContent()).getTable();
            // Distinctness is by identity (containsRef uses ==), not by equals.
            if (t != null && !containsRef(tables, t))
                tables.add(t);
        }
        for (int i = 0; i < n.getNumChildren(); i++)
            findTables(n.getChild(i), tables);
    }

    @SuppressWarnings("rawtypes")
    private static boolean containsRef(ArrayList list, Object o) {
        for (Object e : list)
            if (e == o)
                return true;
        return false;
    }

    // ---------------------------------------------------------------- selection push-down

    private static boolean isFromNode(LQNode n) {
        return n instanceof LQJoinNode || n instanceof LQProductNode;
    }

    // pushes each conjunct of a WHERE above a join tree to the lowest node that has its tables
    private static void pushSelections(LQNode n, LQTree tree) {
        if (n == null)
            return;
        // Children go first, so selections lower in the tree are pushed before this one.
        for (int i = 0; i < n.getNumChildren(); i++)
            pushSelections(n.getChild(i), tree);
        // HAVING conditions, and selections not directly over a join or product, stay where they
        // are.
        if (!(n instanceof LQSelNode) || ((LQSelNode) n).bHavingCondition || !isFromNode(n.getChild(0)))
            return;
        LQSelNode sel = (LQSelNode) n;
        ArrayList<LQCondNode> conjuncts = new ArrayList<LQCondNode>();
        splitAnd(sel.getCondition(), conjuncts);
        ArrayList<LQCondNode> kept = new ArrayList<LQCondNode>();
        for (LQCondNode c : conjuncts) {
            ArrayList<GQTableRef> tables = new ArrayList<GQTableRef>();
            findTables(c, tables);
            // A conjunct that reads no table, or that holds a subquery or EXISTS, is never moved.
            if (tables.isEmpty() || c.contains(LQTreeConstants.LQ_SUBQUERY) || c.contains(LQTreeConstants.LQ_EXISTS) || !pushCondition(sel.getChild(0), c, tables))
                kept.add(c);
        }
        if (kept.size() == conjuncts.size())
            return;
        // When every conjunct moved, the selection node is dropped, and its child becomes the root
        // if the selection was the root.
        if (kept.isEmpty()) {
            LQNode child = sel.getChild(0);
            replaceNode(sel, child, tree);
        } else {
            // The remaining conjuncts are joined left-deep: a, b, c becomes (a AND b) AND c.
            sel.setCondition(andOf(kept));
        }
    }

    private static void splitAnd(LQCondNode c, ArrayList<LQCondNode> list) {
        // Only binary ANDs are split: (a AND b) AND c gives [a, b, c]. An AND node with another
        // child count stays one conjunct.
        if (c.getType() == LQTreeConstants.LQ_AND && c.getNumChildren() == 2) {
            splitAnd((LQCondNode) c.getChild(0), list);
            splitAnd((LQCondNode) c.getChild(1), list);
        } else {
            list.add(c);
        }
    }

    private static LQCondNode andOf(ArrayList<LQCondNode> conds) {
        // The list must not be empty; pushSelections calls this only when some conjunct was kept.
        LQCondNode result = conds.get(0);
        for (int i = 1; i < conds.size(); i++)
            result = and(result, conds.get(i));
        return result;
    }

    private static LQCondNode and(LQCondNode a, LQCondNode b) {
        LQCondNode andNode = new LQCondNode();
        andNode.setType(LQTreeConstants.LQ_AND);
        andNode.setContent("AND");
        andNode.addChild(a);
        andNode.addChild(b);
        return andNode;
    }

    // places a condition in the FROM tree rooted at n; false if it must stay where it is
    private static boolean pushCondition(LQNode n, LQCondNode c, ArrayList<GQTableRef> tables) {
        if (isFromNode(n)) {
            boolean leftOuter = n instanceof LQJoinNode && ((LQJoinNode) n).isLeftOuterJoin();
            boolean rightOuter = n instanceof LQJoinNode && ((LQJoinNode) n).isRightOuterJoin();
            // a condition may move into a side only if that side is not null-supplying
            if (!rightOuter && coversTables(n.getChild(0), tables))
                return pushCondition(n.getChild(0), c, tables);
            if (!leftOuter && coversTables(n.getChild(1), tables))
                return pushCondition(n.getChild(1), c, tables);
            // only an equality of two fields becomes a join condition; any other condition over
            // both sides, or one that reads an enclosing query's table, stays in the selection
            if (leftOuter || rightOuter || !isEquiJoin(c) || !coversTables(n, tables))
                return false;
            // A product with an equality over both sides becomes a join that takes its place under
            // the product's parent. n always has a parent here, since it lies below the selection.
            if (n instanceof LQProductNode) {
                LQJoinNode join = new LQJoinNode();
                join.setCondition(c);
                c.setParent(join);
                join.addChild(n.getChild(0));
                join.addChild(n.getChild(1));
                n.getParent().replaceChild(n, join);
                return true;
            }
            LQJoinNode join = (LQJoinNode) n;
            // An existing join condition is kept and ANDed with the new one.
            join.setCondition(join.getCondition() == null ? c : and(join.getCondition(), c));
            return true;
        }
        LQNode parent = n.getParent();
        if (parent == null)
            return false;
        // Reaching an input wraps it in a new selection on the input's database, so findLocalRoots
        // can keep both in one local query.
        LQSelNode sel = new LQSelNode();
        sel.setCondition(c);
        c.setParent(sel);
        parent.replaceChild(n, sel);
        sel.addChild(n);
        sel.setDatabase(n.getDatabase());
        return true;
    }

    private static boolean isEquiJoin(LQCondNode c) {
        return LQCondNode.getJoinFields(c) != null;
    }

    // true if every table is read under n
    private static boolean coversTables(LQNode n, ArrayList<GQTableRef> tables) {
        // Tables are matched by identity, through the leaf's table or the ref's linked node. An
        // empty list is covered by any node.
        ArrayList<LQNode> leaves = new ArrayList<LQNode>();
        collectTableLeaves(n, leaves);
        for (GQTableRef t : tables) {
            boolean found = false;
            for (LQNode leaf : leaves)
                if (tableOf(leaf, null) == t || t.getNode() == leaf)
                    found = true;
            if (!found)
                return false;
        }
        return true;
    }

    private static void replaceNode(LQNode oldNode, LQNode newNode, LQTree tree) {
        LQNode parent = oldNode.getParent();
        if (parent == null) {
            tree.setRoot(newNode);
            newNode.setParent(null);
        } else {
            parent.replaceChild(oldNode, newNode);
        }
    }

    // ---------------------------------------------------------------- join ordering

    // orders every cluster of inner joins with the hypergraph when that lowers the cost
    private static void orderJoins(LQNode n, LQTree tree, GlobalQuery gq) throws SQLException {
        if (n == null)
            return;
        if (n instanceof LQJoinNode) {
            LQNode plan = orderJoinCluster((LQJoinNode) n, gq);
            if (plan != n) {
                if (n.getParent() == null) {
                    tree.setRoot(plan);
                    plan.setParent(null);
                } else if (n.getParent().indexOfChild(n) >= 0) {
                    n.getParent().replaceChild(n, plan);
                }
                LQTree.validateTree(plan);
            }
            n = plan;
            // the cluster's inputs may hold further clusters (derived tables)
            ArrayList<LQNode> inputs = new ArrayList<LQNode>();
            ArrayList<LQJoinNode> joins = new ArrayList<LQJoinNode>();
            collectCluster(n, inputs, joins);
            // Only the inputs' children are searched. Inputs are the cluster's non-join leaves,
            // and any join below them starts a separate cluster.
            for (LQNode input : inputs)
                for (int i = 0; i < input.getNumChildren(); i++)
                    orderJoins(input.getChild(i), tree, gq);
            return;
        }
        for (int i = 0; i < n.getNumChildren(); i++)
            orderJoins(n.getChild(i), tree, gq);
    }

    // collects the inputs and joins of a tree of inner joins; false if it holds anything else
    private static boolean collectCluster(LQNode n, ArrayList<LQNode> inputs, ArrayList<LQJoinNode> joins) {
        if (n instanceof LQJoinNode) {
            LQJoinNode j = (LQJoinNode) n;
            // An ineligible join does not stop the walk, so inputs and joins always list the whole
            // cluster, which orderJoins relies on.
            boolean ok = !j.isOuterJoin() && j.getCondition() != null && j.getFilterCondition() == null
                    && j.getNumChildren() == 2;
            joins.add(j);
            if (j.getNumChildren() == 2) {
                ok = collectCluster(j.getChild(0), inputs, joins) & ok;
                ok = collectCluster(j.getChild(1), inputs, joins) & ok;
            }
            return ok;
        }
        inputs.add(n);
        // A product among the inputs makes the cluster ineligible.
        return !(n instanceof LQProductNode);
    }

    // the single table an input reads (through selections), or null
    private static GQTableRef inputTable(LQNode input, GlobalQuery gq) {
        LQNode n = input;
        while (n instanceof LQSelNode)
            n = n.getChild(0);
        if (n == null || !(isTableLeaf(n) || n instanceof LQSubQueryNode))
            return null;
        return tableOf(n, gq);
    }

    private static LQNode orderJoinCluster(LQJoinNode top, GlobalQuery gq) throws SQLException {
        ArrayList<LQNode> inputs = new ArrayList<LQNode>();
        ArrayList<LQJoinNode> joins = new ArrayList<LQJoinNode>();
        // Clusters that are ineligible, or that have fewer than 3 or more than 12 inputs, keep
        // their order.
        if (!collectCluster(top, inputs, joins) || inputs.size() < 3 || inputs.size() > 12)
            return top;
        int num = inputs.size();
        GQTableRef[] tables = new GQTableRef[num];
        for (int i = 0; i < num; i++) {
            tables[i] = inputTable(inputs.get(i), gq);
            if (tables[i] == null)
                return top;
            // Each input must read its own table; two inputs on the same ref leave the cluster as
            // it is.
            for (int k = 0; k < i; k++)
                if (tables[k] == tables[i])
                    return top;
        }
        // each join must connect exactly one input on each of its sides
        int[][] ends = new int[joins.size()][2];
        for (int j = 0; j < joins.size(); j++) {
            LQJoinNode join = joins.get(j);
            ArrayList<GQTableRef> used = new ArrayList<GQTableRef>();
            findTables(join.getCondition(), used);
            // Each join condition must reference exactly two tables, both of them inputs of this
            // cluster.
            if (used.size() != 2)
                return top;
            for (int s = 0; s < 2; s++) {
                int idx = -1;
                for (int i = 0; i < num; i++)
                    if (tables[i] == used.get(s))
                        idx = i;
                if (idx < 0)
                    return top;
                ends[j][s] = idx;
            }
            // The two tables must lie on opposite sides of the join, or the cluster is left alone.
            boolean left0 = LQNode.isDescendant(join.getChild(0), inputs.get(ends[j][0]));
            boolean left1 = LQNode.isDescendant(join.getChild(0), inputs.get(ends[j][1]));
            if (left0 == left1)
                return top;
        }
        try {
            top.calculateCosts();
        } catch (RuntimeException e) {
            return top;
        }
        double originalCost = top.getCost();

        ArrayList<LQNode> oldNodes = new ArrayList<LQNode>(num);
        HyperGraph hg = new HyperGraph(num, new ArrayList<LQJoinNode>(joins), top);
        // Each table ref points at its cluster input, which may be a selection above the leaf,
        // only while the hypergraph solves. The old nodes are restored after solve whatever the
        // outcome.
        for (int i = 0; i < num; i++) {
            oldNodes.add(tables[i].getNode());
            tables[i].setNode(inputs.get(i));
            hg.insert(new HGNode(tables[i], num));
        }
        hg.updateJoins();
        for (int j = 0; j < joins.size(); j++) {
            BitSet left = new BitSet(num);
            BitSet right = new BitSet(num);
            // Each join's side sets hold one input index each: a join of inputs 0 and 2 gets left
            // {0} and right {2}.
            left.set(ends[j][0]);
            right.set(ends[j][1]);
            joins.get(j).setLeftTables(left);
            joins.get(j).setRightTables(right);
            hg.addEdge(hg.getNodeAt(ends[j][0]), hg.getNodeAt(ends[j][1]), j);
        }
        hg.updateComplexJoins();
        LQNode plan;
        try {
            plan = hg.solve();
        } catch (RuntimeException e) {
            UnityDriver.debugException(e);
            plan = top;
        }
        // Restored even when solve failed, so later lookups through getNode see the leaves again.
        for (int i = 0; i < num; i++)
            tables[i].setNode(oldNodes.get(i));
        // the hypergraph re-links the original parent itself; undo that unless the plan is cheaper
        LQNode parent = top.getParent();
        // The plan replaces the cluster only when it is strictly cheaper. An equal cost, or a NaN
        // cost on either side, keeps the original order.
        if (plan == null || plan == top || !(plan.getCost() < originalCost)) {
            if (parent != null && plan != null && plan != top && parent.indexOfChild(plan) >= 0)
                parent.replaceChild(plan, top);
            return top;
        }
        UnityDriver.debug("Join order changed, cost " + originalCost + " -> " + plan.getCost());
        return plan;
    }

    // ---------------------------------------------------------------- placement

    private static boolean isSourceNode(LQNode n) {
        // PelveLin, and a ref without a database, are not sources.
        GQDatabaseRef db = (n == null) ? null : n.getDatabase();
        return db != null && db != GQDatabaseRef.PELVELIN_DBREF && db.getDatabase() != null;
    }

    private static boolean isDistributedJoin(LQNode n) {
        // These are the two join types that chooseDistributedJoins assigns.
        return n instanceof LQJoinNode
                && (((LQJoinNode) n).getJoinType() == 302 || ((LQJoinNode) n).getJoinType() == 306);
    }

    // the subtree a distributed join runs late: child 1, or child 0 when swapped
    private static LQNode delayedChild(LQJoinNode j) {
        return j.getChild(j.swapChildren ? 0 : 1);
    }

    // picks a distributed join for cross-source inner equi-joins when pushdownjoin is on
    private static void chooseDistributedJoins(LQNode n, int mode) {
        for (int i = 0; i < n.getNumChildren(); i++)
            if (n.getChild(i) != null)
                chooseDistributedJoins(n.getChild(i), mode);
        // Only joins placed on PelveLin are considered.
        if (!(n instanceof LQJoinNode) || n.getDatabase() != GQDatabaseRef.PELVELIN_DBREF)
            return;
        LQJoinNode j = (LQJoinNode) n;
        if (j.isOuterJoin() || j.getNoDistributedJoin() || j.getCondition() == null
                || j.getFilterCondition() != null || j.getJoinType() != 301)
            return;
        // the larger source side is the one sent the values of the other
        LQNode c0 = j.getChild(0);
        LQNode c1 = j.getChild(1);
        // By default child 1 is delayed; when child 0 has more tuples it is delayed instead. With
        // 1000 tuples on the left and 10 on the right, the sides swap and the left receives the
        // right side's values.
        boolean swap = c0.numTuples() > c1.numTuples();
        // If the preferred side cannot be delayed or has no join field, the other side is tried.
        // If neither works, the join is unchanged.
        if (!canDelay(swap ? c0 : c1) || joinFieldSQL(j, swap ? c0 : c1) == null) {
            swap = !swap;
            if (!canDelay(swap ? c0 : c1) || joinFieldSQL(j, swap ? c0 : c1) == null)
                return;
        }
        j.setJoinType(mode == UnityConnection.PUSHDOWN_JOIN_ON_WITH_DATA_TRANSFER ? 306 : 302);
        if (swap)
            j.setSwap();
        j.setHasDistributedJoin(true);
    }

    // a join without a condition, or whose condition is an OR or NOT, has no hash keys
    private static void chooseNestedLoops(LQNode n) {
        for (int i = 0; i < n.getNumChildren(); i++)
            if (n.getChild(i) != null)
                chooseNestedLoops(n.getChild(i));
        if (n instanceof LQJoinNode && ((LQJoinNode) n).getJoinType() == 301) {
            LQCondNode c = ((LQJoinNode) n).getCondition();
            if (c == null || c.getType() == LQTreeConstants.LQ_OR || c.getType() == LQTreeConstants.LQ_NOT)
                ((LQJoinNode) n).setJoinType(305);
        }
    }

    private static boolean canDelay(LQNode n) {
        // The delayed side must be a single source query, since its SQL gets the extra IN
        // condition from delayedCondition. A subtree holding a GROUP BY or one of the other listed
        // node types is refused.
        return isSourceNode(n) && !n.contains(LQTreeConstants.LQ_GROUPBY) && !n.contains(18) && !n.contains(10)
                && !n.contains(11) && !n.contains(12);
    }

    // SQL of the field of side in the first equality of the join condition (the distributed
    // join operators send the values of the other field of that pair)
    private static String joinFieldSQL(LQJoinNode j, LQNode side) {
        ArrayList<LQCondNode> conjuncts = new ArrayList<LQCondNode>();
        splitAnd(j.getCondition(), conjuncts);
        ArrayList<LQNode> leaves = new ArrayList<LQNode>();
        collectTableLeaves(side, leaves);
        // Only the first conjunct counts: for a.x = b.y AND a.z > 1 the pair a.x, b.y is used. A
        // first conjunct that is not a field equality yields null.
        LQExprNode[] fields = LQCondNode.getJoinFields(conjuncts.get(0));
        if (fields != null) {
            for (LQExprNode f : fields) {
                GQFieldRef ref = f.getFieldReference();
                if (ref == null || ref.getTable() == null)
                    continue;
                for (LQNode leaf : leaves)
                    if (tableOf(leaf, null) == ref.getTable() || ref.getTable().getNode() == leaf)
                        return f.generateSQL();
            }
        }
        return null;
    }

    // a local query is cut at every maximal subtree placed on one source database
    private static void findLocalRoots(LQNode n, ArrayList<LQNode> roots) {
        if (n == null)
            return;
        // A distributed join is never a root, so its two sides become separate local queries.
        if (n instanceof LQNPNode || isTableLeaf(n) || (isSourceNode(n) && !isDistributedJoin(n))) {
            // A table leaf or LQNPNode that is not on a source takes its table's database.
            if (!isSourceNode(n)) {
                GQTableRef t = tableOf(n, null);
                if (t != null)
                    n.setDatabase(t.getParentDB());
            }
            roots.add(n);
            return;
        }
        for (int i = 0; i < n.getNumChildren(); i++)
            findLocalRoots(n.getChild(i), roots);
    }

    // ---------------------------------------------------------------- execution tree

    /**
     * Builds the operators for a subtree. Every node in localRoots becomes a local query (added
     * to lqs) read by a ResultSetScan; other nodes build their operator over their children's.
     */
    public static Operator buildExecTree(LQNode root, ArrayList<LocalQuery> lqs, ArrayList<LQNode> localRoots,
            GlobalQuery gq, SubQuery sq) throws SQLException {
        if (localRoots.contains(root)) {
            LocalQuery lq = new LocalQuery(root.getDatabase(), gq);
            // The delayed side of a distributed join gets its extra condition here; other roots
            // get none.
            lq.setSQLQueryString(buildSQL(root, delayedCondition(root)));
            ResultSetScan scan = new ResultSetScan(lq, root);
            lq.setResultSetScanOp(scan);
            scan.setOutputRelation(buildLocalRelation(root, gq));
            root.setOperator(scan);
            lqs.add(lq);
            return scan;
        }
        Operator[] inputs = new Operator[root.getNumChildren()];
        for (int i = 0; i < inputs.length; i++)
            inputs[i] = buildExecTree(root.getChild(i), lqs, localRoots, gq, sq);
        Operator op = root.buildOperator(inputs, gq, sq);
        if (op == null)
            throw new SQLException("No operator for query node: " + root);
        if (op.getQueryNode() == null)
            op.setQueryNode(root);
        root.setOperator(op);
        if (root.getOutputRelation() == null)
            root.setOutputRelation(op.getOutputRelation());
        return op;
    }

    // the extra condition of the delayed side of a distributed join (values replace the ?)
    private static String delayedCondition(LQNode n) {
        LQNode p = n.getParent();
        // p is null at the tree root, where isDistributedJoin is false.
        if (!isDistributedJoin(p) || delayedChild((LQJoinNode) p) != n)
            return null;
        // For example, the join field o.id gives "o.id IN ?".
        return joinFieldSQL((LQJoinNode) p, n) + " IN ?";
    }

    // the relation a local query returns, in the column order of buildSQL
    private static Relation buildLocalRelation(LQNode n, GlobalQuery gq) throws SQLException {
        Relation r;
        // Column order must match buildSQL: grouping columns come before aggregates, and for a
        // join the left side's columns come before the right's.
        if (n instanceof LQProjNode) {
            r = ((LQProjNode) n).buildOutputRelation(gq);
        } else if (n instanceof LQSubQueryNode) {
            LQSubQueryNode sqn = (LQSubQueryNode) n;
            // A derived table over a block other than a projection gets its relation through an
            // empty scan over the block's relation.
            if (sqn.getChild(0) instanceof LQProjNode)
                r = sqn.buildOutputRelation(gq, null);
            else
                r = sqn.buildOutputRelation(gq,
                        new ArrayListScanObj(new ArrayList<Object[]>(), buildLocalRelation(sqn.getChild(0), gq)));
        } else if (n instanceof LQGroupByNode) {
            LQGroupByNode g = (LQGroupByNode) n;
            ArrayList<LQExprNode> exprs = new ArrayList<LQExprNode>(g.getGroupList());
            exprs.addAll(g.getFunctionList());
            Attribute[] attrs = new Attribute[exprs.size()];
            for (int i = 0; i < attrs.length; i++)
                attrs[i] = exprs.get(i).buildAttribute(gq);
            r = new Relation(attrs);
        } else if (isFromNode(n)) {
            r = new Relation(buildLocalRelation(n.getChild(0), gq));
            r.mergeRelation(buildLocalRelation(n.getChild(1), gq));
        } else if (n.getNumChildren() > 0 && !(n instanceof LQNPNode)) {
            r = buildLocalRelation(n.getChild(0), gq);
        } else {
            r = n.getOutputRelation();
        }
        n.setOutputRelation(r);
        return r;
    }

    // ---------------------------------------------------------------- SQL

    /**
     * Returns the SQL SELECT statement for a subtree, in the dialect of its source database.
     */
    public static String buildSQL(LQNode root) {
        return buildSQL(root, null);
    }

    private static String buildSQL(LQNode root, String extraCondition) {
        if (root == null)
            return "";
        if (root instanceof LQUnionNode || root instanceof LQIntersectNode || root instanceof LQExceptNode)
            return operand(root.getChild(0)) + "\n" + root.generateSQL() + "\n" + operand(root.getChild(1));
        if (root instanceof LQNPNode)
            return root.generateSQL();

        LQLimitNode limit = null;
        LQOrderByNode order = null;
        LQProjNode proj = null;
        LQGroupByNode group = null;
        boolean distinct = false;
        ArrayList<String> where = new ArrayList<String>();
        ArrayList<String> having = new ArrayList<String>();
        ArrayList<String> pending = new ArrayList<String>();
        LQNode n = root;
        // Walking down, each clause is taken from its top-most node. Once the GROUP BY is met only
        // selections are taken, and any other repeated clause stops the walk and starts the FROM.
        while (n != null) {
            if (n instanceof LQLimitNode && limit == null && group == null)
                limit = (LQLimitNode) n;
            else if (n instanceof LQOrderByNode && order == null && group == null)
                order = (LQOrderByNode) n;
            else if (n instanceof LQDupElimNode && !distinct && group == null)
                distinct = true;
            else if (n instanceof LQProjNode && proj == null && group == null && n.getNumChildren() > 0)
                proj = (LQProjNode) n;
            else if (n instanceof LQSelNode && ((LQSelNode) n).bHavingCondition && group == null)
                having.add(n.generateSQL());
            else if (n instanceof LQGroupByNode && group == null) {
                group = (LQGroupByNode) n;
                // Selections met above the GROUP BY become HAVING; those below it go to WHERE.
                having.addAll(pending);
                pending.clear();
            } else if (n instanceof LQSelNode)
                pending.add(n.generateSQL());
            else
                break;
            n = n.getChild(0);
        }
        where.addAll(pending);
        if (extraCondition != null)
            where.add(extraCondition);

        String limitText = null;
        int limitType = 0;
        if (limit != null) {
            limitText = limit.generateSQL_Limit();
            limitType = limit.getLimitType();
        }
        // ORDER BY and LIMIT of a set operation follow its last operand
        if ((n instanceof LQUnionNode || n instanceof LQIntersectNode || n instanceof LQExceptNode)
                && proj == null && group == null && !distinct && where.isEmpty()
                && (limit == null || limitType == LQLimitNode.TYPE_LIMIT)) {
            StringBuilder sql = new StringBuilder(buildSQL(n));
            if (order != null && order.generateSQL().length() > 0)
                sql.append("\nORDER BY ").append(setOrderSQL(order, n));
            if (limitText != null)
                sql.append('\n').append(limitText);
            return sql.toString();
        }

        ArrayList<LQNode> leaves = new ArrayList<LQNode>();
        String from = (n == null) ? "" : buildFrom(n, where, leaves);

        StringBuilder sql = new StringBuilder(200);
        sql.append("SELECT ");
        if (distinct)
            sql.append("DISTINCT ");
        // TOP goes right after SELECT and DISTINCT, ROWNUM wraps the whole query, and every other
        // limit type is appended at the end.
        if (limitType == LQLimitNode.TYPE_TOP)
            sql.append(limitText).append(' ');
        sql.append(selectList(proj, group, leaves));
        if (from.length() > 0)
            sql.append("\nFROM ").append(from);
        appendConditions(sql, "\nWHERE ", where);
        if (group != null && group.generateSQL().length() > 0)
            sql.append("\nGROUP BY ").append(group.generateSQL());
        appendConditions(sql, "\nHAVING ", having);
        String orderSQL = order == null ? "" : orderSQL(order);
        // This is empty when every key is a constant, and then no ORDER BY is written.
        if (orderSQL.length() > 0)
            sql.append("\nORDER BY ").append(orderSQL);
        if (limitText != null && limitType == LQLimitNode.TYPE_ROWNUM)
            return "SELECT * FROM (" + sql + ") WHERE " + limitText;
        if (limitText != null && limitType != LQLimitNode.TYPE_TOP)
            sql.append('\n').append(limitText);
        return sql.toString();
    }

    // a set operation's operand, in parentheses when it has a limit of its own
    private static String operand(LQNode n) {
        String sql = buildSQL(n);
        return (n instanceof LQLimitNode) ? "(" + sql + ")" : sql;
    }

    // the ORDER BY of a set operation by column numbers: its items are fields of the first
    // operand, whose qualified names are no names of the result
    private static String setOrderSQL(LQOrderByNode order, LQNode setOp) {
        LQNode first = setOp;
        while (first != null && !(first instanceof LQProjNode && first.getNumChildren() > 0))
            first = first.getChild(0);
        if (first == null)
            return order.generateSQL();
        ArrayList<LQExprNode> items = ((LQProjNode) first).getExpressions();
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < order.getOrderNumChildren(); i++) {
            String e = order.getOrderChild(i).generateSQL();
            Object content = ((LQExprNode) order.getOrderChild(i)).getContent();
            // A number item is already a position; any other item is matched to the first
            // operand's items by SQL text. For example, ORDER BY b over SELECT a, b gives 2. If
            // any item is unmatched, the ORDER BY is written as it stands.
            int pos = content instanceof Integer && order.getOrderChild(i).getType() == LQTreeConstants.LQ_NUMBER ? (Integer) content : 0;
            for (int j = 0; j < items.size() && pos == 0; j++) {
                LQNode item = items.get(j).getType() == LQTreeConstants.LQ_ALIAS ? items.get(j).getChild(0) : items.get(j);
                if (item.generateSQL().equals(e))
                    pos = j + 1;
            }
            if (pos == 0)
                return order.generateSQL();
            sql.append(i == 0 ? "" : ", ").append(pos).append(' ').append(order.getDirection(i));
        }
        return sql.toString();
    }

    // the ORDER BY keys without constants: a constant orders nothing, and a number there would be
    // read as a column position
    private static String orderSQL(LQOrderByNode order) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < order.getOrderNumChildren(); i++) {
            LQExprNode e = (LQExprNode) order.getOrderChild(i);
            if (e.isConstant() || e.getType() == LQTreeConstants.LQ_ALIAS && ((LQExprNode) e.getChild(0)).isConstant())
                continue;
            sql.append(sql.length() == 0 ? "" : ", ").append(e.generateSQL()).append(' ').append(order.getDirection(i));
        }
        return sql.toString();
    }

    private static void appendConditions(StringBuilder sql, String keyword, ArrayList<String> conds) {
        for (int i = 0; i < conds.size(); i++) {
            // Parentheses are added only when there are two or more conditions: [a OR b, c] gives
            // WHERE (a OR b) AND (c).
            sql.append(i == 0 ? keyword : " AND ");
            sql.append(conds.size() > 1 ? "(" + conds.get(i) + ")" : conds.get(i));
        }
    }

    // the select list: the projection, else the grouping and aggregates, else every input's fields
    private static String selectList(LQProjNode proj, LQGroupByNode group, ArrayList<LQNode> leaves) {
        if (proj != null) {
            String list = proj.generateSQL();
            // An empty projection list selects "*".
            return list.length() == 0 ? "*" : list;
        }
        StringBuilder list = new StringBuilder(100);
        if (group != null) {
            for (LQExprNode e : group.getGroupList())
                list.append(list.length() > 0 ? ", " : "").append(e.generateSQL());
            for (LQExprNode e : group.getFunctionList())
                list.append(list.length() > 0 ? ", " : "").append(e.generateSQL());
        } else {
            for (LQNode leaf : leaves) {
                String part;
                if (leaf instanceof LQSubQueryNode)
                    part = ((GQTableRef) leaf.getContent()).getLocalFieldName() + ".*";
                else
                    part = leaf.generateSQL();
                if (part != null && part.length() > 0)
                    list.append(list.length() > 0 ? ", " : "").append(part);
            }
        }
        return list.length() == 0 ? "*" : list.toString();
    }

    // the FROM clause of a join tree; selections inside it are added to where
    private static String buildFrom(LQNode n, ArrayList<String> where, ArrayList<LQNode> leaves) {
        if (isFromNode(n)) {
            String left = buildFrom(n.getChild(0), where, leaves);
            String right = buildFrom(n.getChild(1), where, leaves);
            // A join on the right side is parenthesized to keep the tree's nesting.
            if (isFromNode(n.getChild(1)))
                right = "(" + right + ")";
            LQCondNode cond = (n instanceof LQJoinNode) ? ((LQJoinNode) n).getCondition() : null;
            // A product, or an inner join without a condition, becomes CROSS JOIN. An outer join
            // without a condition gets ON 1=1, since it needs an ON.
            if (cond == null && !((n instanceof LQJoinNode) && ((LQJoinNode) n).isOuterJoin()))
                return left + " CROSS JOIN " + right;
            String on = (cond == null) ? "1=1" : n.generateSQL();
            // The cast holds here, because a product always takes the CROSS JOIN branch.
            return left + ((LQJoinNode) n).generateJoinSQL() + right + " ON " + on;
        }
        if (n instanceof LQSelNode) {
            where.add(n.generateSQL());
            return buildFrom(n.getChild(0), where, leaves);
        }
        if (n instanceof LQProjNode && n.getNumChildren() > 0)
            return buildFrom(n.getChild(0), where, leaves);
        // A row node contributes no FROM item.
        if (n instanceof LQRowNode)
            return "";
        leaves.add(n);
        if (n instanceof LQSubQueryNode)
            return n.generateSQL();
        if (n instanceof LQProjNode) {
            GQTableRef t = tableOf(n, null);
            return (t == null) ? "" : t.getLocalName();
        }
        // a nested block (set operation, grouping) becomes a derived table
        leaves.remove(leaves.size() - 1);
        return "(" + buildSQL(n) + ") T" + Integer.toHexString(System.identityHashCode(n));
    }
}
