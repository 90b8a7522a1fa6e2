package melvavik.data.xml.base;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XML object whose child elements become objects of their own: createNew makes each one
 * (null skips the element), it is loaded from the element and handed to addObject.
 */
public abstract class XMLList extends XMLObject
{
	protected abstract XMLObject createNew(String nodeName, NamedNodeMap attrs);

	public abstract void addObject(XMLObject obj);

	@Override
	protected void readNode(Node node, boolean isRoot)
	{
		if (isRoot)
			return;
		XMLObject obj = createNew(node.getNodeName(), node.getAttributes());
		if (obj != null && obj != this)
		{
			obj.load(node);
			addObject(obj);
		}
	}
}
