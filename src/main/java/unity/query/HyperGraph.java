package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import unity.jdbc.UnityDriver;

/**A hypergraph
 * 
 */
public class HyperGraph{
	private HGNode[] nodes;
	private ArrayList<HGHyperEdge> hyperEdges;
	private int numNodes;
	private ArrayList<LQJoinNode> joinList;
	private DPTable table;
	private LQNode root;
	private boolean allConnected;
	
	/*The root can be a GATHER node when a SetQuery is being optimized.*/
	
	public HyperGraph(int nodeSize, ArrayList<LQJoinNode> joinList, LQNode node){
		// Fixed capacity: insert may be called at most nodeSize times, and several loops walk
		// nodes.length, so every slot must be filled before they run.
		nodes= new HGNode[nodeSize];
		hyperEdges= new ArrayList<HGHyperEdge>();
		this.joinList= joinList;
		table= new DPTable(nodeSize);
		allConnected= true;
		this.root= node;
	}

	/**
	 * The position given here is the node's bit index in every BitSet used by the graph.
	 */
	public void insert(HGNode r){
		nodes[numNodes]= r;
		r.setPosition(numNodes);
		numNodes++;
	}
	
	/**The joinList contains LQJoinNode in its original "form". However, there
	 * are some CoalesceJoins, which are enumerated as SplitJoins. Therefore,
	 * the join node in the joinList must be replaced by one of its split joins
	 */
	public void updateJoins(){
		ArrayList splitList;
		int numJoins= joinList.size();
		
		// numJoins is fixed before the loop, so split joins appended at the end are not visited
		// again. The first split keeps index i, so edge positions that point to i stay valid.
		for(int i=0;i<numJoins;i++){
			splitList= (joinList.get(i)).getSplitJoins();
			if(splitList==null)
				continue;
			LQJoinNode firstSplitJoin= (LQJoinNode)splitList.get(0);
			// The filter condition is carried only on the first split join.
			firstSplitJoin.setFilterCondition(joinList.get(i).getFilterCondition());
			joinList.set(i,firstSplitJoin);
			for(int j=1;j<splitList.size();j++)
				joinList.add((LQJoinNode)splitList.get(j));
		}

		int numNewJoins= joinList.size();
		
		// Runs after all splits are appended, so each node's join set is sized for the enlarged
		// list.
		for(int i=0;i<nodes.length;i++)
			nodes[i].setJoinSize(numNewJoins);
	}
	
	/**
	 * Only a hyperedge side with exactly one relation is recorded on that relation's node. Wider
	 * sides come into play in EmitCsgCmp once the whole side is covered.
	 */
	public void updateComplexJoins(){
		HGHyperEdge e;
		BitSet leftSet;
		BitSet rightSet;
		
		for(int i=0;i<hyperEdges.size();i++){
			e= hyperEdges.get(i);
			leftSet= e.getLeftRelations();
			rightSet= e.getRightRelations();
			if(leftSet.cardinality()==1)
				nodes[leftSet.nextSetBit(0)].addJoin(e.getPosition());

			if(rightSet.cardinality()==1)
				nodes[rightSet.nextSetBit(0)].addJoin(e.getPosition());
		}
	}
	
	public void addEdge(HGNode n, HGNode n1, int position){
		n.addEdge(n1.getPosition(), position);
		n1.addEdge(n.getPosition(), position);
	}
	
	public void addHyperEdge(HGHyperEdge e){
		hyperEdges.add(e);
	}
	
	public HGNode[] getNodes(){
		return nodes;
	}
	
	public ArrayList<HGHyperEdge> getHyperEdges(){
		return hyperEdges;
	}
	
	public HGNode getNodeAt(int index){
		return nodes[index];
	}
	
	public void setAllConnected(boolean connected){
		allConnected= connected;
	}
	
	public LQNode getRoot(){
		return root;
	}
	
