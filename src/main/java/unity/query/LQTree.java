/*
 * Holds the root of a local query plan and a list of join nodes, and offers recursive printing and
 * parent linking for any node tree. The static printers walk children depth first, indenting four
 * spaces per level; validateTree sets each node's parent field from the child lists, since parent
 * links are not kept up to date while the tree is built.
 */
package unity.query;

import java.io.Serializable;
import java.util.ArrayList;

import unity.util.StringFunc;

/* 	The parent-of information maintained here is lazy. This is because given a tree, it is easy
 *  to build the parent-of information. Moreover, lqt may not have the parent-of information,
 *  hence we use lazy parent-of information.
 */

/**
 * LQTree represents a Local Query Plan. 
 */
public class LQTree implements Serializable, LQTreeConstants {
    
    private static final long serialVersionUID = 1L;
    /* Root of the Local Query Tree */
    
    private LQNode lqtroot;
    private ArrayList<LQJoinNode> joinList;

    public LQTree(LQNode root) {
        this.lqtroot = root;
        joinList = new ArrayList<LQJoinNode>();
    }
    
    public LQNode getRoot() {
        return this.lqtroot;
    }
    
    public ArrayList<LQJoinNode> getJoinList() {
        return this.joinList;
    }
    
    public void setJoinList(ArrayList<LQJoinNode> joins) {
        this.joinList = joins;
    }
    
    public void setRoot(LQNode root) {
        this.lqtroot = root;
    }
    
    public static void printProgressTree(LQNode root) {
        printPTree(root,1);
    }
    
    public static void printPTree(LQNode root, int level) {
        
        // Nodes without a built operator, and their whole subtrees, are skipped.
        if (root.getOperator() == null) return;
        int totalRows = root.numTuples();
        long progress = root.getOperator().getRowsOutput();
        int percentage = 0;
        // Percentage is rows output so far over the node's estimated tuples, e.g. 250 of 1000
        // gives 25; the product is taken in long so progress*100 cannot overflow, and a zero or
        // negative estimate leaves 0 instead of dividing by zero.
        if (totalRows > 0) percentage = (int)((progress * 100L)/totalRows);
        System.out.println(StringFunc.spaces(level*4) + root.toString() + " Progress: "+progress+" / "+totalRows+" ("+percentage+"%)");
        // Indentation grows only below nodes with more than one child, so a chain of single-child
        // nodes prints at one level.
        if (root.getNumChildren() > 1) level++;
        for (int i = 0; i < root.getNumChildren(); i++) {
            printPTree(root.getChild(i),level);
        }
    }
    
    
    public void print() {
        printTree(this.lqtroot,0);
    }
    
    public static void printTree(LQNode root,int level) {
        
        System.out.println(StringFunc.spaces(level*4) + root.toString());
        level++;
        for (int i = 0; i < root.getNumChildren(); i++) {
            printTree(root.getChild(i),level);
        }
    }
    
    public static void printTree(LQNode root,int level, StringBuilder s) {
        
        s.append(StringFunc.spaces(level*4) + root.toString());
        s.append('\n');
        level++;
        for (int i = 0; i < root.getNumChildren(); i++) {
            printTree(root.getChild(i),level,s);
        }
    }
    
    /**
     *
     * Prints the LQTree
     */
    public String toString() {
        StringBuilder strBuf = new StringBuilder(100);
        printTree(this.lqtroot,0,strBuf);
        
        return strBuf.toString();
    }
    
    public static void validateTree(LQNode root) {
        if (root == null) return;
        for (int i = 0; i < root.getNumChildren(); i++) {
            LQNode temp = root.getChild(i);
            temp.parent = root;
            validateTree(temp);
        }
    }
}
