/*
 * Fills the annotated fields of a subclass from a DOM element by reflection. On the first load of
 * a class, the hierarchy is scanned once and each XmlField field is grouped under the node name it
 * reads from, and the result is cached for that class. Each load then sets the fields bound to the
 * element itself, calls readNode on the element, and handles every child in turn. For each child
 * it sets the fields bound to the child's name and calls readNode on element children. Finally it
 * marks the object loaded and calls onLoadImpl.
 */
package melvavik.data.xml.base;

import melvavik.annotations.XmlField;
import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;
import melvavik.json.JSONObject;
import melvavik.utils.JarUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public abstract class XMLObject
{
    /**
     * Key for fields with no nodeName, which are read from the element being loaded rather than
     * from a child.
     */
    public static final String NODE = "**NODE**";

	/**
	 * Per concrete class, maps node name to field wrappers. It is built on the first load of that
	 * class and then shared by every instance of it; recycle empties it.
	 */
	private static Map<Class<? extends XMLObject>, Map<String, Collection<XMLFieldWrapper>>> _fieldMap = new HashMap<Class<? extends XMLObject>, Map<String, Collection<XMLFieldWrapper>>>();

	private static class XMLFieldWrapper
	{
		private Field _f;
		private String _prop;
		private Method _setter;

		/**
		 * The setter is looked up by name on the owner's class. If it is not found, this only
		 * logs, and the field falls back to the JSONObject or transformer path in set.
		 */
		public XMLFieldWrapper(Field f, XMLObject owner)
		{
			_f = f;
			XmlField info = f.getAnnotation(XmlField.class);
			_prop = info.propertyName();

			if (!info.set().isEmpty())
			{
				Class<?> cl = owner.getClass();
                _setter = JarUtils.getMethod(cl, info.set());
                if(_setter != null)
    				_setter.setAccessible(true);
                else
                    System.err.println("Can't find method "+info.set()+" for field "+f.getName()+" in "+owner.getClass().getName());
			}
		}		

        public void set(Node node, XMLObject obj)
		{
			try
			{
				// The field's current value decides the path, so a nested XMLObject or
				// XMLCollector field must already hold an instance to be loaded recursively.
				Object o = _f.get(obj);
				if (o instanceof XMLObject)
					((XMLObject) o).load(node);
				else if (o instanceof XMLCollector)
					((XMLCollector) o).load(node);
                else
                {
    				Object value = node.getTextContent();
					// With a propertyName, the attribute replaces the text content, and a missing
					// attribute leaves the field untouched.
					if (!_prop.isEmpty())
					{
						Node n = node.getAttributes().getNamedItem(_prop);
						if(n == null)
                            return;
                        else
                            value = n.getNodeValue();
					}                                                                            
					
                    if (_setter != null)
					{
						// A setter whose first parameter is a Node receives the node itself
						// instead of the string.
						if (_setter.getParameterTypes()[0] == Node.class)
							value = node;
						// An empty or absent value never overwrites the field's default.
						if (value == null || value.toString().isEmpty())
                            return;
						
                        if (Modifier.isStatic(_setter.getModifiers()))
							value = _setter.invoke(null, value);
                        else
                            value = _setter.invoke(obj, value);
                            
                        // The setter's return value becomes the field value, so a setter returning
                        // null, or a void setter, leaves the field as it is.
                        if (value != null)
						    _f.set(obj, value);
					}
					else
					{
						if (value == null || value.toString().isEmpty())
                            return;
                                            
						// An existing JSONObject instance is filled in place instead of being
						// replaced.
						if (o instanceof JSONObject)
							JSONObject.load(o, value.toString());
						else
						{
                            PropertyTransformer<?> t = TransformFactory.getTransformer(_f);
                            if(t != null)
                                _f.set(obj, t.transform(value.toString(), _f, obj));
                            else
    							throw new Exception("Transformer for type "+_f.getType().getName()+" does not exists");
						}                                                             
					}                                                             
                }
			}
			catch(Exception e)
			{
				// Any failure only logs, so the remaining fields and children are still processed.
				System.err.println("Error setting field "+_f.getName()+" in "+obj.getClass().getSimpleName()+":");
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Sets element-bound fields first, then calls readNode on the root, then processes the
	 * children in document order. A child name that repeats sets its fields once per occurrence,
	 * so for plain values the last matching child's value remains.
	 */
	@SuppressWarnings("unchecked")
	public void load(Node node)
	{
		Map<String, Collection<XMLFieldWrapper>> nodes = _fieldMap.get(getClass());
				
		if (nodes == null)
		{
			nodes = new HashMap<String, Collection<XMLFieldWrapper>>();
			_fieldMap.put(getClass(), nodes);
						
			Class<?> cl = getClass();
			// Walks from the concrete class up to, but excluding, XMLObject. Subclass fields are
			// therefore added to each bucket before superclass fields and are set first.
			while (cl != XMLObject.class)
			{   
				for (Field f : cl.getDeclaredFields())
				{
					try
					{
						if (f.isAnnotationPresent(XmlField.class))
						{
							f.setAccessible(true);
							
							String nodeName = f.getAnnotation(XmlField.class).nodeName();
							if(nodeName.isEmpty())
                                nodeName = NODE;
							
							Collection<XMLFieldWrapper> fields = nodes.get(nodeName);
							if (fields == null)
							{
								fields = new ArrayList<XMLFieldWrapper>();
								nodes.put(nodeName, fields);
							}
							fields.add(new XMLFieldWrapper(f, this));
						}
					}	
					catch (Exception e)
					{
						System.err.println("Error while building field list for "+cl.getName()+":");
						e.printStackTrace();
						return;
					}
				}
				cl = cl.getSuperclass();
			}
		}
        
		Collection<XMLFieldWrapper> fields = nodes.get(NODE);
		if (fields != null)
		{
			for(XMLFieldWrapper f : fields)
				f.set(node, this);
		}
		
		readNode(node, true);
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
		{
			fields = nodes.get(n.getNodeName());
			if (fields != null)
			{
				for(XMLFieldWrapper f : fields)
					f.set(n, this);
			}
			// Text and comment children are never passed to readNode.
			if (n.getNodeType() == Node.ELEMENT_NODE)
				readNode(n, false);
		}						
        
        // The flag is set before onLoadImpl runs, so onLoad already sees isLoaded return true.
        _loaded = true;
        onLoadImpl();
	}
	
    /**
     * Called once with isRoot true for the element, then with false for each element child.
     */
    protected void readNode(Node node, boolean isRoot)
	{}
	
    protected void onLoadImpl()
    {
        onLoad();
    }
	
    protected void onLoad()
    {
    }
    
    private boolean _loaded;
    
    public boolean isLoaded()
    {
        return _loaded;
    }
    
    /**
     * After this, the next load of each class rescans its fields and looks up its setters again.
     */
    public static void recycle()
    {
        _fieldMap.clear();
    }    
}
