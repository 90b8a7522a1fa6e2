package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLList;
import melvavik.data.xml.base.XMLObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;

public abstract class Shape extends XMLList
{
	protected List<Point2D> _points = new ArrayList<>();
	@XmlField(propertyName = "zMin")
	protected int _zMin = Integer.MAX_VALUE;
	@XmlField(propertyName = "zMax")
	protected int _zMax = Integer.MIN_VALUE;
	@XmlField(propertyName = "exclude")
	protected boolean _exclude = false;
	
	/**
	 * Bounds start inverted and are widened only by addObject, so they stay inverted for a shape
	 * with no points.
	 */
	private int _XMin = Integer.MAX_VALUE;
	private int _YMin = Integer.MAX_VALUE;
	
	private int _XMax = Integer.MIN_VALUE;
	private int _YMax = Integer.MIN_VALUE;
	
	public abstract boolean contains(int x, int y);
	
	public abstract boolean intersectsRectangle(int x1, int x2, int y1, int y2);
	
	public boolean isExclude()
	{
		return _exclude;
	}
	
	public abstract int getMiddleX();
	
	public abstract int getMiddleY();
	
	public abstract double getDistanceToZone(int x, int y);
	
	public int getMaxZ()
	{
		return _zMax;
	}
	
	public int getMinZ()
	{
		return _zMin;
	}
	
	public boolean contains(Point3D loc)
	{
		return contains(loc.getX(), loc.getY(), loc.getZ());
	}
	
	public boolean contains(int x, int y, int z)
	{
		return (z >= _zMin) && (z <= _zMax) && contains(x, y);
	}
	
	protected static boolean lineSegmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
	{
		// Returns true whenever the two lines are not parallel, without checking the segment
		// extents, so it reports intersection for any non-parallel pair.
		return (((ax1 - ax2) * (by1 - by2)) - ((ay1 - ay2) * (bx1 - bx2))) != 0;
	}
	
	public abstract Point3D getRandomLocation();
	
	public int getMinX()
	{
		return _XMin;
	}
	
	public int getMinY()
	{
		return _YMin;
	}
	
	public int getMaxX()
	{
		return _XMax;
	}
	
	public int getMaxY()
	{
		return _YMax;
	}
	
	@Override
	protected XMLObject createNew(String nodeName, NamedNodeMap attr)
	{
		if (nodeName.equals("point"))
		{
			return new Point2D();
		}
		
		return null;
	}
	
	@Override
	public void addObject(XMLObject obj)
	{
		// The cast assumes createNew yields only Point2D children.
		final Point2D p = (Point2D) obj;
		
		_XMin = Math.min(_XMin, p.getX());
		_YMin = Math.min(_YMin, p.getY());
		
		_XMax = Math.max(_XMax, p.getX());
		_YMax = Math.max(_YMax, p.getY());
		
		_points.add(p);
	}
	
	public boolean isOk()
	{
		return !_points.isEmpty();
	}
}