	/**
	 * Marks every node reachable through simple edges. Nodes already set in visitedNodes act as
	 * barriers, so callers pre-set the opposite side to keep the search out of it.
	 */
	public void depthFirstTraverse(int startNode, BitSet visitedNodes){
		visitedNodes.set(startNode);
		BitSet relatedNodes= nodes[startNode].getNodes();
		int relatedNode= relatedNodes.nextSetBit(0);
		while(relatedNode >= 0){
			if(!visitedNodes.get(relatedNode))
				depthFirstTraverse(relatedNode, visitedNodes);
			relatedNode= relatedNodes.nextSetBit(relatedNode+1);
		}
	}
	
	/**Finds hyperedges that the relations they connect are in the same connected component
	 * and removes the hyperedges that cannot be connected.
	 */
	public void findAndRemoveUnconnectedHypEdges(){
		if(allConnected)
			return;
		
		int numCost0= 0;
		HGHyperEdge e,unconnectedE;
		ArrayList<HGHyperEdge> missingConnections= new ArrayList<HGHyperEdge>();
		
		for(int j=0;j<hyperEdges.size();j++){
			e= hyperEdges.get(j);
			if(!e.isLeftConnected()){ /*compute the connected component containing cc1*/
				// The right side is pre-marked as visited, so the search from the first left
				// relation cannot pass through it.
				BitSet visitedNodes= (BitSet)e.getRightRelations().clone();
				depthFirstTraverse(e.getLeftRelations().nextSetBit(0),visitedNodes);
				/*check if all nodes of cc1 were visited*/
				BitSet connectedSet= (BitSet)visitedNodes.clone();
				connectedSet.and(e.getLeftRelations());
				if(connectedSet.equals(e.getLeftRelations())) /*all left relations were reached*/
					e.setLeftConnected();
				else{
					// The partial component is the visited set minus the right relations. For
					// example, with left {0,2}, right {1} and 0 reaching only 3, the first left
					// set is {0,3} and 2 becomes an orphan.
					BitSet partialLeftSet= (BitSet)e.getRightRelations().clone();
					partialLeftSet.flip(0,nodes.length);
					partialLeftSet.and(visitedNodes);
					e.addLeftSet(partialLeftSet);
					/*BitSet array leftSets already contains one subset*/
					BitSet orphans= (BitSet)visitedNodes.clone();
					
					orphans.flip(0,nodes.length);
					orphans.and(e.getLeftRelations());
					
					// Each orphan starts a fresh traversal, but visitedNodes accumulates, so later
					// left sets also hold the earlier components.
					visitedNodes= (BitSet)e.getRightRelations().clone();
					int index= orphans.nextSetBit(0);
					while(index >= 0){
						depthFirstTraverse(index,visitedNodes);
						partialLeftSet= (BitSet)e.getRightRelations().clone();
						partialLeftSet.flip(0,nodes.length);
						partialLeftSet.and(visitedNodes);
						e.addLeftSet(partialLeftSet);
						partialLeftSet= (BitSet)visitedNodes.clone();
						partialLeftSet.flip(0,nodes.length); /*take complement of visitedNodes*/
						orphans.and(partialLeftSet);
						index= orphans.nextSetBit(0);
					}
				}
			}
			/*now repeat for the right connected component*/
			if(!e.isRightConnected()){ /*compute the connected component containing cc2*/
				BitSet visitedNodes= (BitSet)e.getLeftRelations().clone();
				depthFirstTraverse(e.getRightRelations().nextSetBit(0),visitedNodes);
				/*check if all nodes of cc2 were visited*/
				BitSet connectedSet= (BitSet)visitedNodes.clone();
				connectedSet.and(e.getRightRelations());
				if(connectedSet.equals(e.getRightRelations())) /*all right relations were reached*/
					e.setRightConnected();
				else{
					BitSet partialLeftSet= (BitSet)e.getLeftRelations().clone();
					partialLeftSet.flip(0,nodes.length);
					partialLeftSet.and(visitedNodes);
					e.addRightSet(partialLeftSet);
					/*BitSet array rightSets already contains one subset*/
					BitSet orphans= (BitSet)visitedNodes.clone();
					
					orphans.flip(0,nodes.length);
					orphans.and(e.getRightRelations());
					
					visitedNodes= (BitSet)e.getLeftRelations().clone();
					int index= orphans.nextSetBit(0);
					while(index >= 0){
						depthFirstTraverse(index,visitedNodes);
						partialLeftSet= (BitSet)e.getLeftRelations().clone();
						partialLeftSet.flip(0,nodes.length);
						partialLeftSet.and(visitedNodes);
						e.addRightSet(partialLeftSet);
						partialLeftSet= (BitSet)visitedNodes.clone();
						partialLeftSet.flip(0,nodes.length); /*take complement of visitedNodes*/
						orphans.and(partialLeftSet);
						index= orphans.nextSetBit(0);
					}
				}
			}
			if(!e.isConnected()){
				numCost0++;
				missingConnections.add(e);
			}
		}
		/*First, for each hyperedge already connected, verify if it connects any
		 * of the left or right subsets of any of missing connected hyperedges*/
		for(int j=0;j<hyperEdges.size() && numCost0>0;j++){
			e= hyperEdges.get(j);
			if(e.isConnected()){
				/*look at all hyperedges in missingConnections to see if e's connected component
				helps bridge a gap*/
				numCost0= addConnections(e,missingConnections,numCost0);
			}
		}
		/*Finally prune out all the hyperedges that still are not connected*/
		if(numCost0>0){
			int numEdges= hyperEdges.size();
			for(int j=0;j<numEdges;j++){
				e= hyperEdges.get(j);
				if(!e.isConnected()){
					unconnectedE= hyperEdges.get(j);
					LQJoinNode n= joinList.get(unconnectedE.getPosition());
					if(n.getSelNode()!=null)
						n.getSelNode().setComplexJoin(null);
					hyperEdges.remove(j);
					numEdges--;
					j--;
				}
			}
		}
	}
	
