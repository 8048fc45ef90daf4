package unity.parser;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.MappingRule;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.annotation.SourceView;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.GlobalFunction;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQCondNode;
import unity.query.LQCreateIndexNode;
import unity.query.LQCreateViewNode;
import unity.query.LQDeleteNode;
import unity.query.LQDropIndexNode;
import unity.query.LQDropNode;
import unity.query.LQExceptNode;
import unity.query.LQExprNode;
import unity.query.LQInsertNode;
import unity.query.LQIntersectNode;
import unity.query.LQLimitNode;
import unity.query.LQNPNode;
import unity.query.LQNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;
import unity.query.LQUnionNode;
import unity.query.LQUpdateNode;
import unity.query.LQUpsertNode;
import unity.query.Optimizer;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Converts a tree of parse nodes into a LQTree and optionally
 * validates the query.  The LQTree can then be used for optimization.
 *
 * @see unity.query.Optimizer
 */

public class PTreeBuilderValidater {

    private ASTStart parseTreeRoot;
    private GlobalSchema gs;
    private boolean processAsSubquery = false;
    private boolean schemaValidation = true;//if true do schema validation
    private AnnotatedSourceDatabase database;

    /**
     * Instantiate the PTreeBuilderValidater object
     *
     * @param gr GlobalSchema to check against
     * @param schemaValidation if true perform schema validation
     */
    public PTreeBuilderValidater(GlobalSchema gr, boolean schemaValidation) {
        gs = gr;
        this.schemaValidation = schemaValidation;
    }

    /**
     * Instantiate the PTreeBuilderValidater object
     *
     * @param gr GlobalSchema to check against
     * @param schemaValidation if true perform schema validation
     * @param database if not null then use this database
     */
    public PTreeBuilderValidater(GlobalSchema gr, boolean schemaValidation, AnnotatedSourceDatabase database) {
        gs = gr;
        this.schemaValidation = schemaValidation;
        this.database = database;
    }

    /**
     * Sets whether this query should be processed as a subquery.
     * This affects how validation occurs.
     *
     * @param bl whether the query is a subquery
     */
    public void setProcessAsSubquery(boolean bl) {
        processAsSubquery = bl;
    }

    /**
	 * Builds a parse tree from a query string
	 *
	 * @param query the query string to parse
	 * @return the root of the parse tree
	 * @throws SQLException if the parse tree cannot be built
	 */
    public SimpleNode buildPTree(String query) throws SQLException {
        try{
            // The lexer ends a -- or // comment only at a line break: one is added, so a comment
            // at the end of the text is skipped (not read as two minus signs and an expression).
            StringReader reader = new StringReader(query + "\n");
            uql parser = new uql(reader);
            parser.parseString();
            parseTreeRoot = parser.gettree();
            return parseTreeRoot;

        }catch(Exception e){
        	e.printStackTrace();
            // Any parser failure, lexical errors included, is reported as a SQLException with the
            // input query attached.
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError")+e+" Input query: "+query);
        }catch(TokenMgrError e){
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError")+e+" Input query: "+query);
        }
    }

    /**
	 * Validates a non-query statement and returns a GlobalUpdate object.
	 *
	 * @param root root of the parse tree
     * @return a GlobalUpdate object representing the tree
     * @throws SQLException if the update cannot be validated
	 */
    public GlobalUpdate validateUpdate(SimpleNode root) throws SQLException {
        GlobalUpdate gu = new GlobalUpdate();
        SimpleNode node = (SimpleNode)root.jjtGetChild(0);
        // Parameters are collected from the whole statement before it is processed.
        handleParameters(gu,node);
        if(node instanceof ASTInsert){
            processInsert(node, gu);
        }else if(node instanceof ASTUpdate){
            processUpdate(node, gu);
        }else if(node instanceof ASTDelete){
            processDelete(node, gu);
        }else if(node instanceof ASTUpsert){
            processUpsert(node, gu);
        }else if(node instanceof ASTCreate){
            processCreate(node, gu);
        }else if(node instanceof ASTDrop){
            processDrop(node, gu);
        }
        else{
            throw new SQLException("Invalid SQL statement entered.");
        }
        if(gu.getPlan()!=null){
            // The plan's database is set only after the whole tree is built, so that every node
            // added by the statement handlers takes part.
            gu.getPlan().getLogicalQueryTree().getRoot().setDatabase(null,false);
        }
        return gu;
    }

    private void processDelete(SimpleNode node,GlobalUpdate gu) throws SQLException{
        LQDeleteNode deleteNode = new LQDeleteNode();
        SubQuery sq = new SubQuery();
        //Delete only supports one table in it's from clause.
        processTableReferences((SimpleNode)node.jjtGetChild(0), sq,MappingRule.Operation.DELETE);
        // DELETE accepts one table only; the check runs after table resolution, so a view or
        // derived table also counts as one.
        if(sq.getNumTableRef()>1)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorOnlyOneFromTable"));

        GQTableRef tr = sq.getFirstTableRef();
        addAllFieldsForTables(sq.getTableRefs(), sq);
        ValidateFields(node, sq);

        if(node.jjtGetNumChildren()>1){
            SimpleNode where = (SimpleNode)node.jjtGetChild(1);
            LQTreeBuilder builder = new LQTreeBuilder(sq,gs);
            LQCondNode condition = builder.buildConditionNode((SimpleNode)where.jjtGetChild(0),20,null,sq.getFieldRefs());
            deleteNode.setCondition(condition);
            GQDatabaseRef db = condition.setDatabase(null,false);

    	    // If the condition evaluates outside the deleted table's database, or needs the engine
    	    // itself, any subqueries it contains are checked so they can be run separately as
    	    // global queries.
    	    if(db == GQDatabaseRef.PELVELIN_DBREF || db != tr.getParentDB()){
    	    	handleWhereSubquery(condition,deleteNode,gu,tr.getParentDB());
    	    }
        }
        GQTableRef sourceTable = sq.getFirstTableRef();
        deleteNode.setSourceTable(sourceTable);
        sq.setLogicalQueryTree(new LQTree(deleteNode));
        gu.setPlan(sq);
        gu.setDatabase(sourceTable.getParentDB().getDatabase());
        gu.setType(20);
    }

    /*
     * Handle subqueries in the where clause of a delete or update.
     */
    private void handleWhereSubquery(LQNode node, LQNode parent,GlobalUpdate gu,
                                                    GQDatabaseRef localDB) throws SQLException{
        if(node.getType()==LQTreeConstants.LQ_SUBQUERY){
            SubQuery subquery = (SubQuery)node.getContent();
            //check if database is not in the same db, then make it a separate global query
            // (also when it reads another database in a join or a nested subquery)
            ArrayList<GQTableRef> read = new ArrayList<GQTableRef>();
            subquery.addTablesRead(read);
            boolean other = false;
            for (GQTableRef t : read)
                other |= t.getParentDB() != null && t.getParentDB().getDatabase() != localDB.getDatabase();

            if(subquery.getFirstDatabaseRef()==null || other ||
                    subquery.getFirstDatabaseRef().getDatabase()!=localDB.getDatabase()){
                GlobalQuery gq = new GlobalQuery();
                gq.addSubQuery(subquery);
                subquery.setGlobalQuery(gq);
                gq.setLogicalQueryTree(subquery.getLogicalQueryTree());
                gu.setHasGlobalSubQuery(true);
                gu.addSubQuery(gq);
            }
        }else if(node.getType()==LQTreeConstants.LQ_COMPARISON){
            String set = node.getContent().toString();
            // If the text contains ANY, its position is used; otherwise the position of ALL is
            // used. A negative index means neither keyword is present, and the condition is
            // accepted.
            int beginAllIndex = set.contains("ANY")?set.indexOf("ANY"):set.indexOf("ALL");
            if(beginAllIndex>=0){
                throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorDeleteSubquery"));
    	    }
        }
        // Recurses into every child, so subqueries nested anywhere in the condition are found, not
        // just those at the top level.
        for(int i =0;i<node.getNumChildren();i++){
            handleWhereSubquery(node.getChild(i),parent,gu,localDB);
        }
    }


    private void processInsert(SimpleNode node, GlobalUpdate gu) throws SQLException {
        LQInsertNode insertNode = new LQInsertNode();
        SubQuery sq= new SubQuery();
        processTableReferences((SimpleNode)node.jjtGetChild(0), sq,MappingRule.Operation.INSERT);
        int numFields = 0;
        SimpleNode temp = (SimpleNode)node.jjtGetChild(1);//either field list or values node
        if(temp instanceof ASTInsertFields){
            for(int i =0;i<temp.jjtGetNumChildren();i++){
                SimpleNode fieldNode = (SimpleNode)temp.jjtGetChild(i);
                String fieldName = fieldNode.toString();
                if(fieldName.startsWith("Identifier: ")){
                    // The 12-character prefix "Identifier: " is removed to get the column name.
                    insertNode.addField(validateField(fieldName.substring(12,fieldName.length()),sq,null,fieldNode));
                    numFields++;
                }
            }
            temp = (SimpleNode)node.jjtGetChild(2);//values node
        }
        // Without an explicit column list, every column of the target table is used, but only when
        // schema validation is on. Without it the count stays 0 and the value count is not
        // checked.
        if(numFields==0 && schemaValidation){
            addAllFieldsForTables(sq.getTableRefs(),sq);
            insertNode.addFields(sq.getFirstTableRef(),sq.getFieldRefs());
            // Each field is registered under two keys (the qualified table.field key and the bare
            // field key), so the field count is half the number of references; for example, 3
            // columns give 6 references and numFields 3.
            numFields = sq.getNumFieldRef()/2;//divide by two because each field is added under two keys
        }
        insertNode.setSourceTable(sq.getFirstTableRef());
        sq.setLogicalQueryTree(new LQTree(insertNode));
        gu.setPlan(sq);
        gu.setDatabase((AnnotatedSourceDatabase)insertNode.getSourceTable().getTable().getParentDatabase());
        gu.setType(22);

        if(temp instanceof ASTValues){
            addValues(temp,insertNode,new LQTreeBuilder(sq,gs),
                                                numFields,sq,gu);
        }else{
            // An INSERT fed by a query validates that query with a separate builder, so the
            // insert's table references do not leak into it.
            PTreeBuilderValidater tbv = new PTreeBuilderValidater(gs,schemaValidation);
            GlobalQuery gq = tbv.buildLQTree(temp,false);
            insertNode.setNestedQuery(gq);
            gu.addSubQuery(gq);
            gu.checkGlobalQuery();
        }
    }

