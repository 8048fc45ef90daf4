/*
 * Models one condition of a logical query tree, such as a comparison, AND, OR, XOR, NOT, EXISTS or
 * a constant, and turns it into SQL or Pig text, executable selection predicates and join
 * predicates. Selection predicates come from a recursive walk. Each logical node maps to the
 * predicate class of the same name, and each comparison becomes a SelectionExprPredicate over the
 * two expressions its LQExprNode operands build. Join predicates first gather the key fields of an
 * equality conjunction against the left and right input relations of an LQJoinNode, then choose an
 * integer, attribute or expression join predicate. The optimizer-facing methods estimate
 * selectivity and cost from field statistics, and they pick the evaluating database through
 * DatabaseMapping support lookups.
 */
package unity.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.ConstantValue;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Cast;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.predicates.All;
import unity.predicates.And;
import unity.predicates.Any;
import unity.predicates.AttrJoinPredicate;
import unity.predicates.ConstantPredicate;
import unity.predicates.Equal;
import unity.predicates.Exists;
import unity.predicates.ExprJoinPredicate;
import unity.predicates.Greater;
import unity.predicates.GreaterEqual;
import unity.predicates.In;
import unity.predicates.IntJoinPredicate;
import unity.predicates.Is;
import unity.predicates.JoinPredicate;
import unity.predicates.Less;
import unity.predicates.LessEqual;
import unity.predicates.Like;
import unity.predicates.Not;
import unity.predicates.NotEqual;
import unity.predicates.Or;
import unity.predicates.Predicate;
import unity.predicates.SelectionExprPredicate;
import unity.predicates.SelectionPredicate;
import unity.predicates.XOr;

/**
 * The type field selects the kind of condition. Content holds the operator text, or a GQFieldRef
 * for LQ_FIELD. Children 0 and 1 are the operands.
 */
public class LQCondNode extends LQNode implements Cloneable
{
	/**
	 * long attribute for serializing and deserializing
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Builds SQL in order: left child text, a space, this node's operator (or a field's local
	 * name), then the right child. Each child's part is written only if that child exists.
	 */
	public String generateSQL()
	{
		String str = "";
		boolean hasParentheses = false;
		// For node type 129 the whole text comes from the second child's content with its first
		// and last characters dropped, so this node's own operator is never written.
		if (getType() == 129)
		{
			String sqlText = getChild(1).getContent().toString();
			return sqlText.substring(1, sqlText.length() - 1);
		}

		if (type == LQ_NOT)
		{
			// NOT always wraps its operand, so NOT over a = b prints NOT (a = b). EXISTS prints
			// its child straight after the keyword.
			return "NOT (" + getChild(0).generateSQL() + ')';
		}
		else if (type == LQ_EXISTS)
		{
			return "EXISTS " + getChild(0).generateSQL();
		}
		else if (type == LQ_AND || type == LQ_OR)
		{
			LQNode parent = getParent();
			// Parentheses are added only when the parent's type differs. A chain a AND b AND c
			// prints bare, while an OR child under an AND prints as (b OR c), and a root node with
			// no parent never gets them.
			hasParentheses = parent != null && parent.getType() != type;
			if (hasParentheses)
				str += '(';
		}
		if (getChild(0) != null)
			str += getChild(0).generateSQL();

		str += ' ';
		str += (type == LQ_FIELD ? ((GQFieldRef) getContent()).getLocalName()
				: getContent());

		if (getChild(1) != null)
			str += ' ' + getChild(1).generateSQL();
		if (hasParentheses)
			str += ')';

		return str;
	}

	/**
	 * Writes the same in-order text for Pig. Unlike generateSQL, every AND and OR is parenthesised
	 * whatever its parent, and NOT adds no parentheses; r is only handed down to the children.
	 */
	public String generatePig(Relation r)
	{
		String str = "";
		boolean hasParentheses = false;
		if (getType() == 129)
		{
			String sqlText = getChild(1).getContent().toString();
			return sqlText.substring(1, sqlText.length() - 1);
		}

		if (type == LQ_NOT)
		{
			return "NOT " + getChild(0).generatePig(r);
		}
		else if (type == LQ_AND || type == LQ_OR)
		{
			hasParentheses = true;
			if (hasParentheses)
				str += '(';
		}
		if (getChild(0) != null)
			str += getChild(0).generatePig(r);

		if (type == LQ_FIELD)
			str += ((GQFieldRef) getContent()).getLocalName();
		else
		{
			String opName = getContent().toString();
			// Pig tests equality with ==, so an SQL = is rewritten. Every other operator text is
			// copied unchanged, for example < stays <.
			if (opName.equals("="))
				str += " ==";
			else
				str += " " + opName;
		}

		if (getChild(1) != null)
			str += " " + getChild(1).generatePig(r);
		if (hasParentheses)
			str += ')';

		return str;
	}

	public String toString()
	{
		return "CONDITION: " + generateSQL();
	}