	/**Uses the relations of e to merge the partial left/right sets of the
	 * unconnected hyperedges in bridgeEdges. Returns the number of hyperedges
	 * that still are not connected.
	 */
	public int addConnections(HGHyperEdge e, ArrayList<HGHyperEdge> bridgeEdges, 
			int numMissingConnections){
		HGHyperEdge bridgeEdge;
		ArrayList auxList;
		BitSet bridgingSet;
		
		int numCost0= numMissingConnections;
		BitSet eRelations= (BitSet)e.getLeftRelations().clone();
		eRelations.or(e.getRightRelations());
		int eIndex;
		for(int k=0;k<bridgeEdges.size() && numCost0>0;k++){
			// Rebuilt from eRelations on each pass, so it is effectively a copy of e's relations.
			bridgingSet=  new BitSet(nodes.length);
			eIndex= eRelations.nextSetBit(0);
			while(eIndex >= 0){
				bridgingSet.set(eIndex);
				eIndex= eRelations.nextSetBit(eIndex+1);
			}
			
			if(!bridgeEdges.get(k).isConnected()){
				bridgeEdge= bridgeEdges.get(k);
				if(!bridgeEdge.isLeftConnected()){ /*check leftRelations*/
					auxList= bridgeEdge.getLeftSets();
					BitSet aux= new BitSet(nodes.length);
					for(int j=0;j<auxList.size();j++)
						if(bridgingSet.intersects((BitSet)auxList.get(j))){
							aux.or((BitSet)auxList.get(j));
							auxList.remove(j);
							j--;
						}

					// Reaches size 0 only when every partial set intersected e. The merged aux set
					// is then dropped, because the side is whole.
					if(auxList.size()==0){ 
						bridgeEdge.setLeftConnected();
					}else if(!aux.isEmpty())
						auxList.add(aux);
				}
				
				if(!bridgeEdge.isRightConnected()){ /*check rightRelations*/
					auxList= bridgeEdge.getRightSets();
					BitSet aux= new BitSet(nodes.length);
					for(int j=0;j<auxList.size();j++)
						if(bridgingSet.intersects((BitSet)auxList.get(j))){
							aux.or((BitSet)auxList.get(j));
							auxList.remove(j);
							j--;
						}

					if(auxList.size()==0){ 
						bridgeEdge.setRightConnected();
					}else if(!aux.isEmpty())
						auxList.add(aux);
				}
				
				if(bridgeEdge.isConnected()){
					numCost0--;
					numCost0= addConnections(bridgeEdge,bridgeEdges,numCost0);
				}
			}
		}
		return numCost0;
	}
	