    /**
     * Adds the value parameters to the LQInsertNode.
     */
    public void addValues(SimpleNode temp,LQInsertNode insertNode,
            LQTreeBuilder builder, int numFields,
            SubQuery subquery, GlobalUpdate gu) throws SQLException{
        SimpleNode temp2 = null;
        int numValues = 0;
        for(int i =0;i<temp.jjtGetNumChildren();i++){
            temp2 = (SimpleNode)temp.jjtGetChild(i);
            // For a multi-row insert the count check here runs against values counted so far at
            // this level, so it only passes while each row is a nested row node. Each row is then
            // checked on its own in the recursive call.
            if(temp2 instanceof ASTRowValues){//multiple row insert
                if(numFields != numValues && schemaValidation)
                    throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"));
                insertNode.addRow();
                addValues(temp2,insertNode,builder,numFields,subquery,gu);
                gu.setType(26);
                gu.setHasGlobalSubQuery(true);
            }else{
                insertNode.addValue(builder.BuildExpressionNode(22,temp2,null,subquery.getFieldRefs()));
                numValues++;
            }
        }
        if(numFields != numValues && schemaValidation)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"));
    }

    private void processUpsert(SimpleNode node, GlobalUpdate gu) throws SQLException {
        LQUpsertNode upsertNode = new LQUpsertNode();
        SubQuery sq= new SubQuery();
        processTableReferences((SimpleNode)node.jjtGetChild(0), sq,MappingRule.Operation.UPDATE);
        int numFields = 0;
        int numValues = 0;
        SimpleNode temp = (SimpleNode)node.jjtGetChild(1);//either field list or values node
        if(temp instanceof ASTInsertFields){
            for(int i =0;i<temp.jjtGetNumChildren();i++){
                SimpleNode fieldNode = (SimpleNode)temp.jjtGetChild(i);
                String fieldName = fieldNode.toString();
                if(fieldName.startsWith("Identifier: ")){
                    upsertNode.addField(validateField(fieldName.substring(12,fieldName.length()),sq,null,fieldNode));
                    numFields++;
                }
            }
            temp = (SimpleNode)node.jjtGetChild(2);//values node
        }
        if(numFields==0){
            addAllFieldsForTables(sq.getTableRefs(),sq);
            upsertNode.addFields(sq.getFirstTableRef(),sq.getFieldRefs());
            // Each field is registered under two keys, as for insert, so the count is halved.
            numFields = sq.getNumFieldRef()/2;
        }
        if(temp instanceof ASTValues){
            LQTreeBuilder builder = new LQTreeBuilder(sq,gs);
            for(int i=0;i<temp.jjtGetNumChildren();i++){
                upsertNode.addValue(builder.BuildExpressionNode(22,(SimpleNode)temp.jjtGetChild(i),null,sq.getFieldRefs()));
                numValues++;
            }
            if(numFields != numValues && schemaValidation)
                throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"));
        }
        upsertNode.setSourceTable(sq.getFirstTableRef());
        sq.setLogicalQueryTree(new LQTree(upsertNode));
        gu.setPlan(sq);
        gu.setDatabase((AnnotatedSourceDatabase)upsertNode.getSourceTable().getTable().getParentDatabase());
        gu.setType(25);
    }

    private void processUpdate(SimpleNode node, GlobalUpdate gu) throws SQLException {
        LQUpdateNode updateNode = new LQUpdateNode();
        SubQuery sq = new SubQuery();
        //Update only supports one table right now.
        processTableReferences((SimpleNode)node.jjtGetChild(0), sq, MappingRule.Operation.UPDATE);
        // UPDATE accepts only one target table; tables from a later FROM clause are added
        // afterwards.
        if(sq.getNumTableRef()>1)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorOnlyOneFromTable"));
        GQTableRef tr = sq.getFirstTableRef();
        LQTreeBuilder builder = new LQTreeBuilder(sq,gs);
        boolean whereExists = false;
        // Children from index 2 on are FROM or WHERE clauses. FROM tables are added before the
        // condition is built so it can refer to them.
        if(node.jjtGetNumChildren()>2){
            for(int i =2;i<node.jjtGetNumChildren();i++){//where or from clauses
                SimpleNode where = (SimpleNode)node.jjtGetChild(i);
                if(where instanceof ASTFrom){
            	    processTableReferences(where, sq,MappingRule.Operation.UPDATE);
               	    if(sq.getNumTableRef()>1){
                        gu.setHasGlobalSubQuery(true);
                        updateNode.setMultiTable(true);
                    }
                }else{
                    addAllFieldsForTables(sq.getTableRefs(), sq);
                    ValidateFields(node, sq);
                    whereExists = true;
                    LQCondNode condition = builder.buildConditionNode((SimpleNode)where.jjtGetChild(0),21,null,sq.getFieldRefs());
                    updateNode.setCondition(condition);
                    GQDatabaseRef db = condition.setDatabase(null,false);
                    if(db == GQDatabaseRef.PELVELIN_DBREF || db != tr.getParentDB()){
                        handleWhereSubquery(condition,updateNode,gu,tr.getParentDB());
                    }
                }
            }
        }
        if(!whereExists){
            addAllFieldsForTables(sq.getTableRefs(), sq);
            ValidateFields(node, sq);
        }

        SimpleNode set = (SimpleNode)node.jjtGetChild(1);
        for(int i =0; i<set.jjtGetNumChildren();i++){
            SimpleNode operator = (SimpleNode)set.jjtGetChild(i);
            // Each SET item must be an equality comparison whose left and right sides become the
            // target and the new value.
            if(!operator.toString().equals("Comparison_Op: =")){
                throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertSetClauseSyntax"));
            }
            updateNode.addSet(builder.BuildExpressionNode(21,
                    (SimpleNode)operator.jjtGetChild(0),null,sq.getFieldRefs()),
                    builder.BuildExpressionNode(21,(SimpleNode)operator.jjtGetChild(1),null,sq.getFieldRefs()));
        }
        updateNode.setTable(tr);
        sq.setLogicalQueryTree(new LQTree(updateNode));
        gu.setPlan(sq);
        gu.setDatabase(tr.getParentDB().getDatabase());
        gu.setType(21);
        // A multi-table update (UPDATE ... FROM, one database or several) is run in stages: a
        // query is generated from the update node and parsed as a global subquery.
        if(gu.hasGlobalSubQuery() && updateNode.isMultiTable() && schemaValidation){
            updateNode.buildSQ(gu);
            UnityDriver.debug("Staged execution for UPDATE.  Query: "+updateNode.getSubqueryString());
            GlobalParser parser = new GlobalParser(false,schemaValidation);
            GlobalQuery q =parser.parse(updateNode.getSubqueryString(),gs);
            gu.addSubQuery(q);
        }
    }

    private void processCreate(SimpleNode node, GlobalUpdate gu) throws SQLException{
        if(node.jjtGetChild(0) instanceof ASTIndex)
            processCreateIndex(node, gu);
        else if(node.jjtGetChild(0) instanceof ASTView)
            processCreateView(node,gu);
    }

    private void processCreateIndex(SimpleNode node, GlobalUpdate gu) throws SQLException{
        LQCreateIndexNode createNode = new LQCreateIndexNode();
        SubQuery sq = new SubQuery();
        SimpleNode temp = (SimpleNode)node.jjtGetChild(0);
        if(temp instanceof ASTIndex && ((ASTIndex)temp).getType().equals("UNIQUE"))
            createNode.setUnique(true);
        String indexName = ((SimpleNode)temp.jjtGetChild(0)).toString();
        createNode.setIndexName(indexName.substring(12));
        createNode.setTableName(setTargetTable((SimpleNode)temp.jjtGetChild(1),gu));
        SimpleNode temp2 = (SimpleNode)temp.jjtGetChild(2);
        for(int i = 0 ;i<temp2.jjtGetNumChildren();i++){
            LQExprNode field = new LQExprNode();
            field.setContent(temp2.jjtGetChild(i).toString().substring(12));
            field.setType(LQTreeConstants.LQ_TEXT);
            String ascending = "ASC";
            // An ASC or DESC token after a column sets its direction and is consumed. Columns
            // without one default to ASC.
            if(i<temp2.jjtGetNumChildren()-1){
                SimpleNode ascOrDsc = (SimpleNode)temp2.jjtGetChild(i+1);
                if(ascOrDsc instanceof ASTDscToken || ascOrDsc instanceof ASTAscToken){
                    ascending = temp2.jjtGetChild(i+1).jjtGetChild(0).toString().substring(12);
                    i++;
                }
            }
            createNode.addField(field,ascending);
        }
        // A fourth child, when present, gives the index type.
        if(temp.jjtGetNumChildren()>3){
            createNode.setIndexType(temp.jjtGetChild(3).toString().substring(12));
        }
        sq.setLogicalQueryTree(new LQTree(createNode));
        gu.setPlan(sq);
        gu.setType(51);
    }

    private void processCreateView(SimpleNode node, GlobalUpdate gu) throws SQLException{
        LQCreateViewNode createNode = new LQCreateViewNode();
        SubQuery sq = new SubQuery();
        SimpleNode temp = (SimpleNode)node.jjtGetChild(0);
        String viewName = ((SimpleNode)temp.jjtGetChild(0)).toString();
        viewName = viewName.substring(12);
        createNode.setViewName(viewName);
        // A view name already present in the unity database is rejected.
        if(gs.tableExists("unity",viewName))
            throw new SQLException(UnityDriver.i18n.getString("Evaluator.ViewExists")+viewName);

        SimpleNode fieldList = null;
        SimpleNode selectNode = (SimpleNode)temp.jjtGetChild(1);
        if(selectNode instanceof ASTInsertFields){
            fieldList = selectNode;
            selectNode = (SimpleNode)temp.jjtGetChild(2);
        }

        PTreeBuilderValidater ptbv = new PTreeBuilderValidater(gs,schemaValidation);
        ptbv.setProcessAsSubquery(true);
        GlobalQuery gq = ptbv.buildLQTree(selectNode, false);

        Optimizer opt = new Optimizer(gq,false,null);
        gq = opt.optimize();

        createNode.setNestedQuery(gq);
        gu.addSubQuery(gq);
        gu.setHasGlobalSubQuery(true);
        //assign new names and fields to the attributes of the table
        //using the fields in the subquery
        ArrayList outputFields = gq.getSubQueries().get(0).getOutputFieldReferences();

        if(fieldList!=null){//assign the new names to the fields
            // An explicit column list must match the query's output columns one to one. Each
            // column is copied and renamed, so the subquery's own references stay unchanged.
            if(outputFields.size()!= fieldList.jjtGetNumChildren())
                throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorCreateViewFieldList")+outputFields.size()+
                        UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorCreateViewFieldList2")+fieldList.jjtGetNumChildren());
            for(int i =0;i<fieldList.jjtGetNumChildren();i++){
                String newFieldName = ((SimpleNode)fieldList.jjtGetChild(i)).toString();
                newFieldName = newFieldName.substring(12);
                GQFieldRef fr = (GQFieldRef)outputFields.get(i);
                fr = new GQFieldRef(fr);
                fr.setReferenceName(newFieldName);
                createNode.addField(fr);

                AnnotatedSourceField field = fr.getField();
                if(field!=null){
                    AnnotatedSourceField clonedField = new AnnotatedSourceField(field);
                    clonedField.setColumnName(newFieldName);
                    fr.setField(clonedField);
                }
            }
        }else{
            Relation rel = gq.getLogicalQueryTree().getRoot().getOutputRelation();
            for(int i = 0;i<outputFields.size();i++){
                GQFieldRef fr = (GQFieldRef)outputFields.get(i);
                // Output columns without a schema field get one built from the output relation's
                // attribute at the same position.
                if(fr.getField()==null){
                    AnnotatedSourceField field = new AnnotatedSourceField();
                    if(rel!=null){
                        Attribute att = rel.getAttribute(i);
                        field.setColumnName(att.getName());
                        field.setDataType(att.getType());
                        field.setNumberPrecisionRadix(att.getPrecision());
                        field.setCharacterOctetLength(att.getLength());
                    }
                    fr.setField(field);

                }
            }
            createNode.setFields(outputFields);
        }

        sq.setLogicalQueryTree(new LQTree(createNode));
        gu.setPlan(sq);
        gu.setType(50);
    }


