package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.DistributedJoin;
import unity.operators.DistributedJoinSQL;
import unity.operators.DynamicHashJoin;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.predicates.JoinPredicate;

/**  Class represents a join in the logical query tree.
 */
public class LQJoinNode extends LQNode
{
   private static final long serialVersionUID = 1;
   protected LQCondNode conditionRoot;
   protected int numTuples;
   protected int tupleSize;
   /**
    * Multiplier applied to the join cost only when the join runs across databases in computeCost.
    * Static, so one value is shared by every join node.
    */
   protected static double penaltyFactor = 2;


   /**
    * Join type codes used in this class: 301 dynamic hash, 302 distributed, 306 distributed with
    * data pushed down via SQL, 305 nested loop. toString also names 303 and 304.
    */
   protected int joinType;
   /**
    * For distributed joins this picks the ResultSetScan child with delayed execution: child 0 when
    * set, child 1 otherwise.
    */
   protected boolean swapChildren = false;
   protected boolean noDistributedJoin = false;//this join is part of a distributed join pushed to other units - do NOT rewrite them 
   protected int oneSideRelation;

   protected ArrayList<GQFieldRef> leftFields;
   protected ArrayList<GQFieldRef> rightFields;

   protected boolean isRightOuterJoin;
   protected boolean isLeftOuterJoin;

   /*
    * Fields used for join enumeration (TES = total eligibility set)
    */
   protected BitSet tes;
   protected BitSet requiredTables;
   protected ArrayList<LQJoinNode> splitJoins; //for same TES
   protected BitSet leftTables;
   protected BitSet rightTables;

   protected BitSet lCondTables;
   protected BitSet rCondTables;


   protected boolean isComplexJoin;
   
   protected LQSelNode selNode;

   //need to be tracked for correctly computing TES 
   protected BitSet belowTables;
   protected boolean mayConflict;

   //predicate on non-preserved side should be evaluated after join
   protected LQCondNode filterCondition;
   
   
   //transitiveJoin
   protected boolean transitiveJoin;
   protected ArrayList<LQJoinNode> transitiveJoins;

   /**
    * Constructor
    */
   public LQJoinNode()
   {
      type = LQ_JOIN;
      joinType = 301;   // dynamic hash join
      isComplexJoin = false;
      mayConflict = false;
   }
   
   /**
    * Two joins are equivalent when they have the same two child objects in either order. Their
    * conditions must also match as text, or match with the root's two operands exchanged. Both
    * conditions must be non-null with two children.
    */
   public static boolean equivalentJoin(LQJoinNode j1, LQJoinNode j2){
      if ((j1.getChild(0) == j2.getChild(0) && j1.getChild(1) == j2.getChild(1)) ||
            (j1.getChild(1) == j2.getChild(0) && j1.getChild(0) == j2.getChild(1))){
         if (j1.conditionRoot.toString().equals(j2.conditionRoot.toString())){
            return true;
         }else{
            //check if the condition is the same, but the terms switched 
            String l1; String r1; String l2; String r2;
            l1 = j1.conditionRoot.getChild(0).toString();
            r1= j1.conditionRoot.getChild(1).toString();
            l2 = j2.conditionRoot.getChild(0).toString();
            r2 = j2.conditionRoot.getChild(1).toString();
            if (l1 == null || r1 == null || l1 == null || r1 == null)
               return false;
            if (l1.equals(r2) && r1.equals(l2)){
               return true;
            }
         }
      }
      return false;
   }

   public void setLeftFields(ArrayList<GQFieldRef> l)
   {
      leftFields = l;
   }

   public void setRightFields(ArrayList<GQFieldRef> l)
   {
      rightFields = l;
   }

   public ArrayList<GQFieldRef> getLeftFields()
   {
      return leftFields;
   }

   public ArrayList<GQFieldRef> getRightFields()
   {
      return rightFields;
   }

   public void setNoDistributedJoin(boolean b){
      noDistributedJoin = b;
   }

   public boolean getNoDistributedJoin(){
      return noDistributedJoin;
   }

   public void setSwap()
   {
      swapChildren = true;
   }

   /**
    * @param type  Type of join
    */
   public void setJoinType(int type)
   {
      joinType = type;
   }