	/**
	 * A hyperedge flagged mayConflict is removed if it conflicts with any unflagged hyperedge. The
	 * flag is cleared either way, so a later call leaves the edge alone.
	 */
	public void removeConflictingHyperEdges(){
		HGHyperEdge e1, e2;

		LQJoinNode n1,n2;
		for(int i=0;i<hyperEdges.size();i++){
			e1= hyperEdges.get(i);
			n1= joinList.get(e1.getPosition());
			if(n1.mayConflict){
				for(int j=0;j<hyperEdges.size();j++){
					e2= hyperEdges.get(j);
					n2= joinList.get(e2.getPosition());
					if(!n2.mayConflict){
						if(edgesConflict(e1,e2)){
							if(n1.getSelNode()!=null)
								n1.getSelNode().setComplexJoin(null);
							// i-- pairs with the removal so the next edge is not skipped. The
							// break leaves the inner loop over the now-shifted list.
							hyperEdges.remove(i);
							i--;
							break;
						}
					}
				}					
				n1.setMayConflict(false);
			}
		}
	}
	/**
	 * Two hyperedges conflict when their sides overlap in at least three of the four left/right
	 * pairings.
	 */
	private boolean edgesConflict(HGHyperEdge e1, HGHyperEdge e2){
		int count= 0;
		if(e1.getLeftRelations().intersects(e2.getLeftRelations()))
			count++;
		if(e1.getLeftRelations().intersects(e2.getRightRelations()))
			count++;
		if(e1.getRightRelations().intersects(e2.getLeftRelations()))
			count++;
		if(e1.getRightRelations().intersects(e2.getRightRelations()))
			count++;
		
		if(count>2)
			return true;
		return false;
	}
	/**Returns the nodes for the relations whose bits are set
	 * 
	 */
	public ArrayList<HGNode> bitSetToList(BitSet bitSet){
		ArrayList<HGNode> retList= new ArrayList<HGNode>();
		int index = bitSet.nextSetBit(0);
		while(index >= 0){
			retList.add(nodes[index]);
			index= bitSet.nextSetBit(index+1);
		}
		return retList;
	}
	