    private void processDrop(SimpleNode node, GlobalUpdate gu) throws SQLException {
        if(node.jjtGetChild(0) instanceof ASTIndex)
            processDropIndex(node,gu);
        else
            processDropTable(node,gu);
    }

    private void processDropTable(SimpleNode node, GlobalUpdate gu) throws SQLException{
        LQDropNode dropNode = new LQDropNode();
        SubQuery sq = new SubQuery();
        dropNode.setName(setTargetTable((SimpleNode)((SimpleNode)node.jjtGetChild(0)).jjtGetChild(0),gu));
        sq.setLogicalQueryTree(new LQTree(dropNode));
        gu.setPlan(sq);
        gu.setType(60);
    }

    private void processDropIndex(SimpleNode node, GlobalUpdate gu) throws SQLException{
        LQDropIndexNode dropNode = new LQDropIndexNode();
        SubQuery sq = new SubQuery();
        SimpleNode temp = (SimpleNode)node.jjtGetChild(0);
        dropNode.setIndexName(((SimpleNode)temp.jjtGetChild(0)).toString().substring(12));
        dropNode.setTableName(setTargetTable((SimpleNode)temp.jjtGetChild(1),gu));
        sq.setLogicalQueryTree(new LQTree(dropNode));
        gu.setPlan(sq);
        gu.setType(61);
    }

    /**
     * Resolves the table named by an identifier node of CREATE INDEX or DROP, makes its database
     * the one the statement is sent to, and returns the table name as that database writes it.
     */
    private String setTargetTable(SimpleNode idNode, GlobalUpdate gu) throws SQLException{
        AnnotatedSourceTable table = parseTableIdentifier(idNode);
        gu.setDatabase((AnnotatedSourceDatabase)table.getParentDatabase());
        return table.getSQLTableNameWithSchema();
    }

    /**
     * Searches an expression tree for ASTParam nodes representing
     * query parameters.  If one if found it is added to the GlobalCommand.
     */
    private void handleParameters(GlobalCommand gq, SimpleNode temp){

        for(int i = 0;i<temp.jjtGetNumChildren();i++){
            SimpleNode child = (SimpleNode)temp.jjtGetChild(i);
            if(child instanceof ASTParam){
                gq.addParameter(child);
            }
            handleParameters(gq,child);
        }
    }

    /**
     * Convert tree to LQNodes, validate against global schema.
     *
	 * @param root root of the parse tree
	 * @param optionalComputingOutputValues if true compute the output fields of the select
     * @return the GlobalQuery representing this parse tree
     * @throws SQLException if the parse tree cannot be converted or validated
     */
    public GlobalQuery buildLQTree(SimpleNode root, boolean optionalComputingOutputValues) throws SQLException {
        return buildLQTree(root, optionalComputingOutputValues, null);
    }

    /**
     * Convert tree to LQNodes, validate against global schema; the query's selects may reference
     * the fields of an enclosing query (a subquery with a set operation, LIMIT or TOP).
     *
	 * @param root root of the parse tree
	 * @param optionalComputingOutputValues if true compute the output fields of the select
	 * @param parent the enclosing query, or null
     * @return the GlobalQuery representing this parse tree
     * @throws SQLException if the parse tree cannot be converted or validated
     */
    public GlobalQuery buildLQTree(SimpleNode root, boolean optionalComputingOutputValues, SubQuery parent) throws SQLException {
        GlobalQuery gq = new GlobalQuery();
        SubQuery currentSQ;
        LQNode currLQNode = null;
        LQTree currTree = null;
        SimpleNode currentPT;
        SubQuery firstSQ = null;
        handleParameters(gq,root);
        for(int i = 0; i < root.jjtGetNumChildren(); i++){
            currentPT = (SimpleNode)root.jjtGetChild(i);
            if(currentPT instanceof ASTNP){//non-imported db
                currTree = new LQTree(processNPNode(currentPT));
                currentSQ = new SubQuery();
                currentSQ.setLogicalQueryTree(currTree);
                gq.addSubQuery(currentSQ);
				currLQNode = currTree.getRoot();
            }else if(currentPT instanceof ASTLimit){
            	LQNode limitNode = buildLimitNode(currentPT);
            	// The limit wraps whatever was built before it, so it must follow the query it
            	// limits.
            	limitNode.addChild(currLQNode);
    			currLQNode = limitNode;
				if(currTree!=null)
					currTree.setRoot(limitNode);
            }else if(currentPT instanceof ASTOrder && (currLQNode instanceof LQUnionNode
                    || currLQNode instanceof LQIntersectNode || currLQNode instanceof LQExceptNode)){
                // ORDER BY after a set operation sorts its result; LQTreeBuilder leaves it out of
                // the first operand. Its names are those of the first operand.
                LQNode orderNode = new LQTreeBuilder(firstSQ, gs).buildOrderBy(currentPT, currLQNode);
                if(currTree != null && currTree.getRoot() == currLQNode)
                    currTree.setRoot(orderNode);
                currLQNode = orderNode;
            }else if(currentPT instanceof ASTSelect || currentPT instanceof ASTUnion
                    || currentPT instanceof ASTIntersect || currentPT instanceof ASTExcept){
                currentSQ = new SubQuery();
                currentSQ.setGlobalQuery(gq);
                currentSQ.setParent(parent);
                LQTreeBuilder b = new LQTreeBuilder();
    		    b.setSchemaValidation(schemaValidation);
                SimpleNode queryRoot;
                if(currentPT instanceof ASTSelect){
                    // A select is parsed from its parent, so that FROM and other sibling clauses
                    // are included.
                    queryRoot = (SimpleNode)((SimpleNode)root.jjtGetChild(i)).parent;
                }else{
                    queryRoot = (SimpleNode)root.jjtGetChild(i);
                }
                SimpleNode treeRoot = ParseQuery(queryRoot,currentSQ,processAsSubquery);

                if(treeRoot instanceof ASTNP){
                    currTree = new LQTree(processNPNode(treeRoot));
                }else{
                    currTree = b.BuildLQTree(currentSQ,queryRoot,gs,optionalComputingOutputValues);
                }
                currentSQ.setLogicalQueryTree(currTree);
				gq.addSubQuery(currentSQ);
				if(firstSQ == null)
					firstSQ = currentSQ;
				if(currentPT instanceof ASTSelect || currentPT instanceof ASTNP){
					currLQNode = currTree.getRoot();
				}else if(currentPT instanceof ASTUnion
                        || currentPT instanceof ASTIntersect || currentPT instanceof ASTExcept){
					LQNode setNode = null;
					String currOperator = "";
					if(currentPT instanceof ASTUnion){
						boolean all = ((ASTUnion)currentPT).getType().equals("ALL");
						setNode = new LQUnionNode(all);
						currOperator = "UNION";
					}else if(currentPT instanceof ASTIntersect){
						setNode = new LQIntersectNode();
						currOperator = "INTERSECT";
					}else if(currentPT instanceof ASTExcept){
                        setNode = new LQExceptNode();
                        currOperator = "EXCEPT";
                    }
					// INTERSECT binds tighter than UNION and EXCEPT: it takes their right operand
					LQNode outer = null;
					if(currentPT instanceof ASTIntersect && (currLQNode instanceof LQUnionNode || currLQNode instanceof LQExceptNode)){
						outer = currLQNode;
						currLQNode = outer.getChild(1);
					}
					setNode.addChild(currLQNode);
					for(int j=0;j<queryRoot.jjtGetNumChildren();j++){//a TOP of this operand limits the operand
						if(queryRoot.jjtGetChild(j) instanceof ASTLimit){
							LQNode limitNode = buildLimitNode((SimpleNode)queryRoot.jjtGetChild(j));
							limitNode.addChild(currTree.getRoot());
							currTree.setRoot(limitNode);
						}
					}
					setNode.addChild(currTree.getRoot());

					//if no mdbs exist try to merge subqueries
					setNode.setDatabase(null, false);
					GQDatabaseRef dbr = setNode.getDatabase();
					// The set operation is kept as a separate node when its inputs span several
					// sources, or when the common source does not report full support for the
					// operator. Only when both inputs share a database that supports it are the
					// two subqueries merged, so the operator can be sent to that database as one
					// statement.
					// a UNION or EXCEPT before an INTERSECT stays apart: the INTERSECT takes its right operand
					if(dbr==GQDatabaseRef.PELVELIN_DBREF || DatabaseMapping.isSupported(currOperator,dbr,null)!=1
							|| (!(currentPT instanceof ASTIntersect) && i + 1 < root.jjtGetNumChildren() && root.jjtGetChild(i + 1) instanceof ASTIntersect)){
						currLQNode = setNode;
					}else{//merge subqueries into one
						ArrayList al =gq.getSubQueries();
						// The right-hand subquery was added just above. It is dropped from the
						// list and folded into the one before it, so the list keeps one subquery
						// per merged statement.
						al.remove(al.size()-1);//remove last subquery
						SubQuery sq = (SubQuery)al.get(al.size()-1);
						sq.merge(currentSQ);
						// The merged subquery now covers the whole set expression, so its parse
						// root moves to the set node rather than the left-hand select.
						sq.setParseNodeRoot(currentPT);//change the parse node root to this one
						currTree = sq.getLogicalQueryTree();
						currTree.setRoot(setNode);
						currLQNode = setNode;
					}
					if(outer != null){
						outer.setChild(1, currLQNode);
						outer.setDatabase(null, false);
						currLQNode = outer;
					}
				}
            }
        }
        gq.setLogicalQueryTree(new LQTree(currLQNode));
        return gq;
    }