   /**
    * @return  Type of join
    */
   public int getJoinType()
   {
      return joinType;
   }


   /**
    * Set the condition for this join node
    */
   public void setCondition(LQCondNode c)
   {
      conditionRoot = c;
   }

   public void setFilterCondition(LQCondNode c)
   {
      filterCondition = c;
   }
   
   public LQCondNode getFilterCondition()
   {
      return filterCondition;
   }

   /**
    * @return   condition for this join node
    */
   public LQCondNode getCondition()
   {
      return conditionRoot;
   }

   /**
    * @return  SQL representation of this node
    */
   public String generateSQL()
   {
      // Requires a non-null conditionRoot. The post-join filter is ANDed onto the join condition.
      String str = conditionRoot.generateSQL();

      if(filterCondition != null)
      {
         str += " AND " + filterCondition.generateSQL();
      }

      return str;
   }

   public String generateJoinSQL()
   {
      String join =" JOIN ";

      // Both outer flags give FULL OUTER. Neither flag gives a plain inner JOIN.
      if(isLeftOuterJoin && isRightOuterJoin) join = " FULL OUTER JOIN ";
      else if(isLeftOuterJoin) join =" LEFT OUTER JOIN ";
      else if(isRightOuterJoin) join =" RIGHT OUTER JOIN ";

      return join;

   }

   public boolean isComplex(){
      return this.conditionRoot.hasExpression();
   }

   /**
    * Builds and returns the operator represented by this node
    * Sets the output relation for the new operator
    */
   public Operator buildOperator(Operator [] children, GlobalQuery gq, SubQuery sq)
      throws SQLException
      {
         // The output relation is child 0's columns followed by child 1's. It is built first
         // because the fallback selection predicates below resolve fields against it.
         outputRelation = new Relation(this.children.get(0).getOutputRelation());
         outputRelation.mergeRelation(this.children.get(1).getOutputRelation());

         Operator op=null;

         JoinPredicate joinPred = null;

         if(this.conditionRoot != null) {
            joinPred = this.conditionRoot.buildJoinPredicate(children,this,gq,sq);
            
            // If no join predicate can be built, the whole condition becomes a general selection
            // predicate. joinType on this node is then permanently switched to nested loop.
            if(joinPred == null) {
               joinPred = new JoinPredicate(this.conditionRoot.buildSelectionPredicate(this.outputRelation, gq, sq, null));
               joinType=305;   // nested loop join
            }
            // The filter is evaluated after the join, so predicates on the non-preserved side of
            // an outer join do not drop preserved rows. It is only attached when there is a join
            // condition.
            if (this.filterCondition != null)
               joinPred.setFilterPredicate(this.filterCondition.buildSelectionPredicate(this.outputRelation, gq, sq, null));
         }
         else
            joinPred = new JoinPredicate();
         

         if(joinType == 301)
         {
            // dynamic hash join
            op = new DynamicHashJoin(children,joinPred, getMemorySize(),isLeftOuterJoin,isRightOuterJoin,this);
            setOperator(op);
            return op;
         }
         else if( joinType == 302 || joinType == 306)
         {
            // distributed join (306: data pushed down via SQL)
            ResultSetScan rssc;

            // The chosen child's operator must be a ResultSetScan, or the cast throws
            // ClassCastException.
            if(swapChildren){
               rssc = (ResultSetScan)children[0]; 
            }else{
               rssc = (ResultSetScan)children[1];
            }

            if(joinType == 306)
            {
            }

            rssc.setDelayedExecution(true);

            op = null;
            if(joinType == 306)
            {
               op = new DistributedJoinSQL(children,joinPred,swapChildren,gq,database);
            }
            else
               op = new DistributedJoin(children,joinPred,swapChildren,gq);

            setOperator(op);
            return op;
         }
         else if(joinType==305){
            // A fixed memory value of 50001 is passed here, where the hash join uses
            // getMemorySize().
            op = new NestedLoopJoin(children, joinPred, 50001, isLeftOuterJoin, isRightOuterJoin, this);
            op.setOutputRelation(this.outputRelation);
            return op;
         }

         // Types 303 and 304 produce no operator.
         return null;
      }