	/**
	 * @see unity.query.LQNode#buildOperator(Operator[], GlobalQuery, SubQuery)
	 */
	public Operator buildOperator(Operator[] startingNodes, GlobalQuery query,
			SubQuery subQuery)
	{
		// Condition nodes build no operator of their own here and always return null.
		return null;
	}

	/**
	 * Check if this condition or any of its condition children is an OR.
	 * 
	 * @return true if an OR is found, false otherwise.
	 */
	public boolean hasOR()
	{
		if (getType() == LQ_OR) // OR
			return true;

		// Only children that are themselves condition nodes are searched, so an OR node under an
		// expression child is not found.
		for (int i = 0; i < getNumChildren(); i++)
		{
			LQNode child = getChild(i);
			if (child instanceof LQCondNode
					&& ((LQCondNode) child).hasOR() == true)
				return true;
		}
		return false;
	}

	public SelectionPredicate buildSelectionPredicate(Relation r,
			GlobalQuery query, SubQuery localQuery, Operator startingNode)
			throws SQLException
	{
		// Starts the recursive build at this node. r, query, localQuery and startingNode reach
		// every level unchanged.
		return buildSelPredicate(this, r, query, localQuery, startingNode);
	}

	/**
	 * Maps comparison text to a Predicate. Symbolic operators must match exactly, word operators
	 * ignore case, and unknown text yields null. child is the comparison node, whose right operand
	 * an IS test rewrites.
	 */
	public Predicate buildPredicate(String opName, LQCondNode child)
	{
		Predicate pred = null;
		if (opName.equals("="))
			pred = new Equal();
		else if (opName.equals("<="))
			pred = new LessEqual();
		else if (opName.equals(">="))
			pred = new GreaterEqual();
		else if (opName.equals(">"))
			pred = new Greater();
		else if (opName.equals("<"))
			pred = new Less();
		else if (opName.equals("!=") || opName.equals("<>"))
			pred = new NotEqual();
		else if (opName.equalsIgnoreCase("LIKE"))
			pred = new Like(false);
		else if (opName.equalsIgnoreCase("NOT LIKE"))
			pred = new Like(true);
		else if (opName.equalsIgnoreCase("IN"))
			pred = new In(false);
		else if (opName.equalsIgnoreCase("NOT IN"))
			pred = new In(true);
		else if (opName.equalsIgnoreCase("IS"))
		{
			// The right operand's text decides the IS form: any NOT in it negates, and any NULL in
			// it selects the Is predicate.
			String val = child.getChild(1).toString().toUpperCase();

			boolean not = val.indexOf("NOT") >= 0;
			if (val.indexOf("NULL") >= 0)
				pred = new Is(not);
			else
			// True or False
			{
				// IS TRUE -> comparison to 1 (odbc true = 1)
				// IS NOT TRUE -> comparison to 0
				// IS FALSE -> comparison to 0 (false = 0)
				// IS NOT FALSE -> comparison to 1
				pred = new Equal();

				// TRUE-present XOR negated picks 1. For IS NOT TRUE, true^true = false, so the
				// operand becomes 0; for IS NOT FALSE, false^true = true, so it becomes 1.
				if (val.indexOf("TRUE") >= 0 ^ not)
					child.getChild(1).setContent(new Integer(1));
				else
					child.getChild(1).setContent(new Integer(0));
				// The operand is retyped as a number. buildSelPredicate calls this before building
				// the operand expressions, so they see an integer constant rather than the
				// keyword.
				child.getChild(1).setType(LQ_NUMBER);
			}
		}
		return pred;
	}