    /**
     * Builds the limit node of a LIMIT or TOP parse node, without its child.
     */
    private LQNode buildLimitNode(SimpleNode currentPT) throws SQLException{
        LQExprNode offset = null;
        LQExprNode count = null;
        SimpleNode eseOffset = null;
        SimpleNode eseCount = null;
        // For type 0 the count comes first and the offset, if any, second. Otherwise the
        // offset is child 0 and the count child 1.
        if(((ASTLimit)currentPT).getType() == 0){
            eseCount = (SimpleNode)currentPT.jjtGetChild(0);
            if(currentPT.jjtGetNumChildren()>1)
                eseOffset = (SimpleNode)currentPT.jjtGetChild(1);
        }else{
            eseCount = (SimpleNode)currentPT.jjtGetChild(1);
            eseOffset = (SimpleNode)currentPT.jjtGetChild(0);
        }
        //set the count
        if(eseCount instanceof ASTParam){
            GQFieldRef fr = (GQFieldRef)((ASTParam)eseCount).getReference();
            count = LQExprNode.buildParamExprNode(-1,Types.INTEGER,fr);
        }else{
            String literal = eseCount.toString();
            // A literal is read as the text after the first colon, trimmed.
            literal = literal.substring(literal.indexOf(":")+1).trim();
            count = LQExprNode.buildIntExprNode(limitValue(literal));

        }

        if(currentPT.jjtGetNumChildren()>1){
            if(eseOffset instanceof ASTParam){
                GQFieldRef fr = (GQFieldRef)((ASTParam)eseOffset).getReference();
                offset = LQExprNode.buildParamExprNode(-1,Types.INTEGER,fr);
            }else{
                String literal = eseOffset.toString();
                literal = literal.substring(literal.indexOf(":")+1).trim();
                offset = LQExprNode.buildIntExprNode(limitValue(literal));
            }
        }

        return new LQLimitNode(offset,count);
    }

    /**
     * The value of a LIMIT, OFFSET or TOP literal; one beyond an int is a parse error, as in the sources.
     */
    private static int limitValue(String literal) throws SQLException{
        try{
            return Integer.parseInt(literal);
        }catch(NumberFormatException e){
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError")+literal);
        }
    }

    private LQNPNode processNPNode(SimpleNode currentPT) throws SQLException{
        if(currentPT.jjtGetNumChildren()!=3)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPSyntax"));
        String dbName = currentPT.jjtGetChild(0).toString();
        // Each argument's text is cut between fixed offsets. The row limit must parse as an
        // integer, or NumberFormatException is thrown.
        dbName = dbName.substring(9,dbName.length()-1);
        String tableName = currentPT.jjtGetChild(1).toString();
        tableName = tableName.substring(9,tableName.length()-1);
        String numRows = currentPT.jjtGetChild(2).toString();
        int limit = Integer.parseInt(numRows.substring(9,numRows.length()));

        // The database is looked up by its lower-case name; an unknown name is rejected.
        AnnotatedSourceDatabase mDB = gs.getDB(dbName.toLowerCase());
        if(mDB==null)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNonExistingDB")+dbName);
        GQDatabaseRef dbRef = new GQDatabaseRef(mDB,dbName);
        return new LQNPNode(dbName,tableName,limit,dbRef);
    }


    /**
     * Parse the SQL tree and fill a SubQuery.
     *
	 * @param root root of the parse tree
	 * @param sq SubQuery to place this parse tree in
	 * @param optionalComputingOutputValues if true compute the output fields of the select
     * @return the select node, or the NP node if the query has one
     * @throws SQLException if the parse tree cannot be converted or validated
     */
    public SimpleNode ParseQuery(SimpleNode root, SubQuery sq, boolean optionalComputingOutputValues) throws SQLException{
        SimpleNode selectNode = null;
		boolean fromExists = false;
        int i = 0;
        for(i = 0;i<root.jjtGetNumChildren();i++){
            if(root.jjtGetChild(i) instanceof ASTSelect){
                selectNode = (SimpleNode)root.jjtGetChild(i);
				// A LIMIT parsed inside the select is moved up to the select's parent: the root,
				// where it is applied after the whole query, or a set operation's operand node.
				for(int j =0;j<selectNode.jjtGetNumChildren();j++){//check for misplaced limit
					Node child = selectNode.jjtGetChild(j);
					if(child instanceof ASTLimit){
						Node node = selectNode.jjtGetParent();
						child.jjtSetParent(node);
						selectNode.jjtRemoveChild(j);
						node.jjtAddChild(child,node.jjtGetNumChildren());
					}
				}
            }else if(root.jjtGetChild(i) instanceof ASTNP) {
                return ((SimpleNode)root.jjtGetChild(i));
            }
            if(root.jjtGetChild(i) instanceof ASTFrom){
                fromExists = true;
                break;
            }
        }
		// Only the first FROM clause is processed, and the scan stops there.
		if(fromExists)//process tables in from clause
            processTableReferences((SimpleNode) root.jjtGetChild(i), sq,MappingRule.Operation.SELECT);
        ValidateFields(root,sq);//validate fields
        if(optionalComputingOutputValues)
            computeOutputFields(selectNode,sq);//compute the fields that are selected into the select statement
        // For SELECT *, every column of every table is added. Failure is ignored when schema
        // validation is off.
        if(selectNode!=null && ((ASTSelect)selectNode).getAll()){//select * from
            try{
                if(gs!=null)
                    addAllFieldsForTables(sq.getTableRefs(),sq);
            }catch(SQLException ex){
                if(schemaValidation) throw ex;
            }
        }
        return selectNode;
    }

    /**
     * Moves the node under a following As node and returns its alias.
     *
     * @param node node that may be renamed
     * @return the alias twice, or null if the node is not renamed
     */
    private String[] processAsRenaming(SimpleNode node){
        SimpleNode parent = (SimpleNode)node.parent;
        if(parent==null) return null;
        int childNum = parent.findChild(node);
        if(childNum<parent.jjtGetNumChildren()-1 && //rename in As node
                ((SimpleNode)parent.jjtGetChild(childNum+1)).toString().equals("As")){
            SimpleNode as = (SimpleNode)parent.jjtGetChild(childNum+1);
            Node child = parent.jjtGetChild(childNum);
            child.jjtSetParent(as);
            parent.jjtRemoveChild(childNum);
            // The renamed node becomes child 0 of the As node, and the alias is child 1. A
            // back-quoted alias is converted to double quotes.
            as.InsertChild(0,child);
            String rename = as.jjtGetChild(1).toString();
            rename = rename.substring(12,rename.length());
            if(rename.charAt(0)=='`'){
                rename = '"'+rename.substring(1,rename.length()-1)+'"';
            }
            return new String[] {rename,rename};
        }else return null;
    }

    private void processTableRef(SimpleNode node, SubQuery sq) throws SQLException{
        AnnotatedSourceTable tableName = parseTableIdentifier(node);
        AnnotatedSourceDatabase db = (AnnotatedSourceDatabase)tableName.getParentDatabase();
        // A view in the database named unity is expanded by parsing its stored query and adding it
        // as a derived table, named by the alias or else by the view's table name.
        if(db.getDatabaseName().equals("unity") && tableName instanceof SourceView){
            //using the database unity means that it is a view referenced
            String query = ((SourceView)tableName).getQuery();
            SimpleNode root = new PTreeBuilderValidater(gs,schemaValidation).buildPTree(query);
            String[] rename = processAsRenaming(node);
            if(rename==null){
                 rename = new String[2];
                 rename[0] = tableName.getSQLTableName();
                 rename[1] = null;
            }
            node.setReference(processSubqueryRef(root,sq,rename[0], tableName));
        }else{
            String dbName = tableName.getParentDatabase().getDatabaseName();
            String hashKey = StringFunc.idHashKey(new String[]{dbName});
            String rename[] = processAsRenaming(node);
            if(rename==null){
                String renameString = tableName.getFullSQLTableName();
                rename = new String[2];
                rename[0] = renameString;
                rename[1] = null;
            }
            // Database references are shared per database name, so several tables from one source
            // point to one GQDatabaseRef.
            GQDatabaseRef dbRef = sq.getDBRef(hashKey);
            if(dbRef==null){
                dbRef = new GQDatabaseRef(db,dbName);
                sq.addDatabaseRef(hashKey,dbRef);
            }
            GQTableRef tr = new GQTableRef(tableName,rename[0],rename[1],dbRef);
            addTableReference(tableName,rename[1],tr,sq,hashKey);
            node.setReference(tr);
        }
    }

    private void addTableReference(AnnotatedSourceTable table, String aliasName, GQTableRef tr, SubQuery sq, String dbName){
        String tableHashKey = null;
        // An aliased table is keyed by its alias alone. Otherwise the key is the database name
        // followed by the table's name components, with up to four name components after the
        // database.
        if(aliasName!=null){
            tableHashKey = StringFunc.idHashKey(new String[]{aliasName});
        }else{
            String tableName = table.getTableName();
            if(table.isCaseSensitive() && tableName.indexOf('"')<0)
                StringFunc.delimitName(tableName);
            String[] keys = new String[5];
            keys[0] = dbName;
            int numParts = table.getTableNameComponents(keys,1);
            tableHashKey = StringFunc.idHashKey(keys,0,numParts);
        }
        sq.addTableRef(tableHashKey,tr);
    }

    private void processNPFunc(SimpleNode node, SubQuery sq) throws SQLException {
        String table = node.toString();
        if(!(table.contains("np") || table.contains("NP")))
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorOnlyNPInFrom") + table);
        AnnotatedSourceTable tableName = null;
        String[] rename = processAsRenaming(node);
        if(rename==null){
             rename = new String[2];
             // Unaliased function tables are named T followed by the next table number, for
             // example T3 when two tables already exist.
             rename[0] = "T"+(sq.getNumTableRef()+1);
             rename[1] = null;
        }

        LQTreeBuilder ltb = new LQTreeBuilder(sq,gs);
        LQExprNode exprNode = ltb.BuildExpressionNode(24,node,null,null);

        LQExprNode dbNameNode = (LQExprNode)exprNode.getChild(0);//first child is db name
        if(dbNameNode==null)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPDBFirstParam"));
        String dbName = StringFunc.removeQuotes(dbNameNode.generateSQL());
        String dbKeyName = StringFunc.idHashKey(new String[]{dbName});
        AnnotatedSourceDatabase db = gs.getDB(dbKeyName);
        if(db==null)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPDBNotDefined")+dbKeyName);

        LQExprNode tableNode = (LQExprNode)exprNode.getChild(1);
        if(tableNode!=null){
             String tableNameString = tableNode.getContent().toString();
             tableNameString = StringFunc.removeQuotes(tableNameString);
             // Inside the second argument, ~ stands for a single quote and is converted back here.
             tableNameString = tableNameString.replaceAll("~","'");
             tableName = new AnnotatedSourceTable(null,null,tableNameString,null,
                                    new HashMap<String,SourceField>(),null);
        }else throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPSQLSecondParam"));

        LQExprNode attrListNode = (LQExprNode)exprNode.getChild(2);
        if(attrListNode!=null){
            String attrListString = attrListNode.getContent().toString();
            attrListString = StringFunc.removeQuotes(attrListString);
            // The third argument is a comma-separated column list. Every column becomes a VARCHAR
            // of length 50, with ordinal positions numbered from 1.
            StringTokenizer attrList = new StringTokenizer(attrListString,",");
            int count = 0;
            while(attrList.hasMoreTokens()){
                String attr = attrList.nextToken();
                AnnotatedSourceField field = new AnnotatedSourceField(null,null,rename[0],
                        attr,12,"VARCHAR",50,0,0,0,
                        null,null,0,++count,null);
                tableName.addField(field);
            }
        }else throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPAttrListThirdParam"));

        GQDatabaseRef dbRef = sq.getDBRef(dbKeyName);
        if(dbRef==null){
            dbRef = new GQDatabaseRef(db,dbKeyName);
            sq.addDatabaseRef(dbKeyName,dbRef);
        }
        GQTableRef tr = new GQTableRef(tableName,rename[0],rename[1],dbRef);
        String tableKey = StringFunc.idHashKey(new String[]{rename[0]});
        sq.addTableRef(tableKey,tr);
        node.setReference(tr);
    }

