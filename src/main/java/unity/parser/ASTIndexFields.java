/*
 * Parse-tree node adding nothing beyond SimpleNode's two constructors.
 */
package unity.parser;

class ASTIndexFields extends SimpleNode {
    
    public ASTIndexFields(int i) {
        super(i);
    }
    
    public ASTIndexFields(uql p, int id) {
        super(p, id);
    }
    
}