	/**
	 * Recursive builder. LQ_AND, LQ_OR, LQ_XOR and LQ_NOT wrap their children's predicates in the
	 * matching predicate class, and any node type not handled below returns null.
	 */
	private SelectionPredicate buildSelPredicate(LQCondNode node, Relation r,
			GlobalQuery query, SubQuery localQuery, Operator startingNode)
			throws SQLException
	{
		SelectionPredicate pred = null;
		String opName;

		if (node == null) // error
			return null;

		int type = node.getType();
		opName = String.valueOf(node.getContent());
		if (type == LQ_COMPARISON)
		{
			Predicate operator = null;
			LQExprNode lexpr0;
			LQExprNode rexpr0;

			// The quantifier sits inside the operator text, for example "> ANY". indexOf("ANY") is
			// 2, so substring(0, 1) gives ">". The base predicate is then wrapped in Any for ANY
			// and SOME, or in All for ALL.
			if (opName.contains("ANY"))
			{
				opName = opName.substring(0, opName.indexOf("ANY") - 1);
				operator = buildPredicate(opName, node);
				operator = new Any(operator);
			}
			else if (opName.contains("SOME"))
			{
				opName = opName.substring(0, opName.indexOf("SOME") - 1);
				operator = buildPredicate(opName, node);
				operator = new Any(operator);
			}
			else if (opName.contains("ALL"))
			{
				opName = opName.substring(0, opName.indexOf("ALL") - 1);
				operator = buildPredicate(opName, node);
				operator = new All(operator);
			}
			else
			{
				operator = buildPredicate(opName, node);
			}

			lexpr0 = (LQExprNode) node.getChild(0);
			rexpr0 = (LQExprNode) node.getChild(1);

			Attribute lAttribute = new Attribute();
			Attribute rAttribute = new Attribute();
			// The operands are built after the predicate so that any IS rewrite of child 1 is
			// included. Each side fills its own new Attribute.
			Expression expr0 = lexpr0.buildExpression(r, lAttribute, query,
					localQuery, startingNode);
			Expression expr1 = rexpr0.buildExpression(r, rAttribute, query,
					localQuery, startingNode);

			// A constant takes the other side's return type so both sides compare as one type. If
			// both sides are constants, expr0 changes first and expr1 then takes expr0's new type.
			// IS is skipped because its right side holds the NULL/TRUE/FALSE operand; numbers are
			// compared by value as they are (2.5 cast to an integer column's type would be 2).
			if (!opName.equalsIgnoreCase("IS")
					&& !(Attribute.isNumberType(expr0.getReturnType()) && Attribute.isNumberType(expr1.getReturnType()))
					&& (expr0 instanceof ConstantValue || expr1 instanceof ConstantValue))
			{
				if (expr0 instanceof ConstantValue)
					((ConstantValue) expr0).changeType(expr1.getReturnType());
				if (expr1 instanceof ConstantValue)
					((ConstantValue) expr1).changeType(expr0.getReturnType());
			}

			return new SelectionExprPredicate(expr0, expr1, operator);
		}
		else if (type == LQ_NOT)
		{
			return new Not(buildSelPredicate((LQCondNode) node.getChild(0), r,
					query, localQuery, startingNode));
		}
		else if (type == LQ_OR)
		{
			return new Or(buildSelPredicate((LQCondNode) node.getChild(0), r,
					query, localQuery, startingNode), buildSelPredicate(
					(LQCondNode) node.getChild(1), r, query, localQuery,
					startingNode));
		}
		else if (type == LQ_AND)
		{
			return new And(buildSelPredicate((LQCondNode) node.getChild(0), r,
					query, localQuery, startingNode), buildSelPredicate(
					(LQCondNode) node.getChild(1), r, query, localQuery,
					startingNode));
		}
		else if (type == LQ_XOR)
		{
			return new XOr(buildSelPredicate((LQCondNode) node.getChild(0), r,
					query, localQuery, startingNode), buildSelPredicate(
					(LQCondNode) node.getChild(1), r, query, localQuery,
					startingNode));
		}
		else if (type == LQ_EXISTS)
		{
			LQExprNode exprNode;
			Expression existsExpr;

			Attribute attrib = new Attribute();
			exprNode = (LQExprNode) node.getChild(0);
			existsExpr = exprNode.buildExpression(r, attrib, query, localQuery,
					startingNode);

			// EXISTS wraps the expression built from its only child.
			pred = new Exists(existsExpr);
		}
		else if (type == LQ_CONSTANT_PRED
				&& (node.getChild(0) instanceof LQExprNode && node.getChild(0)
						.getContent() instanceof Boolean))
		{
			System.out.println("HERE");
			// A constant predicate is built only when the first child is an expression node
			// holding a Boolean; otherwise pred stays null.
			pred = new ConstantPredicate((Boolean) node.getChild(0)
					.getContent());
		}

		// Reached only by EXISTS, constant-predicate and unmatched nodes. Any node type not
		// matched above returns null.
		return pred;
	}

	/**
	 * Searches the whole subtree, this node included, with an explicit stack. It returns true at
	 * the first arithmetic or function node and false once the stack is empty.
	 */
	public boolean hasExpression()
	{
		LQNode current_node;
		int type;
		Stack<LQNode> node_stack;

		// do a depth-first search
		node_stack = new Stack<LQNode>();
		node_stack.push(this);

		while (!node_stack.isEmpty())
		{
			current_node = node_stack.pop();

			// check if the node is an expression node
			type = current_node.getType();
			if (type == LQ_ARITH || type == LQ_FUNCTION)
				return true;

			for (int i = 0; i < current_node.getNumChildren(); i++)
				node_stack.push(current_node.getChild(i));
		}

		return false;
	}

