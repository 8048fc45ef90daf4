package unity.parser;

/**
 * Parse-tree node for INTERVAL value unit. The value expression is the child; the unit is upper case.
 */
class ASTInterval extends SimpleNode {

    private String unit;

    public ASTInterval(int i) {
        super(i);
    }

    public ASTInterval(uql p, int id) {
        super(p, id);
    }

    /**
     * Passed unchanged as the interval type of LQIntervalExpr, so it must already be upper case.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public String toString() {
        return "Interval: "+unit;
    }
}
