/*
 * Tests the menu showcase as the demo opens it: its menus and Exit command, the timer-driven
 * shape, and what one tick draws. Most checks call run() directly after drawIntoImage points the
 * showcase's GC at an off-screen image and places the shape, so pixels can be read back. Two tests
 * let the timer run instead, checking the screen at slow speed and the pause while the window is
 * inactive.
 */
package org.eclipse.ercp.swt.samples.eswtdemo.Menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.ercp.swt.mobile.Command;
import org.eclipse.ercp.swt.samples.eswtdemo.DemoDriver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/** The menu showcase as the demo opens it: its menus, the moving shape and what it draws. */
class MenuShowCaseTest {

	/**
	 * Made by the first drawIntoImage call and reused after that.
	 */
	private Image image;

	/** Lets the showcase's ticks draw into an image, with the shape at (50, 50). */
	private void drawIntoImage(MenuShowCase m) {
		if (image == null) {
			image = new Image(Display.getDefault(), m.clientRect.width, m.clientRect.height);
			// The showcase's own GC is disposed before the image GC takes its place.
			m.gc.dispose();
			m.gc = new GC(image);
		}
		m.gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		m.gc.fillRectangle(0, 0, m.clientRect.width, m.clientRect.height);
		// With step (3, 3) one tick moves the shape to (53, 53), where the pixel checks look.
		m.shapePosition = new Point(50, 50);
		m.shapeMoving = new Point(3, 3);
	}

	private RGB pixel(int x, int y) {
		ImageData data = image.getImageData();
		return data.palette.getRGB(data.getPixel(x, y));
	}

	private static RGB rgb(int swtColor) {
		return Display.getDefault().getSystemColor(swtColor).getRGB();
	}

	/** Drawn in the colour, give or take the smoothing of edges. */
	private static void assertDrawnIn(RGB expected, RGB actual) {
		// Channel differences must sum under 40, so an anti-aliased edge pixel still passes.
		assertTrue(Math.abs(expected.red - actual.red) + Math.abs(expected.green - actual.green) + Math.abs(expected.blue - actual.blue) < 40,
			() -> expected + " != " + actual);
	}

