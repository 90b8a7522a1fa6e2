package melvavik.data.xml.base;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML list read from a file. From the root element down, createNew decides for each element:
 * this descends into its children, null skips it (the root is a container and is always
 * descended into), another object is loaded from the element and handed to addObject.
 */
public abstract class XMLFile extends XMLList
{
	public boolean parseFile(File file)
	{
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			parseElement(root, true);
			return true;
		}
		catch (Exception e)
		{
			System.err.println("Error parsing " + file + ":");
			e.printStackTrace();
			return false;
		}
	}

	private void parseElement(Node node, boolean isRoot)
	{
		XMLObject obj = createNew(node.getNodeName(), node.getAttributes());
		if (obj == this || (obj == null && isRoot))
		{
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE)
					parseElement(n, false);
		}
		else if (obj != null)
		{
			obj.load(node);
			addObject(obj);
		}
	}
}
