package melvavik;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import melvavik.geometry.Point2D;
import melvavik.geometry.Point3D;
import melvavik.geometry.ShapePoly;

public class GeometryTest
{
	@Test
	public void pointMaths()
	{
		Point2D a = new Point2D(0, 0);
		assertEquals(5.0, a.distanceTo(3, 4), 1e-9);
		assertTrue(a.isInRadius(3, 4, 5));
		assertFalse(a.isInRadius(3, 4, 4));
		assertEquals(new Point2D("3 4"), new Point2D(3, 4));
		assertEquals(0, a.calculateAngleFrom(10, 0));
		assertEquals(90, a.calculateAngleFrom(0, 10));
		Point2D p = a.getPointForDistance(10, 0, 4);
		assertEquals(4, p.getX());
		Point3D b = new Point3D("1 2 3");
		assertEquals(3, b.getZ());
		assertEquals(14, b.distance2To(Point3D.CENTER));
		Point3D w = new Point3D(10, 20, (short) 5);
		assertEquals(w, w.geo2world().world2geo());
	}

	@Test
	public void polygonFromXml() throws Exception
	{
		File f = File.createTempFile("zone", ".xml");
		Files.write(f.toPath(), ("<zone zMin=\"0\" zMax=\"100\"><point x=\"0\" y=\"0\"/><point x=\"100\" y=\"0\"/>"
			+ "<point x=\"100\" y=\"100\"/><point x=\"0\" y=\"100\"/></zone>").getBytes());
		ShapePoly s = new ShapePoly();
		s.load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement());
		assertTrue(s.isOk());
		assertTrue(s.contains(50, 50));
		assertFalse(s.contains(150, 50));
		assertTrue(s.contains(new Point3D(50, 50, 50)));
		assertFalse(s.contains(new Point3D(50, 50, 500)));
		assertTrue(s.intersectsRectangle(90, 110, -10, 10));
		assertFalse(s.intersectsRectangle(500, 600, 500, 600));
		assertFalse(s.intersectsRectangle(150, 160, -50, 150));
		for (int i = 0; i < 20; i++)
			assertTrue(s.contains(s.getRandomLocation()));
		assertEquals(50, s.getRandomLocation().getZ());
		assertEquals(Math.sqrt(200), s.getDistanceToZone(110, 110), 1e-9);
	}

	@Test
	public void findPointOnLineStepsOneUnitOnTheMajorAxis()
	{
		Point2D a = new Point2D(0, 0);
		assertEquals(new Point2D(-5, -1), a.findPointOnLine(new Point2D(10, 2), 5));
		assertEquals(new Point2D(5, 1), a.findPointOnLine(new Point2D(-10, -2), 5));
		assertEquals(new Point2D(1, 5), a.findPointOnLine(new Point2D(-2, -10), 5));
	}
}