    private GQTableRef processSubqueryRef(SimpleNode node, SubQuery sq, String aliasName, AnnotatedSourceTable table) throws SQLException{
        // The flag stays set on this builder afterwards, so later star expansion in this instance
        // also rejects repeated columns.
        processAsSubquery = true;
        GlobalQuery subQuery = buildLQTree(node, false);
        SubQuery csq = subQuery.getSubQueries().get(0);
        SubQuery newSQ = new SubQuery();
        newSQ.setOutputFieldReferences(csq.getOutputFieldReferences());
        newSQ.setLogicalQueryTree(subQuery.getLogicalQueryTree());
        newSQ.setParent(sq);
        newSQ.setParseNodeRoot(node);
        newSQ.setOuterJoins(csq.getOuterJoins());

        //add the databases for the new subquery
        for(Iterator it = subQuery.getSubQueries().iterator();it.hasNext();){
            SubQuery temp = (SubQuery)it.next();
            newSQ.addDatabaseRefs(temp.getDBRefs());
        }

        String[] rename = processAsRenaming(node);
        if(rename==null){
            // With no As clause and no given alias, the derived table is named T followed by the
            // next table number. A given alias is used as both name and alias.
            if(aliasName==null){
                 rename = new String[2];
                 rename[0] = "T"+(sq.getNumTableRef()+1);
                 rename[1] = null;
            }else{
                rename = new String[2];
                rename[0] = aliasName;
                rename[1] = aliasName;
            }
        }
        GQTableRef subqueryTable =
                GQTableRef.createTemporaryTableRef(rename[0],rename[1]);
        subqueryTable.setDatabase(csq.getFirstDatabaseRef());
        AnnotatedSourceTable mdbt = subqueryTable.getTable();
        if(mdbt!=null){
            GQDatabaseRef mdbd = subqueryTable.getParentDB();
            if(mdbd!=null)
                mdbt.setParentDatabase(mdbd.getDatabase());
        }
        subqueryTable.setReference(newSQ);
        ArrayList aListOfRefs = newSQ.getOutputFieldReferences();
        HashSet processedFields = new HashSet();
        Iterator fieldIt = null;
        //add the temp table fields to the parent query
        if(table!=null)
            fieldIt = table.fieldIterator();

        for(int i =0;i<aListOfRefs.size();i++){
            GQFieldRef reference = (GQFieldRef)aListOfRefs.get(i);
            String columnName = reference.getName();
            String originalName = columnName;
            if(columnName.startsWith("`"))
                columnName = columnName.replaceAll("`","\"");
            String referenceName = columnName;
            // When a view's table definition is given, its columns rename the subquery outputs in
            // order. Outputs beyond the view's columns keep their own names.
            if(table!=null && fieldIt!=null && fieldIt.hasNext()){
                referenceName = ((SourceField)fieldIt.next()).getColumnName();
            }
            reference.setReferenceName(columnName);
            AnnotatedSourceField field = reference.getField();
            AnnotatedSourceField clonedField = null;
            if(field!=null)
                clonedField = new AnnotatedSourceField(field);
            else clonedField = new AnnotatedSourceField();
            clonedField.setOrdinalPosition(i+1);
            // The column keeps the name the subquery's SQL gives it (a plain column its own name,
            // as its reference name may be the lower-case lookup key); a view's new name is the
            // name it is found under.
            if(field!=null && StringFunc.equalIds(field.getColumnName(),originalName))
                originalName = field.getColumnName();
            clonedField.setColumnName(originalName);

            clonedField.setParentTable(mdbt);
            mdbt.addFieldWithIndex(clonedField);
            GQFieldRef newRef = new GQFieldRef(clonedField,referenceName,subqueryTable);
            aListOfRefs.set(i,newRef);
            newRef.setReference(reference);

            if(!referenceName.equals(columnName))//a renamed view column is found by * under its table's field too
                sq.addFieldRef(StringFunc.idHashKey(new String[]{rename[0],originalName}),newRef);
            columnName = referenceName;
            String identifier = StringFunc.idHashKey(new String[]{columnName});
            // A column name that repeats in the subquery output is registered only once. The
            // existing reference is marked with Integer 2 so that validateSubqueryReference
            // rejects any later lookup of that ambiguous name instead of silently picking one of
            // the columns.
            if(!processedFields.add(identifier)){//duplicate fields already exist
                sq.getFieldRef(identifier).setReference(new Integer(2));//mark for errors
            }else{
                sq.addFieldRef(identifier,newRef);
                UnityDriver.debug("\tAdded field reference: "+columnName+" to parent query.");
                //also make it referenced by subquery reference
                boolean delimited = true;
                String unquotedColumnName = columnName;
                if(StringFunc.isDelimited(columnName,'"')){
                    unquotedColumnName = StringFunc.undelimitName(columnName,'"').toLowerCase();
                    delimited = StringFunc.delimitedIdentifier(unquotedColumnName);
                    if(!delimited){
                        unquotedColumnName = StringFunc.undelimitName(columnName,'"').toLowerCase();
                        sq.addFieldRef(StringFunc.idHashKey(new String[]{unquotedColumnName}),newRef);
                        UnityDriver.debug("\tAdded field reference: "+unquotedColumnName+" to parent query.");
                    }
                }
                // The column is also registered qualified with the derived table's name, for
                // example T1.col.
                columnName = rename[0]+'.'+columnName;
                sq.addFieldRef(StringFunc.idHashKey(new String[]{columnName}),newRef);
                UnityDriver.debug("\tAdded field reference: "+columnName+" to parent query.");
                if(!delimited){
                    unquotedColumnName = rename[0]+'.'+unquotedColumnName;
                    sq.addFieldRef(StringFunc.idHashKey(new String[]{unquotedColumnName}),newRef);
                    UnityDriver.debug("\tAdded field reference: "+unquotedColumnName+" to parent query.");
                }
            }
        }

        sq.addTableRef(StringFunc.idHashKey(new String[]{rename[0]}),subqueryTable);
        sq.addDatabaseRefs(newSQ.getDBRefs());
        sq.addDatabaseRefs(csq.getDBRefs());

        node.setReference(subqueryTable);
        return subqueryTable;
    }

    private void processTableReferences(SimpleNode node, SubQuery sq, MappingRule.Operation op) throws SQLException{
        for(int i =0;i<node.jjtGetNumChildren();i++){
            SimpleNode child = (SimpleNode)node.jjtGetChild(i);
            if(child instanceof ASTMyID){
                processTableRef(child,sq);
            }else if(child instanceof ASTFunction){
                processNPFunc(child,sq);
            }else if(child instanceof ASTSubquery){
                processSubqueryRef(child,sq,null, null);
            }
			else if(child instanceof ASTJoinExpr){
				//determine join
				if(child.toString().toUpperCase().indexOf("OUTER")>=0){
				    // Once any outer join is seen the subquery stays at 2. An inner join only sets
				    // 1 when no join was recorded yet.
				    sq.setOuterJoins(2);
				}else if(sq.getOuterJoins()==0){
				    sq.setOuterJoins(1);
				}
				processTableReferences(child,sq,op);
			}
        }
        // Mapping rules are applied only when the schema defines mappings; without them, ambiguous
        // tables were already rejected during parsing.
        if(gs!=null && gs.getNumMappings()>0){
            validateReferences(sq,op);
        }

        if(UnityDriver.DEBUG){
            if(node instanceof ASTFrom){
                HashMap tableRefs = sq.getTableRefs();
                for(Iterator it = tableRefs.keySet().iterator();it.hasNext();){
                    String key = (String)it.next();
                    GQTableRef tr = (GQTableRef)tableRefs.get(key);
                    if(tr.getParentDB()!=null){
                        UnityDriver.debug(key+" maps to "+tr.getParentDB().getName()+'.'+tr.getTable().getFullName());
                    }
                    else {
                        UnityDriver.debug(key+" maps to subquery table: "+tr.getName());
                    }
                }
            }
        }
    }

    /**
     * Validate a table reference against the current mappings.
     * @param sq subquery whose table references are checked
     * @param op operation the mapping rules are applied for
     * @throws java.sql.SQLException if a table reference is ambiguous
     */
    private void validateReferences(SubQuery sq,MappingRule.Operation op)
            throws SQLException{
        HashMap tableRefs = sq.getTableRefs();
        Object[] keys = tableRefs.keySet().toArray();
        if(keys==null) return;
        for(int i =0; i< keys.length;i++){
            String key = keys[i].toString();
            GQTableRef tr = (GQTableRef)tableRefs.get(key);
            SourceTable at = tr.getTable();
            // Only placeholder tables created for ambiguous names carry "matches". The rules for
            // this operation must narrow the candidates to exactly one table, or the statement is
            // rejected.
            Object obj = at.getProperty("matches");
            if((obj!=null) && obj instanceof ArrayList){
                ArrayList al = (ArrayList)obj;
                ArrayList newal =gs.applyRules(al,op,tableRefs);
                if(newal.size()>1 || newal.size()==0)
                    throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorAmbiguousTable")+at.getTableName());
                // The placeholder's key and its "unity" database reference are removed, and the
                // table reference is re-registered under the chosen table's own database and name.
                tableRefs.remove(key);
                sq.getDBRefs().remove("unity");
                AnnotatedSourceTable newTable = (AnnotatedSourceTable)newal.get(0);
                tr.setTable(newTable);
                AnnotatedSourceDatabase mdb = (AnnotatedSourceDatabase)newTable.getParentDatabase();
                String dbName = newTable.getParentDatabase().getDatabaseName();
                String dbHashKey = StringFunc.idHashKey(new String[]{dbName});
                GQDatabaseRef gqdb = sq.getDBRef(dbHashKey);
                if(gqdb==null){
                    gqdb = new GQDatabaseRef(mdb,dbName);
                    sq.addDatabaseRef(dbHashKey,gqdb);
                }
                tr.setDatabase(gqdb);
                //now rename table to qualified name
                if(tr.getAliasName()==null)
                    tr.setName(newTable.getFullSQLTableName());
                //add the rename
                addTableReference(newTable,tr.getAliasName(),tr,sq,dbHashKey);
            }
        }
    }