   /**
    * @return  String representation of this node
    */
   public String toString()
   {
      // This local variable shadows the inherited node type field.
      String type = "";
      if (joinType == 301)
         type = "Dynamic Hash";
      else if (joinType == 302)
         type = "Distributed";
      else if (joinType== 306)
         type = "Distributed Push Down Data";
      else if (joinType == 303)
         type = "Early Hash";
      else if (joinType == 304)
         type = "Early Hash (not buffered)";
      else if (joinType==305)
         type="Nested Loop Join";

      String cond = "";
      if(conditionRoot != null)
      {
         cond = conditionRoot.generateSQL();
      }

      if(filterCondition != null)
      {
         cond += " AND " + filterCondition.generateSQL();
      }


      String outertype = "";

      if(isRightOuterJoin && isLeftOuterJoin) outertype = "FULL OUTER";
      else if(isRightOuterJoin) outertype = "RIGHT OUTER";
      else if(isLeftOuterJoin) outertype = "LEFT OUTER";

      return outertype + " JOIN:    " + cond + " type: " + type + super.toString();
   }

   /**
    * Returns the fields referenced in the join condition.
    */
   public ArrayList<Object> getRequiredFields()
   {
      // Requires a non-null conditionRoot.
      return conditionRoot.getRequiredFields();
   }

   /**
    * Estimates the cost of a local or cross-database join. A local join with outer < 1000 costs
    * round(outer*ln(inner)), e.g. 500 * ln(10000) ≈ 4605; inner = 1 gives 0. Otherwise it costs
    * 3*outer+inner, e.g. 2000 and 5000 give 11000. The children's costs are added on top.
    */
   public void computeCost()
   {
      //TODO count the number of tuples we will transfer over the network

      int outer = getChild(0).numTuples();
      int inner = getChild(1).numTuples();

      int outertuplesize = getChild(0).tupleSize();
      // A tuple size of 0 means unknown and is treated as 20 bytes.
      if( outertuplesize == 0) outertuplesize = 20;

      int innertuplesize = getChild(1).tupleSize();
      if ( innertuplesize == 0 ) innertuplesize = 20;

      tupleSize = outertuplesize + innertuplesize;

      numTuples = numTuples();
      
      
      boolean cross_database = false;


      GQDatabaseRef rightDB = getDatabase();
      
      // With no database assigned yet, one is resolved here so the cross-database test below sees
      // a value.
      if(rightDB == null) {
         setDatabase(null, false);
         rightDB = getDatabase();
      }
      
      // Only a join placed on PELVELIN_DBREF counts as cross-database. Any other ref means one
      // source runs the whole join.
      if(rightDB == GQDatabaseRef.PELVELIN_DBREF)
         cross_database = true;
      
      int hashCost = 3;
      
      long tupleFetchCost = 0;
      boolean hasSmallResult = false;
      //TODO: use dynamic cost model for local join also
      if(!cross_database)
      {
         //local join
         if (outer<1000){
            hasSmallResult=true;
            cost = Math.round(outer*1*(Math.log(inner)*1));
         }
         else{
            cost=1*(outer*hashCost+inner);
         }
         
         
      }
      else
      {
         //distributed join
         int networkCost = 100;  //magic number
         // The cross-database cost is penaltyFactor*(3*outer+inner), e.g. 2*(6000+5000) = 22000.
         // Each child located at a source adds tuples*size/1000*100 in integer arithmetic for
         // fetching, e.g. 2000 rows of 40 bytes add 8000.
         cost = penaltyFactor*(outer*hashCost+inner);
         
         //add transfer cost
         if(children.get(0).getDatabase() != GQDatabaseRef.PELVELIN_DBREF)
            tupleFetchCost+=(outer*outertuplesize/1000*networkCost);
         if(children.get(1).getDatabase() != GQDatabaseRef.PELVELIN_DBREF)
            tupleFetchCost+=(inner*innertuplesize/1000*networkCost);
         }
      
      this.rows=this.numTuples;
      
   
      // With a small outer input only child 0's cost is added, plus outer*innertuplesize*0.005,
      // e.g. 500*20*0.005 = 50. Otherwise both children's costs are added.
      double costDueToBuffer = getChild(0).getCost();
      
      if(!hasSmallResult)
      {
         costDueToBuffer += getChild(1).getCost();
      }
      else
      {
         if(hasSmallResult)
            costDueToBuffer+=outer*innertuplesize*0.005;
      }
      
      cost+=costDueToBuffer+tupleFetchCost;
   }

