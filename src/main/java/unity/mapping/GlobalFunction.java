/*
 * Holds one function-mapping entry read from an XML element. importXML walks the element's
 * children by name, fills the scalar fields, and builds a FunctionParam list from the children of
 * Params; accessors expose some of the fields. getKey prefers a non-blank signature and otherwise
 * uses the upper-cased name.
 */
package unity.mapping;

import java.util.ArrayList;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

public class GlobalFunction {
	private int id;
	private int unityId;
	private String name;
	private String signature;
	private String exprText;
	private String description;
	private ArrayList<FunctionParam> param;
	private int returnType;
	private boolean sqlStandard;

	public String getDescription() { return description; }
	public int getNumParameters() { 
		if (exprText == null) {
			return 0;
		} 
		// Reports at most one parameter: any number of '?' marks, as in "SUBSTR(?, ?)", still
		// gives 1, and text without '?' gives 0.
		if (exprText.contains("?")) return 1;
		return 0;
	}
	public boolean isSqlStandard() { return sqlStandard; }
	public String getKey() {
		// A null or whitespace-only signature falls back to the name, so "abs" keys as "ABS"; name
		// must then be non-null.
		if (signature == null || signature.trim().equals("")) 
			return name.toUpperCase();
		return signature;
	}
	public int getId() {
		return id;
	}
	
	public int getUnityId()
	{
		return unityId;
	}
	
	public void importXML(Node root)
	{
		
		Node cur = root.getFirstChild();
		while(cur != null)
		{
			String temp = cur.getNodeName();
			// Names match exactly and case-sensitively, and unknown children such as text nodes
			// are skipped; isStandard counts as true when its text contains "tr", as "true" does.
			if(temp.equals("Id"))
				this.id = CommonMethods.getIntName(cur);
			else if(temp.equals("UnityId"))
				this.unityId = CommonMethods.getIntName(cur);
			else if(temp.equals("Name"))
				this.name = CommonMethods.getName(cur);
			else if(temp.equals("Signature"))
				this.signature = CommonMethods.getName(cur);
			else if(temp.equals("ExprText"))
				this.exprText = CommonMethods.getName(cur);
			else if(temp.equals("ReturnType"))
				this.returnType = CommonMethods.getIntName(cur);
			else if(temp.equals("isStandard"))
				this.sqlStandard = CommonMethods.getName(cur).contains("tr");
			else if (temp.equals("Desc"))
				this.description = CommonMethods.getName(cur);
			else if(temp.equals("Params"))
			{
				Node children = cur.getFirstChild();
				

				while(children != null)
				{
					FunctionParam p = new FunctionParam();
					p.importXML(children);
				
					// The list is created lazily, so param stays null unless Params has a child;
					// every child node, whatever its kind, becomes one FunctionParam.
					if(this.param == null)
						this.param = new ArrayList<FunctionParam>();
					
					this.param.add(p);
					children = children.getNextSibling();
				}
				
				
			}
			
			cur = cur.getNextSibling();
		}
		
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getExprText() {
		return exprText;
	}
	public void setExprText(String exprText) {
		this.exprText = exprText;
	}
	public int getReturnType() {
		return returnType;
	}
	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}
	
}