    //handles select *, select tableName.*, and select db.tableName.*
    private void validateStarIdentifier(SimpleNode node, String[] comps,
            String currentCase, SubQuery sq) throws SQLException{
        if(comps.length==2){
            GQDatabaseRef db = sq.getDBRef(StringFunc.idHashKey(new String[]{comps[0]}));
            if(db!=null){//currentCase is db.*
                HashMap tableMap =sq.filterTableRefsByDB(db);
                addAllFieldsForTables(tableMap,sq);
                String tempName = StringFunc.idHashKey(comps);
                GQFieldRef gqr = new GQFieldRef(null,tempName,null);
                // A star expands to several columns, so its reference holds a map of the covered
                // tables instead of a single field. computeOutputFields skips references holding a
                // HashMap for this reason.
                gqr.setReference(tableMap);
                sq.addFieldRef(tempName,gqr);
                node.setReference(gqr);
                return;
            }
        }
        // The component before the star is first taken as a table alias or name. It is then tried
        // with the first database's name as a prefix, with quotes removed, as a table of the schema
        // (found by name, in any database), and finally with that database's system database name
        // inserted.
        GQTableRef table = sq.getTableRef(StringFunc.idHashKey(new String[]{comps[comps.length-2]}));
        GQDatabaseRef db = sq.getFirstDatabaseRef();
        if(table==null && db!=null){
            String databaseQualifiedName = db.getName().toLowerCase()+"."+
                            StringFunc.idHashKey(comps,0,comps.length-1);
            table = sq.getTableRef(databaseQualifiedName);
			if(table==null){//try removing quotes
				table = sq.getTableRef(databaseQualifiedName.replaceAll("\"",""));
			}
        }
        if(table==null)
            table = findTable(sq,StringFunc.idHashKey(comps,0,comps.length-1),currentCase);
        if(table==null && db!=null){//try db.table
            table = sq.getTableRef(db.getName()+'.'+StringFunc.idHashKey(comps,0,comps.length-1));
        }
        if(table==null && db!=null){//try db.systemDb.table
            table = sq.getTableRef((db.getName()+'.'+
                                    sq.getFirstDatabaseRef().getDatabase().getSystemDatabaseName()+'.'+
                                    StringFunc.idHashKey(comps,0,comps.length-1)).replaceAll("\"",""));
        }
        if(table==null)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.IdentifierAmbiguous")+currentCase
                    +' '+UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNoTableFound"));
        HashMap tableMap = new HashMap();
        tableMap.put(table.getName(),table);
        addAllFieldsForTables(tableMap,sq);
        String tempName = StringFunc.idHashKey(new String[]{currentCase});
        GQFieldRef gqr = new GQFieldRef(null,tempName,null);
        gqr.setReference(tableMap);
        sq.addFieldRef(tempName,gqr);
        node.setReference(gqr);
    }

    private GQFieldRef findFieldDelimited(SubQuery sq, String[] comps, int start, int end){
        // Tries each delimited form of the given components and returns the first registered
        // match.
        String[] newNames = StringFunc.generateDelimitedNames(comps,start,end);
        GQFieldRef temp = null;
        for(int i = 0;i<newNames.length;i++){
            temp = sq.getFieldRef(newNames[i]);
            if(temp!=null) return temp;
        }
        return null;
    }
    private GQFieldRef searchSchemaForField(SubQuery sq,String currentCase, String[] comps,
                SimpleNode node,String alias) throws SQLException{
        if(gs==null) return null;//no global schema
        String tempCurrCase;
        tempCurrCase = currentCase;
        //first we search for ambiguity and so do not delimit name
        ArrayList al = sq.findFieldWithTableRefs(gs.findField(tempCurrCase));
        int countNotDelimited = ((Integer)al.get(0)).intValue();
        boolean ambiguous = (countNotDelimited > 1);
        // An undelimited name that matches nothing, or matches in more than one table, is retried
        // in delimited (quoted) form. If it was ambiguous and the quoted form does not give
        // exactly one match, the ambiguity is reported.
        if(ambiguous || countNotDelimited==0){//try delimited field only if ambiguous or nonexist
            tempCurrCase = StringFunc.delimitName(tempCurrCase);
            al = sq.findFieldWithTableRefs(gs.findField(tempCurrCase));
            countNotDelimited = ((Integer)al.get(0)).intValue();
            //now if not found, and not ambiguous return null
            if(countNotDelimited !=1 && ambiguous)
                throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous")+currentCase);
        }
        //now try un delimited again to see if it is not ambiguous now
        if(countNotDelimited==0){
            al = sq.findFieldWithTableRefs(gs.findField(currentCase));
            countNotDelimited = ((Integer)al.get(0)).intValue();
            if(countNotDelimited > 1)//still ambiguous
                throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous")+currentCase);
        }
        if(countNotDelimited==0){
            tempCurrCase = StringFunc.delimitName(currentCase);
            al = sq.findFieldWithTableRefs(gs.findField(tempCurrCase));
            countNotDelimited = ((Integer)al.get(0)).intValue();
            if(countNotDelimited > 1)//still ambiguous
                throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous")+currentCase);
        }
        if(countNotDelimited==0){//try undelimited name
            tempCurrCase = StringFunc.undelimitName(currentCase,'"');
            al = sq.findFieldWithTableRefs(gs.findField(tempCurrCase));
            countNotDelimited = ((Integer)al.get(0)).intValue();
            if(countNotDelimited > 1)//still ambiguous
                throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous")+currentCase);
        }
        tempCurrCase = currentCase;
        if(countNotDelimited==0){//try partially delimited case
            String[] newNames = StringFunc.generateDelimitedNames(comps,0,comps.length);
            for(int i = 0;i<newNames.length;i++){
                tempCurrCase = newNames[i];
                al = sq.findFieldWithTableRefs(gs.findField(tempCurrCase));
                countNotDelimited = ((Integer)al.get(0)).intValue();
                if(countNotDelimited==1)
                    break;
            }
            if(countNotDelimited==0) return null;
        }

        // findFieldWithTableRefs returns the match count at index 0, the table reference at 1 and
        // the field at 2, so these entries are only read after a single match.
        GQTableRef table = (GQTableRef)al.get(1);
        AnnotatedSourceField am = (AnnotatedSourceField)al.get(2);
        String tempName = StringFunc.idHashKey(new String[]{am.getColumnName()});
        GQFieldRef gqf = new GQFieldRef(am,tempName,table);
        // The field is registered under its column name and under table.column, and under the
        // alias too when one is given, so later references in any of these forms resolve to the
        // same object.
        sq.addFieldRef(StringFunc.idHashKey(new String[]{tempName}),gqf);

        sq.addFieldRef(StringFunc.idHashKey(new String[]{table.getName(),am.getColumnName()}),gqf);
        if(alias!=null){
            gqf.setReferenceName(alias);
            sq.addFieldRef(alias,gqf);
        }
        return gqf;
    }
    /**
     * Find a table in the query or schema.
     * @param sq subquery to search
     * @param tableName hash key of the table
     * @param fieldName identifier being resolved
     * @return the table reference, or null if not found
     * @throws java.sql.SQLException if the schema lookup fails
     */
    private GQTableRef findTable(SubQuery sq,String tableName,String fieldName) throws SQLException{
        GQTableRef tableref = sq.getTableRef(tableName);
        if(tableref!=null){
            return tableref;
        }
        if(gs!=null){
            ArrayList temp = gs.findTable(tableName);
            if(temp!=null && temp.size()==1){//there should only be one result
                // A schema table found by name alone is keyed as its database name followed by its
                // name components, so it matches the key used by addTableReference.
                String[] comp = new String[5];
                AnnotatedSourceTable table = (AnnotatedSourceTable)temp.get(0);
                int numComps = table.getTableNameComponents(comp,1);
                SourceDatabase db = table.getParentDatabase();
                if(db!=null){
                    comp[0] = db.getDatabaseName();
                }
                String hashkey = StringFunc.idHashKey(comp,0,numComps);
                tableref = sq.getTableRef(hashkey);
            }
        }
        return tableref;
    }

    /**
     * Replaces the node with a function node if the identifier names a function without parameters.
     *
     * @param currentCase identifier to check
     * @param node parse node of the identifier
     * @param sq current subquery
     * @return true if the node is a function
     */
    private boolean checkFunction(String currentCase, SimpleNode node,
            SubQuery sq){
        GlobalFunction gf = DatabaseMapping.getFunction(currentCase,null);
        // Only functions with no parameters replace the identifier; the new function node takes
        // the identifier's place under its parent.
        if(gf!=null && node!=null && gf.getNumParameters()==0){
            ASTFunction function = new ASTFunction(node.id);
			function.setName(currentCase);
			SimpleNode currParent = (SimpleNode)node.jjtGetParent();
			function.jjtSetParent(currParent);
			if(currParent!=null)
                currParent.replaceChild(node,function);
            return true;
        }
        return false;
    }

/**
     * Returns the referenced field reference only if the related table the
     * field is referencing is in the correlated subquery.
     *
     * @param sq current subquery
     * @param currentCase identifier being resolved
     * @param comps components of the identifier
     * @param startComps first component to use
     * @param endComps end of the components to use
     * @param node parse node of the identifier
     * @return the field reference from an enclosing query, or null
     * @throws java.sql.SQLException if a table lookup fails
     */
    private GQFieldRef findSubqueryRef(SubQuery sq, String currentCase,
            String[] comps, int startComps,int endComps, SimpleNode node) throws SQLException{
        SubQuery temp = sq.getParent();
        GQFieldRef gqf = null;
        // Walks outward through the enclosing queries and stops at the first one that resolves the
        // identifier. A hit marks this subquery, and the subqueries between, as correlated.
        while(temp!=null){
            gqf = findFieldDelimited(temp,comps,startComps,endComps);
            if(gqf==null && comps.length==1)//an unqualified field of an enclosing query's table
                gqf = searchSchemaForField(temp,currentCase,comps,node,null);
            if(gqf==null && comps.length>1){//search for table
                GQTableRef tr = findTableRef(temp,currentCase,comps);
                if(tr!=null){
                    String temp2 = StringFunc.idHashKey(comps,tr.getNumComponents(),comps.length);
                    AnnotatedSourceField mdba = (AnnotatedSourceField)tr.getTable().getField(temp2);

                    if(mdba==null){//try undelimited field
                        String key = StringFunc.idHashKey(new String[]{StringFunc.undelimitName(temp2,'"')});
                        mdba = (AnnotatedSourceField)tr.getTable().getField(key);
                    }
                    if(mdba==null){//try delimited field
                        String key = StringFunc.idHashKey(new String[]{StringFunc.delimitName(temp2)});
                        mdba = (AnnotatedSourceField)tr.getTable().getField(key);
                    }
                    if(mdba!=null){
                        gqf = new GQFieldRef(mdba,temp2,tr);
                        String key = StringFunc.idHashKey(comps);
                        // The resolved field is registered in both the current and the enclosing
                        // query, under both the full and the table-relative key, so repeated
                        // references do not search again.
                        sq.addFieldRef(key,gqf);
                        sq.addFieldRef(temp2,gqf);
                        temp.addFieldRef(key,gqf);
                        temp.addFieldRef(temp2,gqf);
                    }
                }
            }
            if(gqf!=null){//if gqf back from subquery is not null, add it
                for (SubQuery s = sq; s != temp; s = s.getParent())//also those between, which run again for each row
                    s.setCorrelated(true);
                node.setReference(gqf);
                String fullName = StringFunc.idHashKey(StringFunc.divideId(gqf.getFullName()));
                sq.addFieldRef(fullName,gqf);
                break;
            }
            temp = temp.getParent();
        }
        return gqf;
    }

