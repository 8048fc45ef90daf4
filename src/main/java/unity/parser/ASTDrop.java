/*
 * Parse-tree node that only passes constructor arguments to SimpleNode.
 */
package unity.parser;

class ASTDrop extends SimpleNode{
    public ASTDrop(int i) {
        super(i);
    }
    
    public ASTDrop(uql p, int id){
        super(p,id);
    }
}