	public BitSet listToBitSet(ArrayList<HGNode> list){
		BitSet bitSet= new BitSet(nodes.length);
		for(int i=0;i<list.size();i++)
			bitSet.set(list.get(i).getPosition());
		
		return bitSet;
	}
	/**From the connected subgraph represented by the list argument, computes
	 * the neighborhood of such subgraph, restricted to the set of vertices
	 * represented in restricted.
	 */
	public BitSet neighbourhood(ArrayList<HGNode> subGraph, BitSet cr, BitSet restricted){
		BitSet progResult= new BitSet(nodes.length); /*the result*/
		BitSet auxCR= (BitSet)cr.clone();
		int i;
		
		auxCR.flip(0,nodes.length);
		auxCR.and(restricted);
		for(i=0;i<subGraph.size();i++)
			progResult.or(subGraph.get(i).getNodes());
		/*by now only vertices are contained, so they must be restricted to auxCR*/
		progResult.and(auxCR);
		
		/*Now work with hyperedges: check either sides if all relations 
		 * in a side are contained in cr and all relations in the other side are 
		 * contained in auxCR
		 */
		BitSet e;
		BitSet relations, relations1, restrictedBS, otherBS;
		ArrayList<BitSet> hyperRels= new ArrayList<BitSet>();
		// Each hyperedge is visited twice: even i starts from its left side and odd i from its
		// right side.
		for(i=0;(i/2)<hyperEdges.size();i++){
			if(i%2==0){ /*the left hyperedge is the starting point*/
				e= hyperEdges.get(i/2).getLeftRelations();
				restrictedBS= hyperEdges.get(i/2).getLeftRelations(); /*used for comparing*/
				otherBS= hyperEdges.get(i/2).getRightRelations();
			}else{ /*the right hyperedge is the starting point*/
				e= hyperEdges.get(i/2).getRightRelations();
				restrictedBS= hyperEdges.get(i/2).getRightRelations(); /*restrictedBS used for comparing*/
				otherBS= hyperEdges.get(i/2).getLeftRelations();
			}
			/*define relations as the next set of vertices, restricted to either cr or auxCR*/
			relations= (BitSet)e.clone();
			relations1= (BitSet)otherBS.clone();
			/*check either containment constraint*/
			
			relations.and(cr);
		
			// The starting side must lie wholly inside cr.
			if(relations.equals(restrictedBS)){
				/*first part is satisfied, now check second part*/
				relations1.and(auxCR);
				// The far side must lie wholly outside cr, inside restricted, and must not touch
				// any simple-edge neighbour found so far.
				if(relations1.equals(otherBS)&&!relations1.intersects(progResult)){
					/*update the hyperedges list, take out any set that contains relations1 and push relations in this set*/
					int j=0;
					// Keeps only minimal far sides. A candidate that contains an existing set is
					// dropped, and existing sets that contain the candidate are removed.
					while(j<hyperRels.size()){
						// get(0, n) returns a copy, so the and() below leaves the stored set
						// unchanged.
						BitSet aux= hyperRels.get(j).get(0,nodes.length);
						aux.and(relations1);
						if(aux.equals(hyperRels.get(j)))
							break; /*relations1 already in a set somewhere*/
						else if(aux.equals(relations1)){ /*the current set is contained in relations1*/
							hyperRels.remove(j);
							continue;
						}
						j++;
					}
					if(j==hyperRels.size()) /*it wasn't found in the available hyperedges, must be added*/
						hyperRels.add(relations1);
				}
			}
		}

		/*finally, for each hyperedge set in hyperRel , place the nodes that represent them
		 * in the resulting BitSet*/
		for(i=0;i<hyperRels.size();i++)
			progResult.set(hyperRels.get(i).nextSetBit(0));

		return progResult;
	}
	
