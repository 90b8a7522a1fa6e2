/*
 * Holds a name and a string value taken from one element, with typed getters that parse the value
 * on each call. Number getters return 0 when the text does not parse.
 */
package melvavik.data.xml.base;

import org.w3c.dom.Node;

public class XMLSimpleObject extends XMLObject
{
    protected String _value;
    private String _name;
    
    public XMLSimpleObject()
    {
    }
    
    public XMLSimpleObject(String name, String value)
    {
        _value = value;
        _name = name;
    }
    
    public XMLSimpleObject(String value)
    {
        _value = value;
    }
    
    public String getName()
    {
        return _name;
    }
    
    protected String getValue()
    {
        return _value;
    }
    
    @Override
    protected void readNode(Node node, boolean isRoot)
    {
        // Only the element itself is read, not its children. Text content is the default. A
        // "value" attribute, when present, overrides it.
        if (!isRoot)
            return;
        _value = node.getTextContent();
        // getAttributes returns null for nodes that are not elements, and then only the text
        // content is kept.
        if(node.getAttributes() != null)
        {
            // A "name" attribute sets the name, which otherwise stays as given to the constructor.
            if (node.getAttributes().getNamedItem("name") != null)
                _name = node.getAttributes().getNamedItem("name").getNodeValue();
            if(node.getAttributes().getNamedItem("value") != null)
                _value = node.getAttributes().getNamedItem("value").getNodeValue();            
        }
    }
    
    
    public String getStrValue()
    {
        return getValue();
    }
    
    public int getIntValue()
    {
        try {
            String val =  getValue(); 
            // Only a lowercase "0x" prefix selects hex. "0x1F" becomes "1F" and parses as 31.
            // Because replace removes every "0x", a malformed string falls through to 0.
            if( val.startsWith("0x") )
                return Integer.parseInt(val.replace("0x", ""),16);
            else
                return Integer.parseInt(val);
        }
        catch(NumberFormatException e)
        {
            // An unparseable value is indistinguishable from a literal "0".
            return 0;
        }
    }
    
    public long getLongValue()
    {
        try {
            // Unlike getIntValue, no hex prefix is recognised here.
            return Long.parseLong(getValue());
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }
    
    public double getDoubleValue()
    {
        try {
            return Double.parseDouble(getValue());
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }
    
    public float getFloatValue()
    {
        try {
            return Float.parseFloat(getValue());
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }
}
