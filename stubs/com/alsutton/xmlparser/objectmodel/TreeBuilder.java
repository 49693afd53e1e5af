// Replacement for the outside XML parser's tree builder; the JDK's SAX parser does the parsing.
package com.alsutton.xmlparser.objectmodel;

import java.io.Reader;
import java.util.Stack;
import java.util.Vector;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class TreeBuilder
{
	public Node createTree(Reader reader) throws Exception
	{
		final Stack<Node> open = new Stack<Node>();
		final Node root = new Node();
		open.push(root);
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), new DefaultHandler()
		{
			public void startElement(String uri, String local, String qName, Attributes attributes)
			{
				Node node = new Node();
				node.name = qName;
				Node parent = open.peek();
				if(parent.children == null)
				{
					parent.children = new Vector();
				}
				parent.children.addElement(node);
				open.push(node);
			}

			public void endElement(String uri, String local, String qName)
			{
				open.pop();
			}

			public void characters(char[] ch, int start, int length)
			{
				open.peek().text.append(ch, start, length);
			}
		});
		return (Node) root.children.elementAt(0);
	}
}