   /**
    * @return the number of tuples that this node produces
    */
   public int getNumTuples()
   {
      return numTuples;
   }

   /**
    * @return the number of bytes that this node produces per tuple
    */
   public int getTupleSize()
   {
      return tupleSize;
   }

   /**
    * If joining on a primary / foreign key, the tuple count of an outer join
    * can be derived from the tuple counts of its inputs.
    * This does NOT require statistics on the primary / foreign keys, but
    * does require the statistics on the non-primary key side.
    * 
    * @return estimated tuple count for keyed outer joins or -1 otherwise (thus
    * switch to normal join)
    */
   public int computeNumTuplesForeignKeyJoins(int leftTupleCount, int rightTupleCount)
   {
      //1. determine if this is a 1-to-many join (q-to-p or p-to-f, q-to-f OK)
      LQExprNode[] fields = LQCondNode.getJoinFields(this.conditionRoot);
      // null means the condition is not a plain two-operand join.
      if(fields == null)
         return -1;
      //relationship must be to some true fields, else we wont get anywhere
      if(fields[0].getContent() instanceof GQFieldRef &&
            fields[1].getContent() instanceof GQFieldRef)
      {
         int relationship = GQFieldRef.isRelatedByPrimaryKeyForeignKey((GQFieldRef)fields[0].getContent(), 
               (GQFieldRef)fields[1].getContent());

         // A relationship of 0 or less means the fields are not linked by a primary/foreign key.
         if(relationship<=0)
            return -1;
      }
      else //either could be a constant
         return -1;//This is non-specific, and send it to normal join mechanisms


      // 2. determine how many tuples come out
      int outerJoin =0;
      
         // outerJoin is 0, so each test passes for any positive count. Full outer returns
         // left+right, left outer returns left, right outer returns right. Inner joins and zero
         // counts return -1.
         if(isLeftOuterJoin && isRightOuterJoin && outerJoin < leftTupleCount + rightTupleCount)
            return leftTupleCount + rightTupleCount; 		//full outer join
         else if(isLeftOuterJoin && outerJoin < leftTupleCount)
            return leftTupleCount; 		//left outer join
         else if(isRightOuterJoin && outerJoin < rightTupleCount)
            return rightTupleCount; 	//right outer join

      return -1;
   }

   public int numTuples()
   {
      // A node marked as a distributed join keeps its stored count instead of re-estimating.
      if (hasDistributedJoin) return numTuples;

      int outer = getChild(0).numTuples();
      int inner = getChild(1).numTuples();

      // Without a condition this is a cross product of outer*inner.
      if (conditionRoot == null) return (int)Math.min(Integer.MAX_VALUE, (long)outer*inner);

      int fkTupleCount = computeNumTuplesForeignKeyJoins(outer,inner);
      if(fkTupleCount != -1)
         return fkTupleCount;	//found a foreign key join, return true count

      // A selectivity of exactly 1.0 is treated as unknown and yields the larger input. Otherwise
      // the estimate is capped at the larger input. Example: 1000 and 200 rows with 0.001 give
      // 200, or 1000 for a left outer join. With 0.01 the estimate is 2000, which exceeds the cap,
      // so 1000.
      double selectivity = conditionRoot.getSelectivity();

      long max = outer>inner?(long)outer:(long)inner;
      if (selectivity!=1.0)
      {
         long pSelectivity = (long)((double)outer*inner*selectivity);

         if(pSelectivity < max) {
            if(this.isLeftOuterJoin && this.isRightOuterJoin && pSelectivity < outer + inner)
               return outer + inner;
            else if(this.isLeftOuterJoin && pSelectivity < outer)
               return outer;
            else if(this.isRightOuterJoin && pSelectivity < inner)
               return inner;
            else
               return (int)pSelectivity; //found a selectivity, use this above all else
         }
      }

      return (int) max;
   }

   public int tupleSize()
   {
      return getChild(0).tupleSize() + getChild(1).tupleSize();
   }
   
