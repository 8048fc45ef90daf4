/*
 * Token kind numbers and their printable images for the parser; as interface fields they are all
 * implicitly public, static and final. tokenImage is indexed by kind, so tokenImage[SELECT], index
 * 8, is "select". Entries in angle brackets stand for token classes rather than fixed text.
 * DEFAULT is a lexical state number, separate from the token kinds, so sharing the value 0 with
 * EOF causes no clash.
 */
package unity.parser;

interface uqlConstants {

    /**
     * Kinds 1 to 7 have no names here. In tokenImage they appear as the space, tab, newline and
     * carriage-return literals, followed by three unnamed kinds.
     */
    int EOF = 0;
    // RegularExpression Id.
    int SELECT = 8;
    int INSERT = 9;
    int INTO = 10;
    int UPDATE = 11;
    int UPSERT = 12;
    int VALUES = 13;
    int SET = 14;
    int DELETE = 15;
    int FROM = 16;
    int WHERE = 17;
    /**
     * ORDERBY, GROUPBY and PARTITIONBY span two words. The first two appear in tokenImage as
     * <ORDERBY> and <GROUPBY>, while PARTITIONBY's image is "partition by".
     */
    int ORDERBY = 18;
    int GROUPBY = 19;
    int IN = 20;
    int ALL = 21;
    int ANY = 22;
    int SOME = 23;
    int EXISTS = 24;
    int DISTINCT = 25;
    int UNION = 26;
    int EXCEPT = 27;
    int MINUS = 28;
    int INTERSECT = 29;
    int AND = 30;
    int OR = 31;
    int NOT = 32;
    int XOR = 33;
    int AS = 34;
    int ASC = 35;
    /**
     * Named DSC, but its image in tokenImage is "DESC"; it and ASC are upper-case, while most
     * keyword images are lower-case.
     */
    int DSC = 36;
    int HAVING = 37;
    int ON = 38;
    int LIKE = 39;
    int OPENPAREN = 40;
    int CLOSEPAREN = 41;
    int IS = 42;
    int NULL = 43;
    int TRUE = 44;
    int FALSE = 45;
    int DFLT = 46;
    int NP = 47;
    int INNER = 48;
    int OUTER = 49;
    int NATURAL = 50;
    int JOIN = 51;
    int CASE = 52;
    int LEFT = 53;
    int RIGHT = 54;
    int FULL = 55;
    int LIMIT = 56;
    int OFFSET = 57;
    int WHEN = 58;
    int THEN = 59;
    int ELSE = 60;
    int END = 61;
    int BETWEEN = 62;
    int INTERVAL = 63;
    int IF = 64;
    int CREATE = 65;
    int DROP = 66;
    int VIEW = 67;
    int TABLE = 68;
    int INDEX = 69;
    int EXPLAIN = 70;
    int PLAN = 71;
    int FOR = 72;
    int TRANSLATE = 73;
    int USING = 74;
    int UNIQUE = 75;
    int OVER = 76;
    int PARTITIONBY = 77;
    int TOP = 78;
    /**
     * From here to DIGIT the kinds are pattern-based, so their images are angle-bracket names
     * rather than literal text.
     */
    int INTEGER_LITERAL = 79;
    int FLOATING_POINT_LITERAL = 80;
    int EXPONENT = 81;
    int STRING_LITERAL = 82;
    int IDENTIFIER = 83;
    int BASEID = 84;
    int DQSTRING = 85;
    int LETTER = 86;
    int DIGIT = 87;
    /**
     * Last named kind. tokenImage continues to index 108 with "TO", "to" and operator or
     * punctuation tokens such as ",", "<>" and "?", which have no named constant in this
     * interface.
     */
    int SEMICOLON = 88;
    // Lexical state.
    int DEFAULT = 0;
    // Literal token values.
    String[] tokenImage = {
        "<EOF>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "<token of kind 5>",
        "<token of kind 6>",
        "<token of kind 7>",
        "\"select\"",
        "\"insert\"",
        "\"into\"",
        "\"update\"",
        "\"upsert\"",
        "\"values\"",
        "\"set\"",
        "\"delete\"",
        "\"from\"",
        "\"where\"",
        "<ORDERBY>",
        "<GROUPBY>",
        "\"in\"",
        "\"all\"",
        "\"any\"",
        "\"some\"",
        "\"exists\"",
        "\"distinct\"",
        "\"union\"",
        "\"except\"",
        "\"minus\"",
        "\"intersect\"",
        "\"and\"",
        "\"or\"",
        "\"not\"",
        "\"xor\"",
        "\"as\"",
        "\"ASC\"",
        "\"DESC\"",
        "\"having\"",
        "\"on\"",
        "\"like\"",
        "\"(\"",
        "\")\"",
        "\"is\"",
        "\"null\"",
        "\"true\"",
        "\"false\"",
        "\"default\"",
        "\"#NP\"",
        "\"inner\"",
        "\"outer\"",
        "\"natural\"",
        "\"join\"",
        "\"case\"",
        "\"left\"",
        "\"right\"",
        "\"full\"",
        "\"limit\"",
        "\"offset\"",
        "\"when\"",
        "\"then\"",
        "\"else\"",
        "\"end\"",
        "\"between\"",
        "\"interval\"",
        "\"if\"",
        "\"create\"",
        "\"drop\"",
        "\"view\"",
        "\"table\"",
        "\"index\"",
        "\"explain\"",
        "\"plan\"",
        "\"for\"",
        "\"translate\"",
        "\"using\"",
        "\"unique\"",
        "\"over\"",
        "\"partition by\"",
        "\"top\"",
        "<INTEGER_LITERAL>",
        "<FLOATING_POINT_LITERAL>",
        "<EXPONENT>",
        "<STRING_LITERAL>",
        "<IDENTIFIER>",
        "<BASEID>",
        "<DQSTRING>",
        "<LETTER>",
        "<DIGIT>",
        "\";\"",
        "\"TO\"",
        "\"to\"",
        "\",\"",
        "\"=\"",
        "\"*\"",
        "\"+\"",
        "\"-\"",
        "\"||\"",
        "\"^\"",
        "\"&\"",
        "\"|\"",
        "\"/\"",
        "\"%\"",
        "\">\"",
        "\">=\"",
        "\"<=\"",
        "\"<\"",
        "\"!=\"",
        "\"<>\"",
        "\"?\"",
    };
}