	/**The heart of the optimization module. This optimizes the second phase
	 * by re-arranging the join search space. It produces the most efficient
	 * sublan, and it generally is inserted instead of the original sublan.
	 * 
	 * IMPORTANT NOTE: In case the optimization fails, the original sub plan is
	 * returned.
	 */
	public LQNode solve() throws java.sql.SQLException{
		DPNode auxNode;
		BitSet auxKey;
		/*first load the table with the atomic predicate for each relation*/
		for(int i=0;i<nodes.length;i++){
			auxKey= new BitSet(nodes.length);
			auxKey.set(i);
			table.insert(auxKey, new DPNode(nodes[i]));
		}

		/*enumerate the connected subgraphs starting from each relation, in descending order*/
		for(int i=nodes.length-1;i>=0;i--){
			auxKey= new BitSet(nodes.length);
			auxKey.set(i);
			EmitCsg(auxKey);
			BitSet exc= (BitSet)auxKey.clone();
			// Excludes i and every higher-numbered relation, so each subgraph is grown only toward
			// lower indices and is produced once.
			exc.flip(i,nodes.length); /*x=x*-x*/
			EnumerateCsgRec(auxKey,exc);
		}
		BitSet nodeSet= new BitSet(nodes.length);
		nodeSet.flip(0,nodes.length);
		auxNode= table.find(nodeSet);

		// No plan covers all relations. A second pass is tried from findMin's entry, and the
		// original root is returned if the full set is still missing.
		if(auxNode==null){
			int head= this.table.findMin();
			auxKey= DPTable.indexToKey(head);
			BitSet aux= DPTable.indexToKey(this.table.size()-head-1);
			EmitCsg(auxKey);
			EnumerateCsgRec(auxKey,aux);
			auxNode= table.find(nodeSet);
			if(auxNode==null){
				UnityDriver.debug("Cost-based optimization failed. Returning original plan.");
				return this.root;
			}
		}
		LQNode selectedPlan= auxNode.getRoot();
		
		/*if we are optimizing a SetQuery, the bottom node is GATHER. Since opt will never consider this node
		 * it has to be reconstructed so that the optimized sublan can be linked to the corresponding output
		 * object later on
		 */
		if(root.getType()==LQTreeConstants.LQ_JOIN){
			LQNode parent= root.getParent();

			if(parent!=null){
				if(parent.getChild(0)==root)
					parent.setChild(0,selectedPlan);
				else
					parent.setChild(1,selectedPlan);
			}			
		}
		
		return selectedPlan;
	}
	
	public void EnumerateCsgRec(BitSet s, BitSet exc){
		BitSet ns= neighbourhood(bitSetToList(s),s,exc);
		if(ns.cardinality()>0){
			BitSet newExc= (BitSet)ns.clone();
			newExc.flip(0,nodes.length);
			newExc.and(exc); /*new exclusion set*/

			int nrel= ns.nextSetBit(0);
			while(nrel >= 0){
				// s is changed in place and restored after recursion, so callers keep their own
				// set.
				s.set(nrel);
				if(table.find(s)!=null) EmitCsg(s);
				EnumerateCsgRec(s,newExc);
				s.clear(nrel);
				nrel= ns.nextSetBit(nrel+1);
			}
		}
	}
	
	/**Uses DP to produce multinode plans.
	 * 
	 * @param x the set of nodes
	 */
	public void EmitCsg(BitSet x){
		BitSet nx, cmp, exc;
		exc= (BitSet)x.clone();
		// Excludes the lowest relation of x and every relation above it, so each complement is
		// drawn only from lower indices.
		exc.flip(exc.nextSetBit(0),nodes.length); 
		nx= neighbourhood(bitSetToList(x),x,exc); /*note that s1 must NOT be marked < s2*/
		
		int rel= nx.nextSetBit(0);
		cmp= new BitSet(nodes.length);
		while(rel >= 0){
			cmp.set(rel);
			if(connected(x,cmp))
				EmitCsgCmp(x,cmp);
			EnumerateCmpRec(x,cmp,exc);
			cmp.clear(rel);
			rel= nx.nextSetBit(rel+1);
		}
	}
	
	/**
	 * 
	 * @param s1 the subgraph that originally "linked" the cmp along with s1===>s2: must not be modified
	 * @param cmp must be modified
	 * @param exc
	 */
	public void EnumerateCmpRec(BitSet s1, BitSet cmp, BitSet exc){
		BitSet nx= neighbourhood(bitSetToList(cmp),cmp,exc); /*emit connected subgraphs first*/

		int rel= nx.nextSetBit(0);
		while(rel >= 0){
			cmp.set(rel);
			// Only complements already present in the table can be joined.
			if(table.find(cmp)!=null && connected(s1,cmp))
				EmitCsgCmp(s1,cmp);
			cmp.clear(rel);
			rel= nx.nextSetBit(rel+1);
		}
		
		BitSet newExc= (BitSet)nx.clone();
		newExc.flip(0,nodes.length);
		newExc.and(exc); /*new exclusion set*/

		rel=nx.nextSetBit(0);
		while(rel>=0){
			cmp.set(rel);
			EnumerateCmpRec(s1,cmp,newExc);
			cmp.clear(rel);
			rel= nx.nextSetBit(rel+1);
		}
	}
	
