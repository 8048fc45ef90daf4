/*
 * Parse-tree node carrying an index type string for display and lookup.
 */
package unity.parser;

class ASTIndex extends SimpleNode {
    
    /**
     * Empty by default, so toString gives " INDEX " until setType is called.
     */
    private String type = "";
    public ASTIndex(int i) {
        super(i);
    }
    
    public ASTIndex(uql p, int id) {
        super(p, id);
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String toString() {
        return type +" INDEX ";
    }
    
    public String getType(){
        return type;
    }
    
}