	/**
	 * Collects the fields of an equality join into the two lists, descending through ANDs. Returns
	 * true when some operand is an expression rather than a bare field. Other comparison
	 * operators, OR and NOT add nothing and return false.
	 */
	public static boolean getJoinFields(LQCondNode node,
			ArrayList<GQFieldRef> leftJoinFields,
			ArrayList<GQFieldRef> rightJoinFields, Relation r0, Relation r1)
			throws SQLException
	{
		boolean ret0, ret1, ret2, ret;

		ret = false;

		int type = node.getType();
		if (type == LQ_COMPARISON && ((String) node.content).equals("="))
		{
			// An operand with null content adds a null placeholder to one list and the other
			// operand's field to the other list. Which list gets the placeholder depends on
			// whether the operand's reference is r0, and either way both lists grow by one.
			if (node.getChild(0).getContent() == null)
			{
				// complex join involving conditions on a single table
				// has an AND as the parent, and will lead here.
				if (node.getChild(0).getReference() == r0)
				{
					leftJoinFields.add(null);
					rightJoinFields.add((GQFieldRef) node.getChild(1)
							.getContent());
				}
				else
				{
					rightJoinFields.add(null);
					leftJoinFields.add((GQFieldRef) node.getChild(1)
							.getContent());
				}
			}
			else
			// if the join fields are dependent on expressions, then go here.
			{
				// Each side is resolved on its own. A side that is a plain field returns false, so
				// ret becomes true only if at least one side is an expression.
				ret0 = LQCondNode.getExpJoinFields((LQExprNode) node
						.getChild(0), leftJoinFields, rightJoinFields, r0, r1);
				ret1 = LQCondNode.getExpJoinFields((LQExprNode) node
						.getChild(1), leftJoinFields, rightJoinFields, r0, r1);
				ret = ret0 || ret1 || ret;
			}
		}
		else if (type == LQ_AND)
		{
			ret1 = getJoinFields((LQCondNode) node.getChild(0),
					leftJoinFields, rightJoinFields, r0, r1);
			ret = ret1 || ret;
			ret2 = getJoinFields((LQCondNode) node.getChild(1),
					leftJoinFields, rightJoinFields, r0, r1);
			// Both subtrees are always visited, so every field is collected before the two results
			// are combined.
			ret = ret1 || ret2;
		}
		return ret;
	}

	/**
	 * Returns the operand of an equality whose database is ref by identity, checking the left
	 * operand first. Returns null for other conditions or when neither operand matches.
	 */
	public static LQExprNode getJoinField(LQCondNode node, GQDatabaseRef ref)
	{
		LQNode nd;

		if (node.getType() == LQ_COMPARISON
				&& ((String) node.content).equals("="))
		{
			nd = node.getChild(0);
			if (nd != null && nd.getDatabase() == ref)
				return (LQExprNode) nd;

			nd = node.getChild(1);
			if (nd != null && nd.getDatabase() == ref)
				return (LQExprNode) nd;
		}
		return null;
	}