    /**
     * Finds the table referenced by the leading components of an identifier.
     *
     * @param sq subquery to search
     * @param currentCase identifier being resolved
     * @param comps components of the identifier
     * @return the table reference, or null if none matches
     */
    private GQTableRef findTableRef(SubQuery sq, String currentCase, String[] comps) throws SQLException{
        GQTableRef tableReference = null;
        // Tries the longest prefix first, leaving at least one component for the field. For
        // example, with db.t.f it tries db.t before db, so a qualified table is preferred over a
        // bare database name.
        for(int i =comps.length-2;i>=0;i--){//if possible make a reference to a table through aliases
            tableReference = findTable(sq,StringFunc.idHashKey(comps,0,i+1),currentCase);
            if(tableReference!=null){
                // The number of components used for the table is stored on the reference so
                // callers can take the remaining components as the field name.
                tableReference.setNumComponents(i+1);
                return tableReference;
            }else{//try escaping all case
                String[] newNames = StringFunc.generateDelimitedNames(comps,0,i+1);
                int k =0;
                while(k<newNames.length && tableReference==null){
                    tableReference = findTable(sq,newNames[k],currentCase);
                    k++;
                }
                if(tableReference!=null){
                    tableReference.setNumComponents(i+1);
                    return tableReference;
                }
            }
        }
        // For three or more components, the component just before the field is also tried on its
        // own as a table name. For example, a.t.f also tries t.
        if(comps.length>2){ //try table.field
            tableReference = findTable(sq,StringFunc.idHashKey(comps,comps.length-2,comps.length-1),currentCase);
            if(tableReference!=null){
                tableReference.setNumComponents(comps.length-1);
                return tableReference;
            }
        }

        return null;
    }

    private GQFieldRef checkFieldNoValidation(SubQuery sq,String currentCase,
            String[] comps, String aliasName,
            SimpleNode node) throws SQLException{


        if(checkFunction(currentCase,node,sq))
            return null;
        AnnotatedSourceField am = null;
        String tableName = null;
        String fieldName;
        GQTableRef tr;
        if(comps.length==1){
            fieldName = comps[0];
            tr = sq.getFirstTableRef();
            tableName = tr.getName();
        }else{//comps.length>1

            String dbName = null;
            if(sq.getFirstDatabaseRef()!=null)
                dbName = sq.getFirstDatabaseRef().getName();

            int i =0;
            // In database.table.field form, a leading component equal to the first database name
            // is skipped before the table is looked up.
            if(comps.length>2){//database.table.field format
                String dbDelimited = StringFunc.delimitName(dbName);
                if(StringFunc.delimitName(comps[0]).equals(dbDelimited)){
                    i=1;//ignore db name
                }
            }

            tableName = comps[i];//first component may be table name or db name
            tr = sq.getTableRef(StringFunc.idHashKey(new String[]{tableName}));
            if(tr==null){
                tr = sq.getTableRef(StringFunc.idHashKey(new String[]{dbName,tableName}));
            }
            if(tr==null){
                tr = sq.getTableRef(StringFunc.idHashKey(new String[]{dbName,
                        StringFunc.undelimitName(tableName,'"')}));
            }
            if(tr==null){
                tr = sq.getTableRef(StringFunc.idHashKey(new String[]{dbName,
                        StringFunc.delimitName(tableName)}));
            }
            if(tr==null){
                tr = sq.getTableRef(StringFunc.idHashKey(new String[]{dbName,
                        dbName,
                        StringFunc.delimitName(tableName)}));
            }
            // Once a table is matched, the components after it are joined with dots to form the
            // field name. When no table matches, all components from the start index form the
            // field name.
            if(tr!=null){
                i++;
                tableName = tr.getName();
            }
            StringBuilder sb = new StringBuilder(50);
            sb.append(comps[i]);//first component is the fieldName
            for(int j = i+1;j<comps.length;j++){
                sb.append('.');
                sb.append(comps[j]);
            }
            fieldName = sb.toString();
        }
        // No schema lookup is done here, so the field is always a placeholder carrying only its
        // column name.
        if(am==null){
            am = new AnnotatedSourceField();
            am.setColumnName(fieldName);
        }
        GQFieldRef gqr = new GQFieldRef(am,fieldName,tr);
        if(tableName!=null)
            sq.addFieldRef(StringFunc.idHashKey(new String[]{tableName,fieldName}),gqr);
        sq.addFieldRef(StringFunc.idHashKey(new String[]{fieldName}),gqr);
        node.setReference(gqr);
        return gqr;

    }