	/**
	 * Builds the join of the plans for s1 and s2 from the joins both sides share. The cheaper
	 * result is then kept for their union.
	 */
	public void EmitCsgCmp(BitSet s1, BitSet s2){
		DPNode dp1= table.find(s1);
		DPNode dp2= table.find(s2);
		BitSet superS= (BitSet)s1.clone();
		superS.or(s2);

		BitSet common= (BitSet)dp1.getJoins().clone();
		common.and(dp2.getJoins());

		LQJoinNode compoundJoinNode;
		if(common.cardinality()==1)
			compoundJoinNode=joinList.get(common.nextSetBit(0)).clone();
		else{
			int i= common.nextSetBit(0);
			compoundJoinNode= joinList.get(i).clone();
			while(i>=0){
				LQJoinNode prevJoinNode= compoundJoinNode;
				compoundJoinNode= joinList.get(i).clone();
				if(!LQJoinNode.relatedByTransitivity(prevJoinNode,compoundJoinNode))
					/*if they are related by transitivity, don't bother,
					 * since the other is superset of this one, for sure*/
					compoundJoinNode= mergeJoinNodes(compoundJoinNode,prevJoinNode);
				else if(compoundJoinNode.isTransitiveJoin() && !prevJoinNode.isTransitiveJoin()
						&& common.cardinality()==2)
					/*if the next node is transitive but the one used right now isn't, then
					 * use the non-transitive one
					 */
					compoundJoinNode= prevJoinNode;
					
				i= common.nextSetBit(i+1);
			}			
		}

		/*if the left tables of the join aren't in s1 then switch children*/		
		if(compoundJoinNode.leftTables.intersects(s1)){
			if(compoundJoinNode.children==null){
				compoundJoinNode.addChild(null);
				compoundJoinNode.addChild(null);
			}
			compoundJoinNode.setChild(0,dp1.getRoot());
		    compoundJoinNode.setChild(1,dp2.getRoot());
		}else{
			if(compoundJoinNode.children==null){
				compoundJoinNode.addChild(null);
				compoundJoinNode.addChild(null);
			}			
			compoundJoinNode.setChild(0,dp2.getRoot());
		    compoundJoinNode.setChild(1,dp1.getRoot());
		}
	   compoundJoinNode.computeCost();			

		/*update the dptable*/
		DPNode newDPNode;
		BitSet newJoins;
		
		DPNode dpNode= table.find(superS);
		if(dpNode==null){
			// Starts from the joins pending on exactly one side. Joins present on both sides were
			// consumed by this join.
			newDPNode= new DPNode((LQNode)compoundJoinNode,joinList.size());
			newJoins= (BitSet)dp1.getJoins().clone();
			newJoins.xor(dp2.getJoins());
			/*review the pending joins, see if they are affected*/
			/*a hyperedge becomes applicable when one of its sides is fully contained
			 * in the union of relations in s1 and s2 and the other side lies outside it.
			 * Hyperedges whose both sides intersect the union are cleared.
			 * */
			HGHyperEdge e;
			BitSet bitSet;
			int joinPos;
			for(int k=0;k<hyperEdges.size();k++){
				e= hyperEdges.get(k);
				joinPos= e.getPosition();
				// A hyperedge is kept pending only when one side is wholly inside the union and
				// the other side lies outside it. Otherwise it is cleared.
				if(!e.getRightRelations().intersects(superS)){
					bitSet= (BitSet)e.getLeftRelations().clone();
					bitSet.and(superS);
					if(bitSet.equals(e.getLeftRelations())){							
						newJoins.set(joinPos);
					}
				}else if(!e.getLeftRelations().intersects(superS)){
					bitSet= (BitSet)e.getRightRelations().clone();
					bitSet.and(superS);
					if(bitSet.equals(e.getRightRelations()))
						newJoins.set(joinPos);
					else 
						newJoins.clear(joinPos);
				}else
					newJoins.clear(joinPos);
			}
			newDPNode.setJoins(newJoins);
			table.insert(superS,newDPNode);
		}else{
			// When the entry already exists, its pending-join set is not recomputed. Only the plan
			// is replaced, and only if it is cheaper.
			if(compoundJoinNode.getCost()< dpNode.getRoot().getCost())
				table.update(superS,compoundJoinNode);
		}

		/*take the commutativity into account*/
		if(!compoundJoinNode.isOuterJoin() 
				||(compoundJoinNode.isLeftOuterJoin() && compoundJoinNode.isRightOuterJoin())){
			LQJoinNode symJoinNode= compoundJoinNode.clone();
			symJoinNode.setChild(0,compoundJoinNode.getChild(1));
			symJoinNode.setChild(1,compoundJoinNode.getChild(0));
			symJoinNode.computeCost();
			if(symJoinNode.getCost()<table.currentCost(superS))
				table.update(superS,symJoinNode);
		}
	}
	
