package unity.parser;

/**
 * An identifier found in a parse tree by the validator: its text, the alias given to it, and the
 * node it came from (an As node when the alias names an expression).
 */
class ParsedIdentifier {
    String name;
    String aliasName;
    SimpleNode parseNode;
}
