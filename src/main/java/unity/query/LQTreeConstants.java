package unity.query;

/**
 * Node type codes of the logical query tree. Nodes store the plain int values; the names are
 * prefixed so that they are not hidden by the fields of LQNode and its subclasses.
 */
public interface LQTreeConstants {
    /**
     * Each code must differ from every other, because Optimizer tells node kinds apart by
     * comparing getType() with these values.
     */
    int LQ_PROJ = 1;
    int LQ_SEL = 2;
    int LQ_ORDERBY = 4;
    int LQ_GROUPBY = 5;
    int LQ_SUBQUERY = 17;
    int LQ_FIELD = 100;
    int LQ_TEXT = 101;
    int LQ_ALIAS = 103;
    int LQ_NUMBER = 104;
    int LQ_OR = 110;
    int LQ_AND = 111;
    int LQ_NOT = 112;
    int LQ_COMPARISON = 114;
    int LQ_XOR = 118;
    int LQ_ARITH = 120;
    int LQ_AGGREGATE = 125;
    int LQ_FUNCTION = 126;
    int LQ_DECIMAL = 127;
    int LQ_EXISTS = 135;
    int LQ_INTERVAL = 143;
    int LQ_CONSTANT_PRED = 151;
    int LQ_PRODUCT = 201;
    int LQ_JOIN = 207;
}
