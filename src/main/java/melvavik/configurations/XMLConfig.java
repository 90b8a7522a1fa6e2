/*
 * Assigns static fields of a class from an XML file made of "set" elements, each carrying a field
 * name and a value. Loader, an XMLFile subclass, maps the "config" element to itself and "set"
 * elements to NodeSet objects. Each NodeSet added to it is passed to setProperty, which converts
 * the value with a TransformFactory transformer and writes the field. Failures are logged rather
 * than thrown.
 */
package melvavik.configurations;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;
import melvavik.logger.Logger;

import java.io.File;
import java.lang.reflect.Field;

import org.w3c.dom.NamedNodeMap;

public class XMLConfig 
{
	private static Logger _log = Logger.getLogger(XMLConfig.class);
	
	public static void load(Class<?> clazz, File file)
	{
		new Loader().load(file, clazz);
	}
	public static void load(Class<?> clazz, String configFile)
	{
		load(clazz,new File(configFile));
	}
			
	/**
	 * Only fields declared directly on clazz are found, and f.set(null, ...) targets the static
	 * field. A null fieldOwner means ObjectTransformer always builds a new instance here. Any
	 * reflection or transform failure, including access to a private field, ends in the generic
	 * handler and is logged.
	 */
	private static void setProperty(Class<?> clazz,String name, String value)
	{
		try
		{
			Field f = clazz.getDeclaredField(name);
			PropertyTransformer<?> transformer = TransformFactory.getTransformer(f);
			if(transformer != null)
				f.set(null,  transformer.transform(value, f, null));
			else
				_log.error("Don't know how to set falue of "+name+" (datatype "+f.getType().getName()+")");
		}
		catch(NoSuchFieldException e)
		{
			_log.error("No such field " + name);
		}
		catch(Exception e)
		{
			_log.error("Unable to set " + name + " to " + value + ":", e);
		}
	}
	
	private static class Loader extends XMLFile
	{
		private Class<?> _parsedClass;
		
		@Override
		protected XMLObject createNew(String nodeName, NamedNodeMap attr) 
		{
			// Any element name other than "set" or "config" yields null.
			if(nodeName.equals("set"))
				return new NodeSet();
			if(nodeName.equals("config"))
				return this;
			return null;
		}
		
		@Override
		public void addObject(XMLObject obj)
		{
			// Only NodeSet children trigger an assignment; other added objects are ignored.
			if(obj instanceof NodeSet)
			{
				NodeSet node = ((NodeSet) obj);
				setProperty(_parsedClass, node._name, node._value);
			}
		}
		
		/**
		 * _parsedClass must be set before parseFile, because addObject reads it while parsing.
		 */
		public void load(File f,Class<?> parsedClass)
		{
			_parsedClass = parsedClass;
			if(f.exists() && f.isFile())
				parseFile(f);
			else
				_log.error("Unable to load "+f.getName());
		}
		
		private class NodeSet extends XMLObject
		{
			@XmlField(propertyName = "name")
			private String _name;
			
			@XmlField(propertyName="val")
			private String _value;
		}
	}
}
