/*
 * Adds a short z to Point2D, with 3D distance and interpolation overloads, conversions between
 * world coordinates and a 16-unit geo grid, and the OUT_OF_WORLD and CENTER constants. setXYZ is
 * the write path for all three axes; int z values given to the constructors are narrowed to short,
 * so "1 2 40000" stores z = -25536.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;

public class Point3D extends Point2D
{
	private static final long serialVersionUID = -196100825822551596L;
	
	public static final Point3D OUT_OF_WORLD = new Point3D(Integer.MIN_VALUE, Integer.MIN_VALUE, Short.MIN_VALUE);
	public static final Point3D CENTER = new Point3D(0, 0, 0);
	
	/**
	 * Grid origin in world units for geo2world and world2geo; these are mutable statics, so
	 * changing them shifts every conversion.
	 */
	public static int MAP_MIN_X = -163840;
	public static int MAP_MIN_Y = -262144;
	
	@XmlField(propertyName = "z")
	private short _z;
	
	public Point3D()
	{
		this(OUT_OF_WORLD);
	}
	
	public Point3D(int x, int y, int z)
	{
		this(x, y, (short) z);
	}
	
	public Point3D(int x, int y, short z)
	{
		setXYZ(x, y, z);
	}
	
	public Point3D(Point3D src)
	{
		setXYZ(src.getX(), src.getY(), src.getZ());
	}
	
	public Point3D(Point2D src, short z)
	{
		setXYZ(src.getX(), src.getY(), z);
	}
	
	public Point3D(String csv)
	{
		String[] v = csv.split(" ");
		int x = 0;
		int y = 0;
		int z = 0;
		if (v.length >= 1)
		{
			x = Integer.parseInt(v[0]);
		}
		if (v.length >= 2)
		{
			y = Integer.parseInt(v[1]);
		}
		if (v.length > 2)
		{
			z = Integer.parseInt(v[2]);
		}
		setXYZ(x, y, (short) z);
	}
	
	public void setXYZ(Point3D src)
	{
		setXYZ(src.getX(), src.getY(), src.getZ());
	}
	
	public void setXYZ(int x, int y, short z)
	{
		// z is stored before delegating to setXY, so an override of setXY already sees the new z.
		_z = z;
		setXY(x, y);
	}
	
	public final short getZ()
	{
		return _z;
	}
	
	public final void setZ(short z)
	{
		setXYZ(getX(), getY(), z);
	}
	
	/**
	 * This overloads rather than overrides Point2D.distanceTo, so a call through a Point2D-typed
	 * reference measures only x and y.
	 */
	public double distanceTo(int x, int y, short z)
	{
		int dx = x - getX();
		int dy = y - getY();
		int dz = z - getZ();
		return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
	}
	
	public double distanceTo(Point3D dest)
	{
		return distanceTo(dest.getX(), dest.getY(), dest.getZ());
	}
	
	public Point3D getPointForDistance(int x, int y, short z, double distance)
	{
		if (distance == 0)
		{
			return this;
		}
		
		final double fullDistance = distanceTo(x, y, z);
		if (distance >= fullDistance)
		{
			return new Point3D(x, y, z);
		}
		
		if (distance < 0)
		{
			distance = fullDistance + distance;
		}
		
		final double t = distance / fullDistance;
		
		final double dx = x - getX();
		final double dy = y - getY();
		final double dz = z - getZ();
		
		final int newX = (int) (getX() + (dx * t));
		final int newY = (int) (getY() + (dy * t));
		final short newZ = (short) (getZ() + (dz * t));
		
		return new Point3D(newX, newY, newZ);
	}
	
	public Point3D getPointForDistance(Point3D dest, double distance)
	{
		return getPointForDistance(dest.getX(), dest.getY(), dest.getZ(), distance);
	}
	
	@Override
	public int hashCode()
	{
		// Packs the low 16 bits of x above the low 16 bits of y; z is left out, so points
		// differing only in z share a hash while equals still tells them apart.
		return ((getX() << 16) & 0xFFFF0000) | (getY() & 0x0000FFFF);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof Point3D)
		{
			return (getX() == ((Point3D) o).getX()) && (getY() == ((Point3D) o).getY()) && (getZ() == ((Point3D) o).getZ());
		}
		return false;
	}
	
	public boolean equals(int x, int y, int z)
	{
		return (getX() == x) && (getY() == y) && (getZ() == z);
	}
	
	public Point3D geo2world()
	{
		// Each geo cell spans 16 world units and +8 picks its centre: geo x 0 maps to -163840 + 8
		// = -163832, and world2geo maps that back through 8 >> 4 = 0.
		return new Point3D((getX() << 4) + MAP_MIN_X + 8, (getY() << 4) + MAP_MIN_Y + 8, getZ());
	}
	
	// Override to avoid cast problems
	@Override
	public Point3D random(double min, double max)
	{
		Point2D p = super.random(min, max);
		return new Point3D(p.getX(), p.getY(), getZ());
	}
	
	@Override
	public String toString()
	{
		return getX() + "," + getY() + "," + getZ();
	}
	
	public int distance2To(Point3D dest)
	{
		return distance2To(dest.getX(), dest.getY(), dest.getZ());
	}
	
	public int distance2To(int x, int y, int z)
	{
		int dx = x - getX();
		int dy = y - getY();
		int dz = z - getZ();
		return (dx * dx) + (dy * dy) + (dz * dz);
	}
	
	public Point3D world2geo()
	{
		// The arithmetic shift floors, so world coordinates below the grid origin land in negative
		// cells instead of rounding toward zero.
		return new Point3D((getX() - MAP_MIN_X) >> 4, (getY() - MAP_MIN_Y) >> 4, getZ());
	}
	
	public Point3D findPointOnLine(Point3D second, int distance)
	{
		// The cast selects the Point2D overload; without it, overload resolution picks this method
		// again and it recurses without end.
		return new Point3D(findPointOnLine((Point2D) second, distance), getZ());
	}
}
