// Replacement for the outside XML parser's element node: only what APIClass calls.
package com.alsutton.xmlparser.objectmodel;

import java.util.Vector;

public class Node
{
	public Vector children;
	String name;
	StringBuffer text = new StringBuffer();

	public String getName()
	{
		return name;
	}

	public String getText()
	{
		return text.toString();
	}
}