	public static LQExprNode[] getJoinFields(LQCondNode node)
	{
		LQNode nd;

		if (node.getType() == LQ_COMPARISON
				&& ((String) node.content).equals("="))
		{
			nd = node.getChild(0);
			// Both operands must be field references, otherwise null.
			if (nd != null && nd.getType() == LQ_FIELD)
			{
				nd = node.getChild(1);
				if (nd != null && nd.getType() == LQ_FIELD)
				{
					return new LQExprNode[] {
							(LQExprNode) node.getChild(0),
							(LQExprNode) node.getChild(1) };
				}
				else
					return null;
			}
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * Puts each field under node into the list of the relation that holds it, checking r0 before
	 * r1. Returns false when node is itself a field and true when it had to descend into an
	 * expression.
	 */
	private static boolean getExpJoinFields(LQExprNode node,
			ArrayList<GQFieldRef> leftJoinFields,
			ArrayList<GQFieldRef> rightJoinFields, Relation r0, Relation r1)
			throws SQLException
	{
		GQFieldRef fieldName;
		Object nodeContent;

		nodeContent = node.getContent();
		if (nodeContent instanceof GQFieldRef)
		{
			fieldName = (GQFieldRef) nodeContent;
			if (r0.getAttributeIndex(fieldName) != -1)
				leftJoinFields.add(fieldName);
			else if (r1.getAttributeIndex(fieldName) != -1)
				rightJoinFields.add(fieldName);
			else
			{
				// A field found in neither relation is retried through its reference only when it
				// has no table and its reference is an expression node holding another field.
				// Every other case throws.
				if (fieldName.getTable() != null
						|| fieldName.getReference() == null
						|| !(((LQExprNode) fieldName.getReference())
								.getContent() instanceof GQFieldRef))
					throw new SQLException(
							UnityDriver.i18n.getString("LQCondNode.ErrorCannotFindField") + fieldName.getLocalName());

				// The referenced field is looked up once more, and a second miss throws with that
				// field's local name.
				fieldName = (GQFieldRef) ((LQExprNode) fieldName
						.getReference()).getContent();
				if (r0.getAttributeIndex(fieldName) != -1)
					leftJoinFields.add(fieldName);
				else if (r1.getAttributeIndex(fieldName) != -1)
					rightJoinFields.add(fieldName);
				else
					throw new SQLException(
							UnityDriver.i18n.getString("LQCondNode.ErrorCannotFindField") + fieldName.getLocalName());
			}
			return false;
		}
		// For an expression only children 0 and 1 are visited. Their return values are not used
		// because this call already returns true.
		if (node.getChild(0) != null)
			LQCondNode.getExpJoinFields((LQExprNode) node.getChild(0),
					leftJoinFields, rightJoinFields, r0, r1);
		if (node.getChild(1) != null)
			LQCondNode.getExpJoinFields((LQExprNode) node.getChild(1),
					leftJoinFields, rightJoinFields, r0, r1);
		return true;
	}

	/**
	 * Builds the join predicate for the join node's two input relations. It collects the equality
	 * key fields, tries a single-key fast path chosen by the fields' SQL types, and otherwise
	 * builds an attribute or expression predicate over all collected keys.
	 */
	public JoinPredicate buildJoinPredicate(Operator[] nodes,
			LQJoinNode node, GlobalQuery query, SubQuery localQuery)
			throws SQLException
	{
		JoinPredicate joinPred = null;
		ArrayList<GQFieldRef> leftFields, rightFields;
		int[] leftFieldsIndex;
		int[] rightFieldsIndex;
		boolean hasExpressions;
		
		leftFields = new ArrayList<GQFieldRef>();
		rightFields = new ArrayList<GQFieldRef>();

		Relation left = node.getChild(0).getOutputRelation();
		Relation right = node.getChild(1).getOutputRelation();

		hasExpressions = getJoinFields(this, leftFields, rightFields,
				left, right);

		// without a field on each side there are no join keys: null makes the join node
		// evaluate the whole condition on each pair (nested loop)
		if (leftFields.size() == 0 || rightFields.size() == 0)
			return null;
		else
		{
			// The fast path needs exactly one key per side and no expression sides. A null
			// placeholder, a field without source metadata, or a type pair not listed below leaves
			// joinPred null and drops to the general path.
			if(leftFields.size() == 1 && rightFields.size() == 1 && !hasExpressions)
			{
				Object leftObj = leftFields.get(0);
				Object rightObj = rightFields.get(0);
				GQFieldRef leftField = (GQFieldRef)leftObj;
				GQFieldRef rightField = (GQFieldRef)rightObj;
				if(leftField == null || rightField == null)
					;
				else
				{
					AnnotatedSourceField left_field = leftField.getField();
					AnnotatedSourceField right_field = rightField.getField();
					if(left_field == null || right_field == null)
						;
					else if(left_field.getDataType() == Types.INTEGER && 
						right_field.getDataType() == Types.INTEGER)
					{
						// then, build IntJoinPredicate
						joinPred = new IntJoinPredicate(left.getAttributeIndex(leftFields.get(0)), 
							right.getAttributeIndex(rightFields.get(0)), null);
					}
					else if(left_field.getDataType() == Types.VARCHAR &&
						right_field.getDataType() == Types.VARCHAR)
					{
						// then build AttrJoinPredicate
						joinPred = new AttrJoinPredicate(
							new int[]{left.getAttributeIndex(leftFields.get(0))}, 
							new int[]{right.getAttributeIndex(rightFields.get(0))}, null);
					}
					else if(left_field.getDataType() == Types.VARCHAR ||
						right_field.getDataType() == Types.VARCHAR)
					{
						// then, build ExprJoinPredicate
						Expression[] leftExpr = new Expression[1];
						// When only one side is VARCHAR, both attributes are cast to VARCHAR so
						// they compare as one type.
						Expression[] rightExpr = new Expression[1]; 						
						// Both sides are cast, including the side already VARCHAR, so an INTEGER
						// key joined to a VARCHAR key compares the integer's text form with the
						// string.
						leftExpr[0] = new F_Cast(new ExtractAttribute(
							left.getAttributeIndex(leftFields.get(0))), 0,
							Types.VARCHAR);
						rightExpr[0] = new F_Cast(new ExtractAttribute(
							right.getAttributeIndex(rightFields.get(0))), 0,
							Types.VARCHAR);
						joinPred = new ExprJoinPredicate(leftExpr, rightExpr, null);
					}
				}
			}
			if(joinPred == null)
			{
				// The key fields are stored on the join node and turned into attribute positions
				// in list order, so the i-th left key pairs with the i-th right key.
				leftFieldsIndex = new int[leftFields.size()];
				rightFieldsIndex = new int[rightFields.size()];
				node.setLeftFields(leftFields);
				node.setRightFields(rightFields);

				for (int i = 0; i < leftFields.size(); i++)
					leftFieldsIndex[i] = left.getAttributeIndex(leftFields.get(i));
				for (int i = 0; i < rightFields.size(); i++)
					rightFieldsIndex[i] = right.getAttributeIndex(rightFields.get(i));

				// Plain attribute matching is used only when the join node is not flagged complex
				// and no key side was an expression. Otherwise the join node's whole condition,
				// not just this node, is turned into paired expressions.
				if (node.isComplexJoin == false && hasExpressions == false)
				{
					joinPred = new AttrJoinPredicate(leftFieldsIndex,
							rightFieldsIndex, null);
				}
				else
				{
					ArrayList<Expression> leftExpressions = new ArrayList<Expression>();
					ArrayList<Expression> rightExpressions = new ArrayList<Expression>();
					buildComplexJoinPred(node.getCondition(), leftExpressions,
							rightExpressions, left, right, query, leftFields, localQuery, op);

					// Lists are copied in order, so leftExpr[i] and rightExpr[i] come from the
					// same comparison.
					Expression[] leftExpr = new Expression[leftExpressions
							.size()];
					for (int i = 0; i < leftExpr.length; i++)
						leftExpr[i] = leftExpressions.get(i);
					Expression[] rightExpr = new Expression[rightExpressions
							.size()];
					for (int i = 0; i < rightExpr.length; i++)
						rightExpr[i] = rightExpressions.get(i);
					joinPred = new ExprJoinPredicate(leftExpr, rightExpr, null);
				}
			}
		}
		// The predicate records this condition node as its source before it is returned.
		joinPred.setQueryNode(this);
		return joinPred;
	}

	/**
	 * Flattens an AND tree into parallel lists, with each non-AND leaf adding one left and one
	 * right expression in left-to-right leaf order. The operand that mentions a left key field is
	 * built against the left relation.
	 */
	public void buildComplexJoinPred(LQCondNode node,
			ArrayList<Expression> leftExprs, ArrayList<Expression> rightExprs,
			Relation left, Relation right, GlobalQuery query, ArrayList<GQFieldRef> leftFields, SubQuery localQuery, 
			Operator startNode)
			throws SQLException
	{
		LQExprNode leftExpr, rightExpr;
		Expression le, re;

		if (node.getType() == LQ_AND)
		{
			buildComplexJoinPred((LQCondNode) node.getChild(0), leftExprs,
					rightExprs, left, right, query, leftFields, localQuery, startNode);

			buildComplexJoinPred((LQCondNode) node.getChild(1), leftExprs,
					rightExprs, left, right, query, leftFields, localQuery, startNode);
		}
		else
		{
			Attribute leftAttr, rightAttr;

			leftAttr = new Attribute();
			rightAttr = new Attribute();

			// When child 0 does not refer to a left key, the operands are swapped. With a on the
			// left, b.y = a.x still puts a.x in the left list and b.y in the right.
			if (isLeftExpr(node.getChild(0), leftFields))
			{
				leftExpr = (LQExprNode) node.getChild(0);
				le = leftExpr.buildExpression(left, leftAttr, query, localQuery, startNode);

				rightExpr = (LQExprNode) node.getChild(1);
				re = rightExpr.buildExpression(right, rightAttr, query, localQuery, startNode);
			}
			else
			{
				leftExpr = (LQExprNode) node.getChild(1);
				le = leftExpr.buildExpression(left, leftAttr, query, localQuery, startNode);

				rightExpr = (LQExprNode) node.getChild(0);
				re = rightExpr.buildExpression(right, rightAttr, query, localQuery, startNode);
			}
			
			// Constants take the other side's return type. Unlike the selection path, numbers are
			// not exempt here, and when both sides are constants re takes le's already changed
			// type.
			if(le instanceof ConstantValue || re instanceof ConstantValue)
			{
				if(le instanceof ConstantValue)
					((ConstantValue)le).changeType(re.getReturnType());
				if(re instanceof ConstantValue)
					((ConstantValue)re).changeType(le.getReturnType());
			}
			leftExprs.add(le);
			rightExprs.add(re);
		}
	}

	/**
	 * The side is decided by the first field reference the depth-first search meets. Children are
	 * pushed in order, so the last child is popped first. A subtree with no field returns false,
	 * which sends its operands down the swapped branch.
	 */
	private boolean isLeftExpr(LQNode expr, ArrayList<GQFieldRef> leftFields)
	{
		LQNode child;
		Stack<LQNode> s = new Stack<LQNode>();
		s.push(expr);
		while (s.isEmpty() == false)
		{
			child = s.pop();
			if(child.getContent() instanceof GQFieldRef)
				return leftFields.contains(child.getContent());
			for (int i = 0; i < child.getNumChildren(); i++)
			{
				s.push(child.getChild(i));
			}
		}
		return false;
	}

	/**
	 * Estimates the fraction of rows a comparison keeps, and other node types return 1.0. It uses
	 * the left field's distinct-value count, or its table's tuple count when that is zero.
	 */
	public double getSelectivity()
	{
		GQFieldRef fieldRef;
		double selectivity;
		Object selVal;
		int numDistValues;

		selectivity = 1.0;

		if (type == LQ_COMPARISON)
		{
			LQNode left;

			left = children.get(0);

			if (left.getType() != LQ_FIELD)
			{
				// when the left side is not a field, the selectivity of the
				// = operator is 0.001, and for all other operators, it is 0.3.
				if (content.equals("="))
					return 0.001;
				else
					return 0.3;
			}

			fieldRef = (GQFieldRef) children.get(0).getContent();
			numDistValues = 0;

			if (fieldRef.getField() != null)
			{
				numDistValues = fieldRef.getField()
						.getNumDistinctValues();
				// Without a distinct-value statistic, the table's tuple count stands in as if
				// every value were distinct.
				if (numDistValues == 0 && fieldRef.getField().getParentTable() != null)
					numDistValues = fieldRef.getField().getParentTable()
							.getNumTuples();
			}

			// With no statistic at all, fixed guesses apply: 0.01 for =, 0.3 for the four range
			// operators and 1.0 for anything else.
			if (numDistValues == 0)
			{
				if (content.equals("="))
					return 0.01;
				else if (content.equals("<")
							|| content.equals("<=")
							|| content.equals(">")
							|| content.equals(">=")
							)
					return 0.3;
				else
					return 1.0;
			}

			// With n distinct values, = keeps one value in n, so 50 values give 0.02, and != keeps
			// the rest, 0.98. Any other operator text outside the range set, such as <>, gets
			// 0.33.
			if (content.equals("="))
				selectivity = 1.0 / numDistValues;
			else if (content.equals("!="))
				selectivity = 1.0 - (1.0 / numDistValues);
			else if (content.equals("<") || content.equals("<=")
								|| content.equals(">") || content.equals(">="))
			{
				// Range estimates treat values as running from 0 to n. For n = 50, x < 10 gives
				// 10/50 = 0.2 and x > 10 gives 0.8. Only an Integer right operand is used; any
				// other type leaves 1.0, and an exception gives 0.33.
				try
				{
					selVal = children.get(1).getContent();
					if (selVal != null && selVal instanceof Integer)
					{
						int constantVal;

						constantVal = ((Integer) selVal).intValue();

						if (numDistValues > 0)
						{
							if (content.equals("<")
									|| content.equals("<="))
								selectivity = 1.0 * constantVal
										/ numDistValues;
							else
								selectivity = 1.0 - 1.0 * constantVal
										/ numDistValues;
						}
						else
						{
							// since we have no idea what the
							// maximum value is, let's just
							// assume 100?
							if (content.equals("<")
									|| content.equals("<="))
								selectivity = 1.0 * constantVal / 100.0;
							else
								selectivity = 1.0 - 1.0 * constantVal / 100.0;
						}
						// Results are clamped to the range 0 to 1. For example, x < 80 with n = 50
						// computes 1.6, which becomes 1.
						if (selectivity < 0)
							selectivity = 0;
						if (selectivity > 1)
							selectivity = 1;
					}
				}
				catch (Exception e)
				{
					selectivity = 0.33;
				}
			}
			else
				selectivity = 0.33;
		}

		return selectivity;
	}

	/**
	 * @see unity.query.LQNode#clone()
	 */
	public Object clone()
	{
		// Children are cloned one by one, so the copy gets its own child list. Type, content,
		// reference and parent are shared with this node, and any exception returns null instead
		// of being thrown.
		try
		{
			LQCondNode newNode = (LQCondNode) super.clone();

			if (children != null)
			{
				newNode.children = new ArrayList<LQNode>(children.size());
				for (int i = 0; i < children.size(); i++)
					newNode.children.add((LQNode) children.get(i).clone());
			}
			else
				newNode.children = null;

			newNode.type = this.type;
			newNode.content = this.content;
			newNode.reference = this.reference;
			newNode.parent = this.parent;
			return newNode;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * An equality between two expression nodes counts as a join condition unless either side is
	 * constant, and two field references qualify at once. Other operators, or operands that are
	 * not expression nodes, return false.
	 */
	public boolean isJoinCondition() throws SQLException
	{
		if (type == LQ_COMPARISON && content.equals("=") == true)
		{
			LQNode left = getChild(0);
			LQNode right = getChild(1);

			if (left instanceof LQExprNode
					&& left.getContent() instanceof GQFieldRef
					&& right instanceof LQExprNode
					&& right.getContent() instanceof GQFieldRef)
				return true;

			if (left instanceof LQExprNode && right instanceof LQExprNode)
			{
				LQExprNode leftNode = (LQExprNode) left;
				LQExprNode rightNode = (LQExprNode) right;

				boolean leftFieldRef = left.getContent() instanceof GQFieldRef;
				boolean rightFieldRef = right.getContent() instanceof GQFieldRef;
				boolean leftNodeIsConstant = leftNode.isConstant();
				boolean rightNodeIsConstant = rightNode.isConstant();

				if (leftNodeIsConstant == true || rightNodeIsConstant == true)
					return false;

				if (leftFieldRef == true && rightFieldRef == true)
					return true;

				return true;
			}
		}

		return false;
	}

	public boolean containsOr()
	{
		return contains(LQ_OR);
	}

	public boolean containsNot()
	{
		return contains(LQ_NOT);
	}

	/**
	 * @see unity.query.LQNode#computeCost()
	 */
	public void computeCost()
	{
		// Cost is child 0's row count, and output rows scale it by selectivity. For example, 1000
		// rows at 0.02 give cost 1000.0 and 20 rows, and the long cast truncates any fraction.
		long tuples;

		tuples = getChild(0).getRows();
		this.cost = tuples * 1.0;
		this.rows = (long) (tuples * getSelectivity());
	}
	
	/**
	 * Picks the database that evaluates this condition and returns it as a one-element set. Along
	 * the way it may overwrite the node's database with parent_ref or PELVELIN_DBREF, depending on
	 * the result codes from DatabaseMapping.isSupported.
	 */
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parent_ref, boolean parentSupport)
	{
		int type;
		String content;
		int res;

		type = getType();
		content = String.valueOf(getContent());
		if(type == LQ_OR || type == LQ_AND || type == LQ_NOT || type == LQ_XOR)
		{
			// Logical operators are looked up as "#" + operator text + "#". A result of 2 moves
			// evaluation to PELVELIN_DBREF.
			res = DatabaseMapping.isSupported("#" + content + "#", database, null);
            if(res == 2)
                super.database = GQDatabaseRef.PELVELIN_DBREF;
		}
		else if(type == LQ_COMPARISON)
		{
			// IN is looked up under the marked name #IN#, and NOT LIKE uses the same entry as
			// LIKE.
			if(content.equals("IN"))
				content = "#IN#";
			else if(content.equals("NOT LIKE"))
				content = "LIKE";
			// A node with no database yet inherits parent_ref before the lookup.
			if(super.database == null)
				super.database = parent_ref;
			res = DatabaseMapping.isSupported(content, database, null);
			// Any result other than 0 or 1 moves the node to PELVELIN_DBREF. The operator is then
			// looked up again with a K suffix against that new database.
			if(res != 0 && res != 1)
			{
				super.database = GQDatabaseRef.PELVELIN_DBREF;
				res = DatabaseMapping.isSupported(content + "K", database, null);
				// When that second lookup returns 2, the node reverts only for a field compared
				// with a decimal, number or text literal, and only when that single field is a
				// subset of its table's primary key.
				if(res == 2)
				{
					//if the field is part of the primary key, then, return the database ref, else, return PELVELIN_DBREF
					SourceTable table;
					LQNode left, right;
					int right_type;		

					left = getChild(0);	
					right = getChild(1);
					right_type = right.getType();					
					if(left.getType() == LQ_FIELD && 
						(right_type == LQ_DECIMAL || right_type == LQ_NUMBER ||
						right_type == LQ_TEXT))
					{
						GQFieldRef fieldName;
						Object fieldRef;
						
						fieldRef = left.getContent();
						if(fieldRef instanceof GQFieldRef)
						{
							fieldName = (GQFieldRef)fieldRef;
							ArrayList list = new ArrayList();
							SourceField field = fieldName.getField();
							list.add(field);

							table = field.getParentTable();
							if(table != null && table.isSubsetOfPrimaryKey(list))						
								super.database = parent_ref;
						}
					}					
				}								
			}
			//ensures that EXPR_OP_EXPR statements are pushed down correctly.
			{
                LQNode left = getChild(0);
                LQNode right = getChild(1);

                // Field-to-field and expression-to-expression comparisons each have their own
                // mapping entry, and a result of 2 moves the node to PELVELIN_DBREF. Mixed field
                // and expression comparisons skip this check.
                if(left.getType() == LQ_FIELD && right.getType() == LQ_FIELD)
                {
                	res = DatabaseMapping.isSupported("#ATTR_OP_ATTR#", database, null);
                    if(res == 2)
                        super.database = GQDatabaseRef.PELVELIN_DBREF;
                }
                else
                {
                    if(left.getType() != LQ_FIELD && right.getType() != LQ_FIELD)
                    {
                    	res = DatabaseMapping.isSupported("#EXPR_OP_EXPR#", database, null);
                        if(res == 2)
                            super.database = GQDatabaseRef.PELVELIN_DBREF;
                    }
                }
            }
			//check for non-equi-join
			{
				// When the condition touches more than one table, #NONEQUIJOIN# must return
				// exactly 1; any other result moves evaluation to PELVELIN_DBREF. This applies to
				// equality comparisons too.
				ArrayList tables = new ArrayList();
				Optimizer.findTables(this, tables);
				if(tables.size() > 1)
				{
					res = DatabaseMapping.isSupported("#NONEQUIJOIN#", database, null);
					if(res != 1)
						super.database = GQDatabaseRef.PELVELIN_DBREF;					
				}
			}
		}
		// Only the final database is returned, so later checks override earlier ones. For example,
		// a primary-key revert to parent_ref is undone if the multi-table check then fails.
		HashSet<GQDatabaseRef> ret = new HashSet<GQDatabaseRef>(1);
		ret.add(super.database);
		return ret;
	}
}