   public boolean isOuterJoin()
   {
      return(isRightOuterJoin || isLeftOuterJoin);
   }

   public boolean isRightOuterJoin()
   {
      return isRightOuterJoin;
   }

   public void setRightOuterJoin(boolean b)
   {
      isRightOuterJoin = b;
   }

   public boolean isLeftOuterJoin()
   {
      return isLeftOuterJoin;
   }

   public void setLeftOuterJoin(boolean b)
   {
      isLeftOuterJoin = b;
   }

   public BitSet getTES(){
      return tes;
   }

   public BitSet getRequiredTables(){
      return requiredTables;
   }

   /**
    * TES is the union of the tables referenced by the two sides of the condition. requiredTables
    * is a separate copy, so later addTES calls widen tes but not requiredTables.
    */
   public void setLRTablesTES(BitSet lCondTables, BitSet rCondTables){
      this.lCondTables=lCondTables;
      this.rCondTables=rCondTables;

      BitSet lc = (BitSet)lCondTables.clone();
      lc.or(rCondTables);
      tes=lc;
      requiredTables=(BitSet) tes.clone();
   }

   /**
    * b is stored as is, so addTES will also change the caller's BitSet.
    */
   public void setReqTablesTES(BitSet b){
      this.tes=b;
      this.requiredTables=(BitSet) tes.clone();
   }


   public void addTES(BitSet b){
      tes.or(b);
   }

   /**
    * @return the splitJoins
    */
   public ArrayList<LQJoinNode> getSplitJoins() {
      return this.splitJoins;
   }


   /**
    * @param splitJoins the splitJoins to set
    */
   public void setSplitJoins(ArrayList<LQJoinNode> splitJoins) {
      this.splitJoins = splitJoins;
   }

   public BitSet getLeftTables(){
      return leftTables;
   }

   public BitSet getRightTables(){
      return rightTables;
   }

   public void setLeftTables(BitSet b){
      leftTables=b;
   }

   public void setRightTables(BitSet b){
      rightTables=b;
   }


   public void setComplex(){
      isComplexJoin=true;
   }

   public LQSelNode getSelNode(){
      return selNode;
   }
   
   public void setSelNode(LQSelNode sn){
      selNode=sn;
   }

   public BitSet getLCondTables() {
      return this.lCondTables;
   }


   /**
    * @return the rCondTables
    */
   public BitSet getRCondTables() {
      return this.rCondTables;
   }


   public void setMayConflict(boolean b){
      mayConflict=b;
   }

   /**
    * Computed once from leftTables and rightTables, which must both be set. Later changes to
    * either set are not reflected.
    */
   public BitSet getBelowTables() {
      if (belowTables==null){
         //create belowTables as the union of leftTables and rightTables
         belowTables=(BitSet)leftTables.clone();
         belowTables.or(rightTables);
      }
      return belowTables;
   }


   /**
    * Shallow copy: the children list is new, but child nodes, conditions, field lists and table
    * sets are shared. The enumeration fields (tes, requiredTables, splitJoins, cond tables,
    * belowTables, mayConflict, selNode) are left unset in the copy.
    */
   public LQJoinNode clone(){
      LQJoinNode clone = new LQJoinNode();
      
      // Without children, two null slots are added so positions 0 and 1 exist.
      if (children!=null)
         clone.children= (ArrayList)children.clone();
      else{
         clone.children = new ArrayList();
         for (int i=0; i<2;i++)
            clone.children.add(null);
      }

      clone.conditionRoot=this.conditionRoot;
      clone.filterCondition = this.filterCondition;
      clone.content=this.content; 
      clone.cost=this.cost;
      clone.isLeftOuterJoin=this.isLeftOuterJoin;
      clone.isRightOuterJoin=this.isRightOuterJoin;
      clone.joinType=this.joinType;
      clone.leftFields=this.leftFields;
      clone.memorySize=memorySize;
      clone.noDistributedJoin=this.noDistributedJoin;
      clone.numTuples=numTuples;
      clone.oneSideRelation=oneSideRelation;
      clone.op=this.op;
      clone.outputRelation=this.outputRelation;
      clone.parent=this.parent;
      clone.reference=this.reference;
      clone.rightFields=this.rightFields;
      clone.swapChildren=this.swapChildren;
      clone.tupleSize=this.tupleSize;
      clone.type=this.type;
      clone.isComplexJoin=this.isComplexJoin;
      clone.leftTables=this.leftTables;
      clone.rightTables= this.rightTables;
      clone.transitiveJoin=this.transitiveJoin;
      clone.transitiveJoins=this.transitiveJoins;
      
      return clone;
   }

