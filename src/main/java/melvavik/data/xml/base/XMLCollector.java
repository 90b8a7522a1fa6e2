package melvavik.data.xml.base;

import org.w3c.dom.Node;

/**
 * A field value that loads itself from an XML element.
 */
public interface XMLCollector
{
	void load(Node node);
}
