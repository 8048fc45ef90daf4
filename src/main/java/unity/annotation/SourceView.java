package unity.annotation;

import java.util.HashMap;

/**
 * A view defined in unity: a table of the database named "unity" whose rows are given by a query.
 */
public class SourceView extends AnnotatedSourceTable {

    private static final long serialVersionUID = 1L;

    /** The view's SQL text, parsed again when the view is used. */
    private String query;

    /**
     * Creates a view.
     * @param catalog the catalog name (may be null)
     * @param schema the schema name
     * @param viewName the view name
     * @param remarks the comment
     * @param fields the fields (may be null)
     * @param query the view's SQL text
     */
    public SourceView(String catalog, String schema, String viewName, String remarks,
            HashMap<String, SourceField> fields, String query) {
        // A view is always created with a null primary key, so it starts with an empty key.
        super(catalog, schema, viewName, remarks, fields, null);
        this.query = query;
    }

    /** @return the view's SQL text */
    public String getQuery() {
        return query;
    }

    @Override
    String getXMLElementName() {
        return "View";
    }

    @Override
    void exportExtra(StringBuilder buf, String indent) {
        // The Query element is read back by SourceTable.fromXML when the element name is View.
        CommonMethods.appendElement(buf, indent, "Query", query);
    }
}