   /**
    * @param parent current database
    * @see unity.query.LQNode#setDatabase(unity.query.GQDatabaseRef, boolean)
    */
   public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parent, boolean propagateUP)
   {
      HashSet<GQDatabaseRef> thisDatabase = new HashSet<GQDatabaseRef>(2);
      //TODO: think about whether the joinSupport for distributedjoin should also be checked
      if(!joinSupported()){
         this.database=GQDatabaseRef.PELVELIN_DBREF;
         thisDatabase.add(database);
         return thisDatabase;
      }
         
      return thisDatabase;
   }
   

   protected HashSet<GQDatabaseRef> getChildDatabaseReferences(GQDatabaseRef myDB,boolean propagateDown)
   {
      HashSet<GQDatabaseRef> databases = new HashSet<GQDatabaseRef>(5);
      GQDatabaseRef childDB;
      boolean found=false;

      // For distributed joins (302, 306) child 0's database is resolved but never added to the
      // set.
      for(int i=0; i<getNumChildren(); i++)
      {
         childDB = this.getChild(i).setDatabase(myDB,propagateDown);
         found=false;
         //Determine if the child DB is already in the database set (child0 and child1 could match)
         if(childDB != null) {
            // Duplicates are detected by the underlying database object, not by ref identity,
            // since both children may map to one source.
            for(GQDatabaseRef db: databases)
               if (db.getDatabase()==childDB.getDatabase()) found=true;
            
            // the first child of a distributed join is not added
            if((i==0 && (this.joinType == 302 || this.joinType == 306)))
               ;
            else if(found == false)
               databases.add(childDB);
         }
      }
      return databases;
   }
   
   private boolean joinSupported(){
      // Non-equality conditions need NONEQUIJOIN support. After that, the signature for the
      // outer/inner kind, with the -N suffix, must map to 1.
      if(isComplexJoin && !(DatabaseMapping.isSupported("#NONEQUIJOIN#",this.database, null)==1)){
         return false; 
      }else{
         //check whether equijoin is supported
         String fk="-1#";
         String fkn="-N#";
         if (isLeftOuterJoin && isRightOuterJoin){
            return DatabaseMapping.isSupported("#FULLOUTERJOIN"+fkn,database,null)==1;
         }else if (isLeftOuterJoin){
            return DatabaseMapping.isSupported("#LEFTOUTERJOIN"+fkn, database,null)==1;
         }else if (isRightOuterJoin){
            return DatabaseMapping.isSupported("#RIGHTOUTERJOIN"+fkn,database,null)==1;
         }else{
            return DatabaseMapping.isSupported("#EQUIJOIN"+fkn, database,null)==1;
         }
      }
   }

   /**
    * @return the transitiveJoin
    */
   public boolean isTransitiveJoin() {
      return this.transitiveJoin;
   }

   /**
    * @param transitiveJoin the transitiveJoin to set
    */
   public void setTransitiveJoin(boolean transitiveJoin) {
      this.transitiveJoin = transitiveJoin;
   }

   /**
    * @return the transitiveJoins
    */
   public ArrayList<LQJoinNode> getTransitiveJoins() {
      return this.transitiveJoins;
   }

   /**
    * @param transitiveJoins the transitiveJoins to set
    */
   public void setTransitiveJoins(ArrayList<LQJoinNode> transitiveJoins) {
      this.transitiveJoins = transitiveJoins;
   }
   
   /**
    * Symmetric: true if either join lists the other.
    */
   public static boolean relatedByTransitivity(LQJoinNode a, LQJoinNode b){
      if (a.transitiveJoins!=null && a.transitiveJoins.contains(b))
         return true;
      if (b.transitiveJoins!=null && b.transitiveJoins.contains(a))
         return true;
      return false;
   }
}
