package unity.parser;

public class SimpleNode implements Node
{
	protected Node parent;
	protected Node[] children;
	protected int id;
	protected uql parser;
	protected Object reference;

	public SimpleNode(int id)
	{
		this.id = id;
	}

	public SimpleNode(uql p, int id)
	{
		this(id);
		parser = p;
	}

	public void jjtOpen()
	{
	}

	public void jjtClose()
	{
	}

	public void jjtSetParent(Node n) { parent = n; }
	public Node jjtGetParent() { return parent; }

	/**
	 * When i is past the end, the array grows to exactly i + 1 slots. Adding children out of order
	 * leaves null gaps that still count as children.
	 */
	public void jjtAddChild(Node n, int i)
	{
		if (children == null)
		{
			children = new Node[i + 1];
		}
		else if (i >= children.length)
		{
			Node c[] = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
	}

	public Node jjtGetChild(int i)
	{
		return children[i];
	}

	public int jjtGetNumChildren()
	{
		// Counts array slots, including null ones.
		return (children == null) ? 0 : children.length;
	}

	/* You can override these two methods in subclasses of SimpleNode to
	customize the way the node appears when the tree is dumped. If
	your output uses more than one line you should override
	toString(String), otherwise overriding toString() is probably all
	you need to do. */
	public String toString() { return uqlTreeConstants.jjtNodeName[id]; }
	public String toString(String prefix) { return prefix + toString(); }

	public void dump(String prefix)
	{
		System.out.println(toString(prefix));
		if (children != null)
			for (int i = 0; i < children.length; ++i)
			{
				SimpleNode n = (SimpleNode)children[i];
				if (n != null)
					n.dump(prefix + " ");
			}
	}

	/**
	 * Needs an existing children array. A position equal to the length appends; a larger one is
	 * ignored. Example: [a, b] with position 1 gives [a, new, b].
	 */
	public void InsertChild(int position, Node newChild)
	{
		if (children.length < position)
			return;	// Can't insert past the bounds of the current children

		Node[] newChildren = new Node[children.length + 1];

		int c = 0;
		for (c=0; c<position; c++)
			newChildren[c] = children[c];

		newChildren[c] = newChild;

		for (; c<children.length; c++)
			newChildren[c+1] = children[c];

		children = newChildren;
	}
	
	/**
	 * Returns null without change when there are no children or p is past the end.
	 */
	public SimpleNode jjtRemoveChild(int p)
	{		
		if(children == null)
			return null;
				
		if(children.length <= p)
			return null;
		
		SimpleNode oldChild = (SimpleNode)children[p];
		
		Node[] newChildren = new Node[children.length - 1];
		int currPos = 0;
		
		for(int c=0; c < children.length; c++)
		{
			if(c != p)
			{
				newChildren[currPos] = children[c];
				currPos++;
			}
		}
		
		children = newChildren;
		
		return oldChild;
	}
	
	/**
	 * Matches by identity, not equals. Returns -1 when absent.
	 */
	public int findChild(Node child)
	{
		for(int c = 0; c < children.length; c++)
		{
			if(children[c] == child)
				return c;
		}
		
		return -1;
	}
	
	/**
	 * Does nothing unless oldChild is a direct child; only the first identical slot is replaced.
	 */
	public void replaceChild(Node oldChild, Node newChild)
	{
		int pos = findChild(oldChild);

		if(pos == -1)
			return;
		
		children[pos] = newChild;
	}
	
	public Object getReference()
	{
		return reference;
	}
	
	public void setReference(Object newReference)
	{
		reference = newReference;
	}
}
