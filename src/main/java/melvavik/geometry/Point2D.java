/*
 * Holds an integer x/y pair that XML loading fills through the annotated fields, with planar math
 * on it: distances, radius tests, angles and headings, interpolation toward a target, random
 * offsets and a step along a line. Every mutator funnels through setXY(int, int), the one
 * non-final setter, so an override of it sees all coordinate writes. Methods that need new
 * coordinates return fresh points, except getPointForDistance with a zero distance, which returns
 * this instance.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLObject;
import melvavik.utils.Rnd;

import java.io.Serializable;

public class Point2D extends XMLObject implements Serializable
{
	private static final long serialVersionUID = -901859914286104044L;
	
	@XmlField(propertyName = "x")
	private int _x;
	@XmlField(propertyName = "y")
	private int _y;
	
	public Point2D()
	{
	}
	
	public Point2D(int x, int y)
	{
		setXY(x, y);
	}
	
	public Point2D(Point2D src)
	{
		setXY(src.getX(), src.getY());
	}
	
	public Point2D(String csv)
	{
		// Tokens are split on single spaces, so "5" gives (5, 0) and tokens past the second are
		// ignored; an empty string or a doubled space yields an empty token that Integer.parseInt
		// rejects with NumberFormatException.
		String[] v = csv.split(" ");
		int x = 0;
		int y = 0;
		if (v.length >= 1)
		{
			x = Integer.parseInt(v[0]);
		}
		if (v.length > 1)
		{
			y = Integer.parseInt(v[1]);
		}
		setXY(x, y);
	}
	
	public final void setXY(Point2D point)
	{
		setXY(point.getX(), point.getY());
	}
	
	public void setXY(int x, int y)
	{
		_x = x;
		_y = y;
	}
	
	public final int getX()
	{
		return _x;
	}
	
	public final void setX(int x)
	{
		setXY(x, getY());
	}
	
	public final void setY(int y)
	{
		setXY(getX(), y);
	}
	
	public final int getY()
	{
		return _y;
	}
	
	public double distanceTo(int x, int y)
	{
		int dx = x - getX();
		int dy = y - getY();
		// The squares and their sum are computed in int, so they must fit in an int to be exact;
		// e.g. target (3, 4) seen from the origin gives 5.0.
		return Math.sqrt((dx * dx) + (dy * dy));
	}
	
	public double distanceTo(Point2D dest)
	{
		return distanceTo(dest.getX(), dest.getY());
	}
	
	public double squareDistanceTo(int x, int y)
	{
		int dx = x - getX();
		int dy = y - getY();
		return (dx * dx) + (dy * dy);
	}
	
	public boolean isInRadius(int x, int y, int radius)
	{
		int dx = x - getX();
		int dy = y - getY();
		return ((dx * dx) + (dy * dy)) <= (radius * radius);
	}
	
	public boolean isInRadius(Point2D dest, int radius)
	{
		return isInRadius(dest.getX(), dest.getY(), radius);
	}
	
	public final int calculateAngleFrom(int x, int y)
	{
		// 0 degrees points along +x and angles grow toward +y, as in calcHeadingTo; e.g. a target
		// at (0, +1) relative gives 90.
		double angleTarget = Math.toDegrees(Math.atan2(y - getY(), x - getX()));
		// atan2 gives -180..180 degrees, so negatives are shifted into 0..360 before the cast
		// truncates, e.g. -0.5 becomes 359.5 and then 359; the point itself gives atan2(0, 0) = 0.
		if (angleTarget < 0)
		{
			angleTarget = 360 + angleTarget;
		}
		return (int) angleTarget;
	}
	
	public int calculateAngleFrom(Point2D dest)
	{
		return calculateAngleFrom(dest.getX(), dest.getY());
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (getX() ^ (getX() >>> 32));
		final int yHash = getY() ^ (getY() >>> 32);
		result = (prime * result) + yHash;
		return yHash;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof Point2D)
		{
			return (_x == ((Point2D) o)._x) && (_y == ((Point2D) o)._y);
		}
		return false;
	}
	
	public static final int convertHeadingToDegree(int clientHeading)
	{
		// Both conversions use the same factor and truncate toward zero, so a
		// degree-to-heading-to-degree round trip can come back one lower, e.g. 1 becomes 182 and
		// then 0.
		return (int) (clientHeading / 182.044444444);
	}
	
	public static final int convertDegreeToHeading(float degree)
	{
		return (int) (degree * 182.044444444);
	}
	
	public int calcHeadingTo(int x, int y)
	{
		double dx = getX() - x;
		double dy = getY() - y;
		// When the target equals this point the distance is 0, both ratios become NaN, and the
		// (int) cast of the NaN result yields 0; targets with a smaller y give negative headings.
		double distance = Math.sqrt(dx * dx + dy * dy);
		
		double sin = dy / distance;
		double cos = dx / distance;
		
		return (int) (Math.atan2(-sin, -cos) * 10430.378);
	}
	
	public int calcHeadingTo(Point2D dest)
	{
		return calcHeadingTo(dest.getX(), dest.getY());
	}
	
	public Point2D getPointForDistance(int x, int y, double distance)
	{
		// A zero distance returns this same instance; a distance at or beyond the gap returns the
		// target, which also covers a target equal to this point and keeps fullDistance out of the
		// division below.
		if (distance == 0)
		{
			return this;
		}
		
		final double fullDistance = distanceTo(x, y);
		if (distance >= fullDistance)
		{
			return new Point2D(x, y);
		}
		
		if (distance < 0)
		{
			// A negative distance counts back from the target: from (0,0) toward (10,0), -3
			// becomes 7, t = 0.7 and the result is (7,0).
			distance = fullDistance + distance;
		}
		
		final double t = distance / fullDistance;
		
		final double dx = x - getX();
		final double dy = y - getY();
		
		final int newX = (int) (getX() + (dx * t));
		final int newY = (int) (getY() + (dy * t));
		
		return new Point2D(newX, newY);
	}
	
	public Point2D getPointForDistance(Point2D dest, double distance)
	{
		return getPointForDistance(dest.getX(), dest.getY(), distance);
	}
	
	public Point2D random(double min, double max)
	{
		// Each axis magnitude comes from Rnd.get over the truncated bounds, and its sign is
		// flipped independently when Rnd.chance(50) holds, so offsets can fall on either side
		// along both axes.
		int dx = Rnd.get((int) min, (int) max);
		int dy = Rnd.get((int) min, (int) max);
		
		if (Rnd.chance(50))
		{
			dx *= -1;
		}
		
		if (Rnd.chance(50))
		{
			dy *= -1;
		}
		
		return new Point2D(getX() + dx, getY() + dy);
	}
	
	public Point2D findPointOnLine(Point2D second, int distance)
	{
		float _dX;
		float _dY;
		_dX = second.getX() - getX();
		_dY = second.getY() - getY();
		
		// Turns the vector toward second into a step pointing away from it, scaled so the longer
		// axis has length 1; coincident points fall into this first branch and step along +y.
		if (_dX == 0)
		{
			_dX = 0;
			if (_dY > 0)
			{
				_dY = -1;
			}
			else
			{
				_dY = 1;
			}
		}
		else if (_dY == 0)
		{
			_dY = 0;
			if (_dX > 0)
			{
				_dX = -1;
			}
			else
			{
				_dX = 1;
			}
		}
		else if ((_dX > 0) && (_dY > 0))
		{
			if (_dX > _dY)
			{
				_dY = (-1 * _dY) / _dX;
				_dX = -1;
			}
			else
			{
				_dX = (-1 * _dX) / _dY;
				_dY = -1;
			}
		}
		else if ((_dX > 0) && (_dY < 0))
		{
			if (_dX > (-1 * _dY))
			{
				_dY = -1 * (_dY / _dX);
				_dX = -1;
			}
			else
			{
				_dX = _dX / _dY;
				_dY = 1;
			}
		}
		else if ((_dX < 0) && (_dY > 0))
		{
			if ((-1 * _dX) > _dY)
			{
				_dY = _dY / _dX;
				_dX = 1;
			}
			else
			{
				_dX = -1 * (_dX / _dY);
				_dY = -1;
			}
		}
		else if ((_dX < 0) && (_dY < 0))
		{
			if (_dX < _dY)
			{
				_dY = _dY / _dX;
				_dX = 1;
			}
			else
			{
				_dX = _dX / _dY;
				_dY = 1;
			}
		}
		else if ((_dX == 0) && (_dY == 0))
		{
			_dX = -1;
			_dY = -1;
		}
		// E.g. this (0,0), second (10,5), distance 4: the step (-1, -0.5) gives (-4, -2) after
		// truncation.
		return new Point2D((int) (getX() + (distance * _dX)), (int) (getY() + (distance * _dY)));
	}
	
	@Override
	public String toString()
	{
		return getX() + ":" + getY();
	}
}