    private void validateSubqueryReference(GQFieldRef gqf) throws SQLException{
        Object obj = gqf.getReference();
        // Integer 2 is the marker processSubqueryRef places on a column name that appears more
        // than once in a derived table's output. Any resolution that lands on such a reference
        // fails here.
        if(obj!=null && obj instanceof Integer && ((Integer)obj).intValue()==2)
            throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldSubqueryMultipleTimes")+gqf.getName());
    }
    /**
     * Resolves a field identifier to a field reference in the subquery.
     *
     * @param currentCase identifier to resolve
     * @param sq current subquery
     * @param aliasName alias given to the field, or null
     * @param node parse node of the identifier
     * @return the field reference, or null for a star identifier or function
     * @throws java.sql.SQLException if the field is not valid and schema validation is on
     */
    private GQFieldRef validateField(String currentCase, SubQuery sq,String aliasName,
            SimpleNode node) throws SQLException{
        String[] comps = StringFunc.divideId(currentCase);
        if(comps[comps.length-1].equals("*")){
            validateStarIdentifier(node,comps,currentCase,sq);
            return null;
        }
        GQFieldRef gqr;
        gqr = sq.getFieldRef(StringFunc.idHashKey(comps));
        boolean orderBy = false;
        for(Node p = node; p != null; p = p.jjtGetParent())
            orderBy |= p instanceof ASTOrder;
        ArrayList<Object> col;
        if(gqr!=null && gqr.getField()==null && gqr.getTable()==null && !orderBy && gs!=null
                && ((Integer)(col = sq.findFieldWithTableRefs(gs.findField(currentCase))).get(0)).intValue()==1){
            // a select-list alias: outside ORDER BY a column of the FROM tables of that name comes
            // first (the reference the query has to it, if any); the alias stays registered for ORDER BY
            GQFieldRef column = sq.getFieldRef(StringFunc.idHashKey(new String[]{((GQTableRef)col.get(1)).getName(),
                    ((AnnotatedSourceField)col.get(2)).getColumnName()}));
            if(column==null)
                column = searchSchemaForField(sq,currentCase,comps,node,null);
            sq.addFieldRef(StringFunc.idHashKey(comps),gqr);
            gqr = column;
        }
        if(gqr!=null){//found exact match in query (including rename if exists)
            validateSubqueryReference(gqr);
            node.setReference(gqr);
            //check for renaming with as
            if(aliasName!=null)
                sq.addFieldRef(StringFunc.idHashKey(new String[]{aliasName}),gqr);
            return gqr;
        }

        GQTableRef table = null;
        try{

            //try seeing if this just is a standalone identifier in a select statement
            gqr = findFieldDelimited(sq,comps,comps.length-1,comps.length);
            // A match on the last component alone counts only if the identifier is unqualified, or
            // its first component names the field's table. Otherwise it is discarded so that a.x
            // does not bind to b.x.
            if(gqr!=null){
                if(comps.length>1 && (gqr.getTable()==null || (
                        !gqr.getTable().getName().equals(comps[0]) &&
                        !gqr.getTable().equals(comps[0])))){
                    gqr = null;//false alarm
                }else{
                    validateSubqueryReference(gqr);
                    node.setReference(gqr);
                    if(aliasName!=null)
                        sq.addFieldRef(StringFunc.idHashKey(new String[]{aliasName}),gqr);
                    return gqr;
                }
            }
            //try seeing if the field itself is a name, but with . characters in it
            gqr = findFieldDelimited(sq,comps,0,comps.length);
            if(gqr!=null){
                validateSubqueryReference(gqr);
                node.setReference(gqr);
                if(aliasName!=null)
                    sq.addFieldRef(StringFunc.idHashKey(new String[]{aliasName}),gqr);
                return gqr;
            }

            String temp;
            //now search tables and db.table and schema.table references

            table = findTableRef(sq,currentCase,comps);
            temp = "";
            if(table==null){
                if(checkFunction(currentCase,node,sq))
                    return null;
                //if the table is not in the schema or the subqueries,
                //check if it is a subquery correlated field reference
                gqr = searchSchemaForField(sq,currentCase,comps,node,aliasName);
                if(gqr==null){
                    gqr = findSubqueryRef(sq,currentCase,comps,0,comps.length,node);
                }
                if(gqr==null){//if not in schema or subquery then throw exception
                    gqr = searchSchemaForField(sq,currentCase,comps,node,aliasName);
                    throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldNotValid")+currentCase);
                }
            }else{// a table has been found, try field
                String temp2 = StringFunc.idHashKey(comps,table.getNumComponents(),comps.length);
                AnnotatedSourceField am = (AnnotatedSourceField)table.getTable().getField(temp2);
                if(am==null){//try delimited case
                    temp2 = StringFunc.delimitName(temp2);
                    am = (AnnotatedSourceField)table.getTable().getField(temp2);
                }
                if(am==null){//try delimiting partial fields
                    String[] newNames = StringFunc.generateDelimitedNames(comps,table.getNumComponents(),comps.length);
                    for(int j =0;j<newNames.length;j++){
                        am = (AnnotatedSourceField)table.getTable().getField(newNames[j]);
                        if(am!=null)
                            break;
                    }
                }
                if(am==null){
                    //may be an attribute of a struct type, search for it in global schema
                    gqr = searchSchemaForField(sq,currentCase,Arrays.copyOfRange(comps,1,comps.length),node,aliasName);
                    if(gqr==null){
                        throw new SQLException(UnityDriver.i18n.getString("Field")+currentCase+' '+UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldNotInTable")+table.getName());
                    }
                }
                // the column already resolved unqualified (e.g. in the select list) stays one reference
                if(gqr==null)
                    gqr = sq.getFieldRef(StringFunc.idHashKey(new String[]{table.getName(),am.getColumnName()}));
                if(gqr==null){
                    String fieldName = am.getColumnName();
                    if(aliasName!=null){
                        fieldName = aliasName;
                    }
                    gqr = new GQFieldRef(am,fieldName,table);
                    sq.addFieldRef(StringFunc.idHashKey(new String[]{fieldName}),gqr);//alias name add
                    sq.addFieldRef(StringFunc.idHashKey(comps,0,comps.length),gqr);
                    sq.addFieldRef(StringFunc.idHashKey(new String[]{table.getName(),fieldName}),gqr);
                }
            }
            validateSubqueryReference(gqr);
            node.setReference(gqr);
            // With an alias, the reference attached to the node stays the resolved field, while
            // the returned value is a new reference carrying only the alias name.
            if(aliasName!=null){
                gqr = new GQFieldRef(null,aliasName,null);
                sq.addFieldRef(aliasName,gqr);
            }
        }catch(SQLException sqlex){
            if(schemaValidation)
                throw sqlex;
        }

        if(gqr==null && !schemaValidation){
            return checkFieldNoValidation(sq,currentCase,comps,aliasName,node);
        }
        return gqr;
    }
    /**
     * Adds every output field of the given tables to the field references
     * and output field references of the subquery.
     */
    public void addAllFieldsForTables(HashMap<String, GQTableRef> tableRefs, SubQuery sq) throws SQLException{
        String tableName="";
        AnnotatedSourceField am = null;
        GQTableRef table = null;
        String fieldName = "";
        GQFieldRef gqf = null;
        for(Iterator it = tableRefs.keySet().iterator();it.hasNext();){//add all fields for table to outputfields
              String key = (String)it.next();
              table = tableRefs.get(key);
              tableName = table.getName();

              for(Iterator it2 = table.getTable().fieldIterator();it2.hasNext();){
            	  am = (AnnotatedSourceField)it2.next();

                      // Columns with property output set to false are never added.
                      String output = (String) am.getProperty("output");
                      if (output != null && output.equalsIgnoreCase("false"))
                          continue;

                  fieldName =am.getColumnName();
                  key = StringFunc.idHashKey(new String[]{tableName,fieldName});
                  gqf = sq.getFieldRef(key);
                  // When the query is processed as a subquery, a column already in the output list
                  // would produce two outputs with the same name, so it is rejected here rather
                  // than when the outer query resolves it.
                  if(processAsSubquery && sq.getOutputFieldReferences().contains(gqf))
                      throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldSubqueryMultipleTimes")+fieldName);
                  // A field already registered under table.column is reused, so a column named
                  // both explicitly and through a star is one reference.
                  if(gqf==null){
                      gqf = new GQFieldRef(am,fieldName,table);
                      sq.addFieldRef(key,gqf);
                      sq.addFieldRef(StringFunc.idHashKey(new String[]{fieldName}),gqf);
                  }
                  sq.addOutputFieldRef(gqf);
              }
        }
    }
    /**
     * Extract field names, and call function from validation
     *
     * @param node node whose children are searched for identifiers
     * @param sq subquery the fields are validated against
     */
    public void ValidateFields(SimpleNode node, SubQuery sq) throws SQLException{
        ArrayList al = new ArrayList();
        GQFieldRef temp = null;
        for(int i =0;i<node.jjtGetNumChildren();i++){
            SimpleNode child = (SimpleNode)node.jjtGetChild(i);
            al.clear();
            // INTO and set-operation children are skipped; set operands are validated as their own
            // subqueries.
            if(child instanceof ASTInto || child instanceof ASTUnion
                    || child instanceof ASTExcept || child instanceof ASTIntersect)
                continue;
            getIdentifiers(child,al);
            for(int j=0;j<al.size();j++){
                ParsedIdentifier parsed = (ParsedIdentifier)al.get(j);
                // An alias entry for an expression points back to the field resolved just before
                // it, if any, and is registered under the alias name.
                if(parsed.parseNode instanceof ASTAs){
                    GQFieldRef old = temp;
                    temp = new GQFieldRef(null,parsed.name,null);
                    temp.setReference(old);
                    sq.addFieldRef(StringFunc.idHashKey(new String[]{parsed.aliasName}),temp);//alias name add
                }else{
                    temp = validateField(parsed.name,sq,parsed.aliasName,parsed.parseNode);
                }
            }
        }
    }

    private void computeOutputFields(SimpleNode node, SubQuery sq) {
        GQFieldRef gqf = null;
        for(int i =0;i<node.jjtGetNumChildren();i++){
            SimpleNode child = (SimpleNode)node.jjtGetChild(i);
            if(child instanceof ASTAs){
                // This assumes the As node follows an item that set gqf; the name after the
                // 12-character "Identifier: " prefix is the alias.
                gqf.setReferenceName(child.jjtGetChild(0).toString().substring(12));
                continue;
            }else if(child.getReference()!=null){
                gqf = (GQFieldRef)child.getReference();
                // Star references, which hold a table map, are not added here because their
                // columns were already added as output fields. A field that is already in the
                // output is copied and renamed after its parse node so the two output columns stay
                // distinct.
                if(gqf.getReference()==null || !(gqf.getReference() instanceof HashMap)){
                    if(sq.getOutputFieldReferences().contains(gqf)){
                        gqf = new GQFieldRef(gqf);
                        gqf.setReferenceName(child.toString().substring(12));
                    }
                    sq.addOutputFieldRef(gqf);
                }
            }else{//function
                // An expression without a field reference gets the name col followed by its
                // 1-based position, for example col3 for the third select item. An As node is
                // inserted so later stages see the name as an alias.
                String attrName = "col"+(i+1);
                if(i+1<node.jjtGetNumChildren() && node.jjtGetChild(i+1) instanceof ASTAs){
                    attrName = node.jjtGetChild(i+1).jjtGetChild(0).toString().substring(12);
                }else{//create an ASTAs child and ASTMyID child
					ASTAs as = new ASTAs(18);
					ASTMyID myID = new ASTMyID(23);
					myID.setName(attrName);
					as.jjtAddChild(myID,0);
					myID.jjtSetParent(as);
					as.jjtSetParent(node);
					node.InsertChild(i+1,as);
                }
                gqf = new GQFieldRef(null, attrName, null);
			    sq.addOutputFieldRef(gqf);
            }
        }
    }

    /**
     * Get the identifiers in an ASTSelect node, and store them in hs
     *
     * @param node node to search
     * @param hs list receiving the parsed identifiers
     */
    private void getIdentifiers(SimpleNode node, ArrayList hs){
        if(node==null) return;
        String callName = node.toString();
        String name = callName.toLowerCase();
        SimpleNode parentNode = (SimpleNode)node.jjtGetParent();
        // Identifiers are collected only outside table positions: FROM and JOIN children, table
        // aliases, sort-direction tokens, parameters and subquery bodies are skipped. Table names
        // and query parameters are therefore never validated as fields.
        if(!((parentNode instanceof ASTFrom)
                || (parentNode instanceof ASTJoinExpr)
                || (parentNode.jjtGetParent() instanceof ASTFrom && parentNode instanceof ASTAs)
                || (parentNode instanceof ASTAscToken)
                || (parentNode instanceof ASTDscToken)
				|| (node instanceof ASTParam)
                || ((parentNode instanceof ASTSubquery) && !(node instanceof ASTExprList))
            	)
                && (name.startsWith("identifier: ") || name.startsWith("string: \"")))
        {
            String identifier;
            if(name.startsWith("ident")){//parse id
                identifier = callName.substring(12,callName.length());
            }else{//parse string case
                // A string item is taken after its 8-character "String: " prefix and keeps its
                // opening quote.
                identifier = callName.substring(8,callName.length());
            }
            ParsedIdentifier parsed = new ParsedIdentifier();
            parsed.name = identifier;
            parsed.parseNode = node;
            hs.add(parsed);
        }

        // Children of As nodes are not searched, because the alias name is not a field reference.
        if(node.jjtGetNumChildren() > 0 && !name.startsWith("as")){
            for(int i =0;i<node.jjtGetNumChildren();i++){
                if(node instanceof ASTSubquery &&
                        !(node instanceof ASTSubquery &&
                        node.jjtGetChild(0) instanceof ASTExprList))
                    continue;
                SimpleNode temp = (SimpleNode)node.jjtGetChild(i);
                if(temp instanceof ASTAs && !(node instanceof ASTFrom) && !(node instanceof ASTJoinExpr)){
                    String child = temp.jjtGetChild(0).toString();
                    if(child.toLowerCase().startsWith("identifier: ")){
                        String rename = child.substring(12,child.length());
                        if(rename.startsWith("`")){
                            rename = rename.replaceAll("`","\"");
                        }
                        // If the item before the As node is itself an identifier, the alias is
                        // attached to the identifier just collected. Otherwise the alias stands
                        // for an expression and is recorded as its own entry with the As node as
                        // its parse node.
                        if(node.jjtGetChild(i-1).toString().toLowerCase().contains("identifier:")){
                            if(hs.size()>0)
                                ((ParsedIdentifier)hs.get(hs.size()-1)).aliasName = rename;
                        }else{
                            ParsedIdentifier oi = new ParsedIdentifier();
                            oi.name = rename;
                            oi.parseNode = temp;
                            oi.aliasName = rename;
                            hs.add(oi);
                        }
                    }
                }else{
                    getIdentifiers((SimpleNode)node.jjtGetChild(i),hs);
                }
            }
        }
    }


    /**
     * Parse and validate identifier to get table and database name.
     */
    public AnnotatedSourceTable parseTableIdentifier(SimpleNode node) throws SQLException{
        String currentCase = node.toString();
        currentCase = currentCase.substring(12);//remove "Identifier: "
        String[] currComps = StringFunc.divideId(currentCase);
        AnnotatedSourceTable at = null;

        try{
            if(gs!=null){
                ArrayList tempV = gs.findTable(currComps);
                if(tempV==null || tempV.size()==0)
                    throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNonExistingTable")+currentCase);
                // Several matching tables are an error unless mapping rules exist. In that case a
                // placeholder table holding the candidates under the property "matches" is
                // returned, and validateReferences later picks one using the rules.
                if(tempV.size()>1){
                    if(gs.getNumMappings()==0)
                        throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorAmbiguousTable")+currentCase);
                    at = new AnnotatedSourceTable(null,null,currentCase,null,new HashMap<String,SourceField>(),null);
                    at.setProperty("matches",tempV);
                    at.setParentDatabase(new AnnotatedSourceDatabase("UNITY","","","","","",'"'));
                }else{
                    at = (AnnotatedSourceTable)tempV.get(0);
                }
            }
        }catch(SQLException sqlex){
            if(schemaValidation) throw sqlex;
        }
        // Without schema validation an unknown table becomes a case-sensitive placeholder. It is
        // attached to the given database, or to the schema's first database, which is then kept
        // for later calls.
        if(at==null && !schemaValidation){
            AnnotatedSourceDatabase db = null;
            if(database!=null)
                db = database;
            else if(gs!=null){
                ArrayList dbs = gs.getAnnotatedDatabases();
                if(dbs!=null && dbs.size()>=1){
                    database = (AnnotatedSourceDatabase)dbs.get(0);
                    db =database;
                }
            }
            if(database==null){
                db = new AnnotatedSourceDatabase("\"DB\"","","","","","",'"');
            }
            //does database name match first component
            if(currComps.length>1 && StringFunc.undelimitName(db.getDatabaseName(),'"').
                                equals(StringFunc.undelimitName(currComps[0],'"'))){
                currentCase = currentCase.substring(currentCase.indexOf('.')+1);
            }
            at = new AnnotatedSourceTable(null,null,currentCase,null,
                                new HashMap<String,SourceField>(),null);
            at.setCaseSensitive(true);
            at.setParentDatabase(db);
        }
        return at;
    }


}
