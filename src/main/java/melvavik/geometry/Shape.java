/*
 * Abstract zone built from XML-loaded vertices and an inclusive z band: createNew builds a Point2D
 * for each "point" node, and addObject appends it while widening the bounding box. Subclasses
 * supply the planar tests, and contains(x, y, z) combines them with the z band. The z and box
 * fields start at inverted sentinels, so a shape whose XML sets no z range contains no 3D point.
 */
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
		// Each segment's ends lie on opposite sides of (or on) the other segment's line.
		long d1 = side(bx1, by1, bx2, by2, ax1, ay1), d2 = side(bx1, by1, bx2, by2, ax2, ay2);
		long d3 = side(ax1, ay1, ax2, ay2, bx1, by1), d4 = side(ax1, ay1, ax2, ay2, bx2, by2);
		// Both ends of A on B's line means the segments are collinear, so they meet only when
		// their x ranges and y ranges overlap; touching endpoints count.
		if (d1 == 0 && d2 == 0)
			return Math.max(Math.min(ax1, ax2), Math.min(bx1, bx2)) <= Math.min(Math.max(ax1, ax2), Math.max(bx1, bx2))
				&& Math.max(Math.min(ay1, ay2), Math.min(by1, by2)) <= Math.min(Math.max(ay1, ay2), Math.max(by1, by2));
		return Long.signum(d1) * Long.signum(d2) <= 0 && Long.signum(d3) * Long.signum(d4) <= 0;
	}

	/**
	 * Cross product of (p - 1) with (2 - 1), positive when p lies counterclockwise of the directed
	 * line, e.g. (0,0)->(1,0) with p (0,1) gives 1; longs keep products of int coordinates from
	 * overflowing.
	 */
	private static long side(long x1, long y1, long x2, long y2, long px, long py)
	{
		return (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1);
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
		// Objects other than Point2D fail this cast with ClassCastException.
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