	/*checks if there is a join between two disjoint sets of relations
	 * this function should be called only after both DPNodes have been inserted*/
	public boolean connected(BitSet s1, BitSet s2){
		DPNode dp1= table.find(s1);
		DPNode dp2= table.find(s2);
		BitSet common= (BitSet)dp1.getJoins().clone();
		common.and(dp2.getJoins());

		if(common.cardinality()==0)
			return false;
		return true;
	}

	/**It merges the two join nodes conditions, creating a new complex join. 
	 * 
	 * 
	 * @param ln1 joinNode to be merged
	 * @param ln2 joinNode to be merged
	 * @return the complex joinNode for these two appearing in a query
	 */
	public LQJoinNode mergeJoinNodes(LQJoinNode ln1, LQJoinNode ln2){
		// This is a reference comparison: only the identical condition object counts as the same.
		if(ln1.getCondition()==ln2.getCondition()) /*same condition, nothing to merge*/
			return ln1;
		/*create a new and node*/
		LQJoinNode newJoinNode= ln1.clone();
		LQCondNode andNode= new LQCondNode();
		// Type 111 marks an AND node. The merged join keeps ln1's left and right tables.
		andNode.setType(LQTreeConstants.LQ_AND);
		andNode.setContent("AND");
		andNode.addChild(ln1.getCondition());
		andNode.addChild(ln2.getCondition());
		andNode.setParent(newJoinNode);
		newJoinNode.setCondition(andNode);
		if(ln1.getFilterCondition()!=null && ln2.getFilterCondition()!=null){
			LQCondNode newAndNode= new LQCondNode();
			newAndNode.setType(LQTreeConstants.LQ_AND);
			newAndNode.setContent("AND");
			newAndNode.addChild(ln1.getFilterCondition());
			newAndNode.addChild(ln2.getFilterCondition());
			newJoinNode.setFilterCondition(newAndNode);
		}else if(ln1.getFilterCondition()!=null)
			newJoinNode.setFilterCondition(ln1.getFilterCondition());
		else if(ln2.getFilterCondition()!=null)
			newJoinNode.setFilterCondition(ln2.getFilterCondition());

		newJoinNode.setLeftTables(ln1.getLeftTables());
		newJoinNode.setRightTables(ln1.getRightTables());
		
		/*the merged join is complex if either one is*/
		if(ln1.isComplexJoin || ln2.isComplexJoin)
			newJoinNode.isComplexJoin= true;
		
		return newJoinNode;
	}	
}
