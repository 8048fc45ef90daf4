/*
 * Parse-tree node holding a boolean literal's text, set after construction, and reading it as a
 * value.
 */
package unity.parser;

class ASTBoolean extends SimpleNode {
    
    private String name;
    
    public ASTBoolean(int i) {
        super(i);
    }
    
    public ASTBoolean(uql p, int id) {
        super(p, id);
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String toString(){
        return "Boolean: "+name;
    }

    /**
     * The check is case-sensitive: "true" gives true, while "TRUE", "false" or an unset name give
     * false.
     */
    public boolean getValue(){
        if( name != null )
            return name.startsWith("t");
        return false;
    }
    
}
