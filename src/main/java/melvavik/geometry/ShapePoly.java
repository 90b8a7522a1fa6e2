/*
 * Polygon zone whose vertices are taken in order, with the last joined back to the first. contains
 * filters by the bounding box and then counts ray crossings; intersectsRectangle and
 * getRandomLocation build on contains, and getDistanceToZone measures to the nearest vertex.
 */
package melvavik.geometry;

import melvavik.utils.Rnd;

public class ShapePoly extends Shape
{
	@Override
	public boolean contains(int x, int y)
	{
		if ((x < getMinX()) || (x > getMaxX()) || (y < getMinY()) || (y > getMaxY()))
		{
			return false;
		}
		
		// Even-odd rule, counting edges crossed by a ray from (x, y) toward +x, starting with the
		// closing edge; horizontal edges are skipped and y spans are half-open, so a shared vertex
		// counts once. E.g. the square (0,0),(10,0),(10,10),(0,10) with point (5,5): only the edge
		// (10,0)-(10,10) lies right of x, one hit, so inside.
		int hits = 0;
		final int npoints = _points.size();
		Point2D last = _points.get(npoints - 1);
		
		for (Point2D cur : _points)
		{
			if (cur.getY() == last.getY())
			{
				last = cur;
				continue;
			}
			
			int leftx;
			if (cur.getX() < last.getX())
			{
				if ((x >= last.getX()))
				{
					last = cur;
					continue;
				}
				leftx = cur.getX();
			}
			else
			{
				if ((x >= cur.getX()))
				{
					last = cur;
					continue;
				}
				leftx = last.getX();
			}
			
			double test1;
			double test2;
			if (cur.getY() < last.getY())
			{
				if ((y < cur.getY()) || (y >= last.getY()))
				{
					last = cur;
					continue;
				}
				
				if ((x < leftx))
				{
					hits++;
					last = cur;
					continue;
				}
				
				test1 = x - cur.getX();
				test2 = y - cur.getY();
			}
			else
			{
				if ((y < last.getY()) || (y >= cur.getY()))
				{
					last = cur;
					continue;
				}
				
				if ((x < leftx))
				{
					hits++;
					last = cur;
					continue;
				}
				
				test1 = x - last.getX();
				test2 = y - last.getY();
			}
			
			// Compares x's offset from the edge's lower vertex with the edge's own x offset at
			// height y, found by linear interpolation.
			if ((test1 < ((test2 / (last.getY() - cur.getY())) * (last.getX() - cur.getX()))))
			{
				hits++;
			}
			
			last = cur;
		}
		
		return ((hits & 1) != 0);
	}
	
	@Override
	public int getMiddleX()
	{
		return (getMinX() + getMaxX()) / 2;
	}
	
	@Override
	public int getMiddleY()
	{
		return (getMinY() + getMaxY()) / 2;
	}
	
	/**
	 * Arguments come in x1, x2, y1, y2 order; the first-point test is strict, so a vertex on the
	 * rectangle border falls through to the edge tests.
	 */
	@Override
	public boolean intersectsRectangle(int ax1, int ax2, int ay1, int ay2)
	{
		// First check if the shape's first point lies inside the rectangle
		if ((_points.get(0).getX() > ax1) && (_points.get(0).getX() < ax2) && (_points.get(0).getY() > ay1) && (_points.get(0).getY() < ay2))
		{
			return true;
		}
		// Now check if the rectangle's upper left corner is inside this shape
		else if (contains(ax1, ay1))
		{
			return true;
		}
		// If neither is the case, look for intersections of line segments
		else
		{
			for (int i = 0; i < _points.size(); i++)
			{
				final int tX = _points.get(i).getX();
				final int tY = _points.get(i).getY();
				// The modulo wraps to index 0 so the closing edge is tested too.
				final int uX = _points.get((i + 1) % _points.size()).getX();
				final int uY = _points.get((i + 1) % _points.size()).getY();
				
				// Check this polygon edge against each of the four rectangle edges
				if (lineSegmentsIntersect(tX, tY, uX, uY, ax1, ay1, ax1, ay2))
				{
					return true;
				}
				else if (lineSegmentsIntersect(tX, tY, uX, uY, ax1, ay1, ax2, ay1))
				{
					return true;
				}
				else if (lineSegmentsIntersect(tX, tY, uX, uY, ax2, ay2, ax1, ay2))
				{
					return true;
				}
				else if (lineSegmentsIntersect(tX, tY, uX, uY, ax2, ay2, ax2, ay1))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public double getDistanceToZone(int x, int y)
	{
		// Only vertices are measured, so a point inside the polygon or beside a long edge still
		// gets the distance to its closest vertex.
		double shortestDist = Math.pow(_points.get(0).getX() - x, 2) + Math.pow(_points.get(0).getY() - y, 2);
		for (int i = 1; i < _points.size(); i++)
		{
			final double test = Math.pow(_points.get(i).getX() - x, 2) + Math.pow(_points.get(i).getY() - y, 2);
			if (test < shortestDist)
			{
				shortestDist = test;
			}
		}
		return Math.sqrt(shortestDist);
	}
	
	@Override
	public Point3D getRandomLocation()
	{
		int x;
		int y;
		// Rejection sampling inside the bounding box; it needs a polygon holding at least one
		// integer point, since the loop has no other exit.
		do
		{
			x = Rnd.get(getMinX(), getMaxX());
			y = Rnd.get(getMinY(), getMaxY());
		}
		while (!contains(x, y));
		
		// z is the middle of the band, e.g. zMin -100 and zMax 300 give 100.
		return new Point3D(x, y, (short) (_zMin + ((_zMax - _zMin) / 2)));
	}
	
	@Override
	public boolean isOk()
	{
		return _points.size() > 2;
	}
	
	@Override
	public String toString()
	{
		return "Poly, " + _zMin + "-" + _zMax;
	}
}