	@Test
	void drawsAndMovesTheChosenShapeUntilLeft() {
		DemoDriver d = new DemoDriver();
		MenuShowCase m = (MenuShowCase) d.choose("Menu");
		for (String menu : new String[] { "Draw", "Colour", "Style", "Moving" }) {
			assertNotNull(d.item(menu), menu);
		}
		assertTrue(d.item(Command.MENU_TEXT, "Exit").getEnabled());

		// a filled rectangle moves on the timer and bounces off the edges
		assertEquals(m.RECTANGLE | m.FULL, m.shapeType);
		Point start = m.shapePosition;
		DemoDriver.spin(300);
		assertNotEquals(start, m.shapePosition);
		// Six pixels from the right edge and moving right, one tick must turn the step (3, 3) into
		// (-3, 3).
		m.shapePosition = new Point(m.clientRect.width - 6, 50);
		m.shapeMoving = new Point(3, 3);
		m.run();
		assertEquals(new Point(-3, 3), m.shapeMoving);

		drawIntoImage(m);
		m.run();
		// The filled rectangle's corner at (53, 53) is painted in the showcase's backGroundColor.
		assertEquals(rgb(m.backGroundColor), pixel(53, 53));

		d.choose(d.item("Draw", "Oval", "Empty"), true);
		assertEquals(m.OVAL, m.shapeType);
		drawIntoImage(m);
		m.run();
		// The empty oval leaves (53, 53) white, with its outline in the foreground colour at (43,
		// 53).
		assertEquals(rgb(SWT.COLOR_WHITE), pixel(53, 53));
		assertDrawnIn(rgb(m.foreGroundColor), pixel(43, 53));

		d.choose(d.item("Draw", "Line"), true);
		assertEquals(m.LINE, m.shapeType);
		d.choose(d.item("Colour", "Foreground", "Red"), true);
		d.choose(d.item("Style", "Thick line"), true);
		d.choose(d.item("Style", "Dotted line"), true);
		d.choose(d.item("Style", "XOR mode"), true);
		drawIntoImage(m);
		m.run();
		// These read the GC's settings instead of pixels, as XOR mode makes the drawn colour
		// depend on what lies beneath.
		assertEquals(rgb(SWT.COLOR_RED), m.gc.getForeground().getRGB());
		assertEquals(3, m.gc.getLineWidth());
		assertEquals(SWT.LINE_DOT, m.gc.getLineStyle());
		assertTrue(m.gc.getXORMode());
		d.choose(d.item("Style", "XOR mode"), false);
		drawIntoImage(m);
		m.run();
		assertDrawnIn(rgb(SWT.COLOR_RED), pixel(49, 49));

		d.choose(d.item("Style", "Clean before drawing"), true);
		assertTrue(m.cleanBeforeDraw);
		// Choosing the item alone, with no tick run, wipes the red at (49, 49) back to white.
		assertEquals(rgb(SWT.COLOR_WHITE), pixel(49, 49));

		d.choose(d.item("Moving", "Stop"), true);
		assertFalse(d.item("Moving", "Speed").getEnabled());
		drawIntoImage(m);
		m.run();
		// Stopped, a tick leaves the shape at (50, 50); once it moves again at Slow, one tick adds
		// the step (3, 3).
		assertEquals(new Point(50, 50), m.shapePosition);
		d.choose(d.item("Moving", "Speed", "Slow"), true);
		d.choose(d.item("Moving", "Stop"), false);
		assertEquals(m.SLOW, m.deltaTime);
		m.run();
		assertEquals(new Point(53, 53), m.shapePosition);

		DemoDriver.key(m.getComposite(), SWT.ESC, SWT.ESC);
		assertTrue(m.getComposite().isDisposed());
		assertTrue(d.listShown());
		image.dispose();
		d.close();
	}

	/** The pixels of the showcase on the screen in the colour. */
	private static int screenPixels(MenuShowCase m, int swtColor) {
		Display display = Display.getDefault();
		Rectangle area = m.getComposite().getClientArea();
		// Copies the client area from the display at its screen position, so the count is of what
		// is really on screen.
		Point at = m.getComposite().toDisplay(0, 0);
		Image shot = new Image(display, area.width, area.height);
		GC gc = new GC(display);
		gc.copyArea(shot, at.x, at.y);
		gc.dispose();
		ImageData data = shot.getImageData();
		shot.dispose();
		int count = 0;
		for (int x = 0; x < data.width; x++) {
			for (int y = 0; y < data.height; y++) {
				// Only exact colour matches count.
				if (rgb(swtColor).equals(data.palette.getRGB(data.getPixel(x, y)))) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	void keepsTheShapeAndItsTrailOnScreenAtSlowSpeed() {
		DemoDriver d = new DemoDriver();
		MenuShowCase m = (MenuShowCase) d.choose("Menu");
		d.choose(d.item("Moving", "Speed", "Slow"), true);
		DemoDriver.spin(1000);
		// more than the 10 by 10 filled rectangle: the moves before it stay drawn
		assertTrue(screenPixels(m, m.backGroundColor) > 100);
		d.close();
	}

	@Test
	void movesAgainOnceTheWindowIsActiveAgain() {
		DemoDriver d = new DemoDriver();
		MenuShowCase m = (MenuShowCase) d.choose("Menu");
		// The 50 ms spin lets any tick already queued finish before the stopped position is taken.
		m.getComposite().getShell().notifyListeners(SWT.Deactivate, new Event());
		DemoDriver.spin(50);
		Point stopped = m.shapePosition;
		DemoDriver.spin(100);
		assertEquals(stopped, m.shapePosition);
		m.getComposite().getShell().notifyListeners(SWT.Activate, new Event());
		DemoDriver.spin(100);
		assertNotEquals(stopped, m.shapePosition);
		d.close();
	}
}
