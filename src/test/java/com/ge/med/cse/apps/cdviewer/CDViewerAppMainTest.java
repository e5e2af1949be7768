/*
 * Drives a whole viewer started through its main method on a temporary disk and checks it through
 * its Swing components. Class setup saves JVM-wide state, writes five series, installs them with
 * an archive session, cuts one series 5 file, starts the viewer and finds its frame, screen and
 * tables. Each test then acts on that same viewer in name order, so later tests rely on the state
 * left by earlier ones. Component access goes through onEdt, and delayed effects are polled with
 * waitFor; class teardown disposes the frame and restores the saved state.
 */
package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.UidGenerator;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testutil.TestDicom;

/**
 * The media viewer as its main builds it, on a disk made with the archive session: one study
 * with CT series 1 and 2, PT series 3, OT series 4 (a modality the viewer does not show) and CT
 * series 5 with an unreadable image. The jobs run in name order on one viewer; the disk is
 * removed last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CDViewerAppMainTest {

	/**
	 * Root of the installed study; f_removingTheDiskIsNoticed deletes it.
	 */
	static File disk;
	static JFrame frame;
	static CDViewerAppMain viewer;
	static XPscreen screen;
	/**
	 * Found by component name in startViewer; if a name changes, find returns null and the tests
	 * fail on first use.
	 */
	static JTable examTable, seriesTable;

	// JVM-wide state that the viewer's static block changes, restored for the tests that follow
	static PrintStream out, err;
	static LookAndFeel lookAndFeel;
	static Thread.UncaughtExceptionHandler exceptionHandler;
	static Properties cvfProperties, systemProperties;

	@BeforeClass
	public static void startViewer() throws Exception {
		out = System.out;
		err = System.err;
		lookAndFeel = UIManager.getLookAndFeel();
		exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A copy, so closeViewer can put the contents back even if the viewer edits the shared
		// object in place.
		cvfProperties = (Properties) CvPropertiesManager.getProperties().clone();
		systemProperties = (Properties) System.getProperties().clone();

		// Deleting the temp file leaves its unique path free to become a directory, which the
		// writes below and disk.mkdirs create.
		File tmp = File.createTempFile("mvdisk", "");
		tmp.delete();
		File src = new File(tmp, "src");
		disk = new File(tmp, "disk");
		String study = UidGenerator.newInstanceUID();
		// All five series share one study UID, so the viewer lists a single exam with five series
		// rows, as test a checks.
		TestDicom.writeSeries(new File(src, "1"), study, 1, "CT", 16, 16, 3, TestDicom.EXPLICIT_LE);
		TestDicom.writeSeries(new File(src, "2"), study, 2, "CT", 16, 16, 3, TestDicom.EXPLICIT_LE);
		TestDicom.writeSeries(new File(src, "3"), study, 3, "PT", 16, 16, 3, TestDicom.EXPLICIT_LE);
		TestDicom.writeSeries(new File(src, "4"), study, 4, "OT", 16, 16, 2, TestDicom.EXPLICIT_LE);
		TestDicom.writeSeries(new File(src, "5"), study, 5, "CT", 16, 16, 3, TestDicom.EXPLICIT_LE);
		disk.mkdirs();
		// The session is closed before the viewer opens the same folder.
		DMSession session = new DMSession("archive", disk.getPath(), new String[] { "readonly=false" });
		session.installFiles(new File[] { src });
		session.close();
		// one image of series 5 loses its pixels on the disk
		for (File f : listAll(disk)) {
			// Reading the bytes as ISO-8859-1 maps each byte to one char, so the text search works
			// on binary files.
			if (f.isFile() && !f.getName().equals("DICOMDIR") && new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("Series 5")) {
				RandomAccessFile raf = new RandomAccessFile(f, "rw");
				raf.setLength(raf.length() - 400);
				raf.close();
				// Only one file is cut, so series 5 keeps two readable images; test d waits for
				// exactly two.
				break;
			}
		}

		// a bundle that CvUtils cached before the viewer names its bundle (earlier tests in this JVM)
		// is dropped, as it is in a JVM of the viewer alone
		try {
			// Reflection reaches the private static field; when no such field exists, the step is
			// skipped.
			java.lang.reflect.Field cached = CvUtils.class.getDeclaredField("bundle_");
			cached.setAccessible(true);
			cached.set(null, null);
		} catch (NoSuchFieldException e) {
		}
		// Set before main; closeViewer undoes both from the copy saved above.
		System.setProperty("REPOSITORY_PATH", disk.getPath());
		System.setProperty("IS_TEST", "true");
		// The window is then found by polling for the first showing frame that contains a
		// CDViewerAppMain component.
		CDViewerAppMain.main(new String[0]);
		frame = (JFrame) waitFor("viewer window", new Callable<Object>() {
			public Object call() {
				for (Frame f : Frame.getFrames())
					if (f.isShowing() && find(f, CDViewerAppMain.class, null) != null)
						return f;
				return null;
			}
		});
		viewer = onEdt(new Callable<CDViewerAppMain>() {
			public CDViewerAppMain call() {
				return find(frame, CDViewerAppMain.class, null);
			}
		});
		// The screen is read from a client property keyed by XPscreen's class name.
		screen = (XPscreen) viewer.getClientProperty(XPscreen.class.getName());
		examTable = find(frame, JTable.class, "MVDataSelectorExamTable");
		seriesTable = find(frame, JTable.class, "DataSelectorSeriesTable");
	}

	@AfterClass
	public static void closeViewer() throws Exception {
		// Dispose and the look-and-feel reset run on the event thread; the streams, handler and
		// properties are restored after it.
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				if (frame != null)
					frame.dispose();
				UIManager.setLookAndFeel(lookAndFeel);
				return null;
			}
		});
		System.setOut(out);
		System.setErr(err);
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		// Clear followed by putAll restores the contents in place, so references that other code
		// holds to this object stay valid.
		CvPropertiesManager.getProperties().clear();
		CvPropertiesManager.getProperties().putAll(cvfProperties);
		// Replaces the whole system property set with the copy, which also drops REPOSITORY_PATH
		// and IS_TEST.
		System.setProperties(systemProperties);
	}

	/**
	 * The 60-second limit is above the 20 seconds that a single waitFor may take.
	 */
	@Test(timeout = 60000)
	public void a_afterAgreeTheDataSelectorListsExamsAndSeries() throws Exception {
		final License license = onEdt(new Callable<License>() {
			public License call() {
				return find(frame, License.class, null);
			}
		});
		assertNotNull("licence shown", license);
		// until Agree, a panel over the whole window takes the mouse input
		assertTrue(onEdt(new Callable<Boolean>() {
			public Boolean call() {
				return license.isShowing() && license.glassPane.isVisible()
						&& frame.getLayeredPane().getLayer(license.glassPane) == JLayeredPane.PALETTE_LAYER.intValue()
						&& license.glassPane.getMouseListeners().length > 0;
			}
		}));
		// The agree button is found by the name made of License's class name plus ".agree".
		click(find(license, AbstractButton.class, License.class.getName() + ".agree"));
		assertFalse(onEdt(new Callable<Boolean>() {
			public Boolean call() {
				return license.isShowing() || license.glassPane.isVisible();
			}
		}));

		// Loading is polled until there is one exam row and five series rows, the OT series the
		// viewer cannot show included.
		waitFor("exam listed", new Callable<Object>() {
			public Object call() {
				return examTable.getRowCount() == 1 && seriesTable.getRowCount() == 5 ? "" : null;
			}
		});
		List<String> series = onEdt(new Callable<List<String>>() {
			public List<String> call() {
				List<String> l = new ArrayList<String>();
				for (int r = 0; r < seriesTable.getRowCount(); r++)
					l.add(seriesTable.getValueAt(r, 1) + "/" + seriesTable.getValueAt(r, 3));
				return l;
			}
		});
		assertEquals("[Se: 1/CT, Se: 2/CT, Se: 3/PT, Se: 4/OT, Se: 5/CT]", series.toString());
	}

	@Test(timeout = 60000)
	public void b_oneSeriesIsShownWithItsAnnotationsAndControls() throws Exception {
		// Row 0 is series 1, which loads into port 0.
		select(0);
		final XpCompositePort port = (XpCompositePort) screen.getPort(0);
		waitFor("series 1 shown", new Callable<Object>() {
			public Object call() {
				return port.getImages() != null && port.getImages().length == 3 ? "" : null;
			}
		});
		// A single selected series gives a 1x1 layout.
		assertEquals("1x1", onEdt(new Callable<String>() {
			public String call() {
				return screen.getScreenLayout().toString();
			}
		}));
		List<String> text = annotations(port);
		assertTrue(text.toString(), text.contains("Se: 1"));
		assertTrue(text.toString(), text.contains("Im: 1"));
		assertTrue(text.toString(), text.contains("01 Jan 2026"));

		// paging, window, zoom, colour map and cine, as the controls of the screen do them
		onEdt(new Callable<Object>() {
			public Object call() {
				// Offset 1 is the second image, so the annotation reads Im: 2.
				screen.setOffset(1);
				// A window from 0 to 100 has width 100, drawn as "W =   100 ".
				screen.setWinMinMax(0, 100);
				screen.setZoom(2.0);
				return null;
			}
		});
		text = annotations(port);
		assertEquals(1, port.getOffset());
		assertTrue(text.toString(), text.contains("Im: 2"));
		assertTrue(text.toString(), text.contains("W =   100 "));
		assertTrue(text.toString(), text.contains("Mag = 2.0"));

		final int[] hot = new int[256];
		// Red i, green i/2 and no blue; e.g. entry 200 is 0xC86400.
		for (int i = 0; i < 256; i++)
			hot[i] = (i << 16) | ((i / 2) << 8);
		onEdt(new Callable<Object>() {
			public Object call() {
				screen.setColorMap(hot);
				screen.setCine(true);
				return null;
			}
		});
		assertTrue(java.util.Arrays.equals(hot, screen.getColorMap()));
		assertTrue(screen.getCine());
		// Polled until a visible OnPortCineSlider exists somewhere in the frame.
		assertNotNull("cine slider shown", waitFor("cine slider", new Callable<Object>() {
			public Object call() {
				OnPortCineSlider s = find(frame, OnPortCineSlider.class, null);
				return s != null && s.isVisible() ? s : null;
			}
		}));
		onEdt(new Callable<Object>() {
			public Object call() {
				screen.setCine(false);
				return null;
			}
		});
		assertFalse(screen.getCine());
	}

	@Test(timeout = 60000)
	public void c_twoSeriesSideBySideAndCtPetFused() throws Exception {
		// Two series selected together put the screen into a 2x1 layout, with series 2 in port 1.
		select(0, 1);
		final XpCompositePort port1 = (XpCompositePort) screen.getPort(1);
		waitFor("compare mode", new Callable<Object>() {
			public Object call() {
				return "2x1".equals(screen.getScreenLayout().toString()) && port1.getImages() != null
						&& port1.getImages().length == 3 ? "" : null;
			}
		});
		assertTrue(annotations(port1).contains("Se: 2"));

		// CT plus PT gives three ports; port 2 holds the fused images.
		select(0, 2);
		final XpCompositePort fused = (XpCompositePort) screen.getPort(2);
		waitFor("fusion mode", new Callable<Object>() {
			public Object call() {
				return fused.getImages() != null && fused.getImages().length == 3 ? "" : null;
			}
		});
		assertEquals(3, screen.getScreenLayout().getNoOfPorts());
		// the window of the PET port is linked to the fused port, whose base is PET, not to the CT
		final XpCompositePort ct = (XpCompositePort) screen.getPort(0);
		// The CT window is saved to show that the change made in port 1 does not reach it.
		final double ctMin = ct.getWinMin(), ctMax = ct.getWinMax();
		onEdt(new Callable<Object>() {
			public Object call() {
				port1.setWinMinMax(10, 300);
				return null;
			}
		});
		assertEquals(10, fused.getWinMin(), 1e-6);
		assertEquals(300, fused.getWinMax(), 1e-6);
		assertEquals(ctMin, ct.getWinMin(), 1e-6);
		assertEquals(ctMax, ct.getWinMax(), 1e-6);
	}

	@Test(timeout = 60000)
	public void d_unsupportedModalityAndUnreadableImageAreReported() throws Exception {
		// Row 3 is the OT series, which the viewer reports with the SE_NOT_SUPPORTED text from its
		// bundle.
		select(3);
		assertEquals(viewer.bundle.getString("SE_NOT_SUPPORTED"), closeMessage());

		// Row 4 is series 5; its cut file gives CORRUPTED_IMAGES, and the dialog is closed before
		// the two readable images are checked.
		select(4);
		assertEquals(viewer.bundle.getString("CORRUPTED_IMAGES"), closeMessage());
		final XpCompositePort port = (XpCompositePort) screen.getPort(0);
		waitFor("rest of series 5 shown", new Callable<Object>() {
			public Object call() {
				return port.getImages() != null && port.getImages().length == 2 ? "" : null;
			}
		});
	}

	@Test(timeout = 60000)
	public void e_f3GivesTheCtLungPreset() throws Exception {
		// Window min and max are level minus and plus half the width: -600 - 750 = -1350 and -600
		// + 750 = 150.
		press(KeyEvent.VK_F3);
		XpCompositePort port = (XpCompositePort) screen.getPort(0);
		// W = 1500 L = -600
		assertEquals(-1350, port.getWinMin(), 1e-6);
		assertEquals(150, port.getWinMax(), 1e-6);
	}

	@Test(timeout = 60000)
	public void e_helpPageOpensAndCloses() throws Exception {
		// The help page already exists in the component tree before F1, so the test checks its
		// visibility change rather than its creation.
		final MediaViewerHelpPage help = find(frame, MediaViewerHelpPage.class, null);
		press(KeyEvent.VK_F1);
		assertTrue(help.isVisible());
		// Closed through its button named by the class name plus ".close".
		click(find(help, AbstractButton.class, MediaViewerHelpPage.class.getName() + ".close"));
		assertFalse(help.isVisible());
	}

	@Test(timeout = 60000)
	public void f_removingTheDiskIsNoticed() throws Exception {
		final MediaRemovalDetector detector = find(frame, MediaRemovalDetector.class, null);
		assertFalse(detector.isVisible());
		// listAll places each directory after its contents, so every directory is already empty
		// when its turn to be deleted comes.
		for (File f : listAll(disk))
			f.delete();
		disk.delete();
		waitFor("media removal noticed", new Callable<Object>() {
			public Object call() {
				return detector.isVisible() ? "" : null;
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	/** selects series rows in one selection change, as a user's click does */
	private static void select(final int... rows) throws Exception {
		// Bracketing the changes with setValueIsAdjusting lets listeners that skip adjusting
		// events see only the final selection.
		onEdt(new Callable<Object>() {
			public Object call() {
				ListSelectionModel sm = seriesTable.getSelectionModel();
				sm.setValueIsAdjusting(true);
				sm.clearSelection();
				for (int r : rows)
					sm.addSelectionInterval(r, r);
				sm.setValueIsAdjusting(false);
				return null;
			}
		});
	}

	/** the texts that the port's annotations draw */
	private static List<String> annotations(final Component port) throws Exception {
		// Collects, in drawing order, the texts that the annotation model reports while the port
		// paints itself.
		final List<String> drawn = new ArrayList<String>();
		onEdt(new Callable<Object>() {
			public Object call() {
				XpAnnotationModel.setAnnotationOutputListener(new XpAnnotationModel.AnnotationOutputListener() {
					public void annotationOutput(int x, int y, String text) {
						drawn.add(text);
					}
				});
				// Clamped to 1 because BufferedImage rejects a zero width or height, as a port not
				// yet laid out would have.
				BufferedImage img = new BufferedImage(Math.max(1, port.getWidth()), Math.max(1, port.getHeight()),
						BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				port.paint(g);
				g.dispose();
				// The listener is global to XpAnnotationModel, so it is removed at once so that
				// later paints are not recorded.
				XpAnnotationModel.setAnnotationOutputListener(null);
				return null;
			}
		});
		return drawn;
	}

	/** waits for a message dialog, closes it and gives its message */
	private static String closeMessage() throws Exception {
		// Polls every window for a showing JDialog that contains a JOptionPane.
		final JDialog dialog = (JDialog) waitFor("message dialog", new Callable<Object>() {
			public Object call() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class, null) != null)
						return w;
				return null;
			}
		});
		return onEdt(new Callable<String>() {
			public String call() {
				// shown after a paint, not from inside it, where it would paint blank
				for (StackTraceElement e : Thread.currentThread().getStackTrace())
					assertFalse(e.toString(), e.getMethodName().startsWith("paint"));
				// String.valueOf turns a null message into "null" instead of throwing.
				String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
				dialog.dispose();
				return message;
			}
		});
	}

	/** a function key pressed in the viewer's window, the data selector holding the focus */
	private static void press(final int key) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				// Dispatching straight to the table delivers the key without needing real focus;
				// modifiers 0 and CHAR_UNDEFINED make it a bare key press.
				seriesTable.dispatchEvent(new KeyEvent(seriesTable, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key,
						KeyEvent.CHAR_UNDEFINED));
				return null;
			}
		});
	}

	private static void click(final AbstractButton b) throws Exception {
		assertNotNull(b);
		onEdt(new Callable<Object>() {
			public Object call() {
				b.doClick();
				return null;
			}
		});
	}

	/**
	 * Depth-first search that returns the first component of the type whose name matches, any name
	 * when name is null; a matching container is returned before its children are searched.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String name) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (name == null || name.equals(child.getName())))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, name);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Runs the task through invokeAndWait, so it must not be called on the event thread, where
	 * invokeAndWait throws an Error. An Exception from the task is rethrown unchanged on the
	 * caller's thread; an Error, such as a failed assertion, escapes run and reaches the caller
	 * wrapped by invokeAndWait in an InvocationTargetException.
	 */
	static <T> T onEdt(final Callable<T> task) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(task.call());
				} catch (Exception e) {
					error.set(e);
				}
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/**
	 * Evaluates the condition on the event thread every 100 ms for up to 20 seconds and returns
	 * its first non-null result; sleeping off the event thread lets the viewer keep working
	 * between checks.
	 */
	static Object waitFor(String what, Callable<Object> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object o = onEdt(condition);
			if (o != null)
				return o;
			Thread.sleep(100);
		}
		// An AssertionError, so JUnit reports a failure naming what was awaited.
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Recursive listing that puts each directory after its contents; when listFiles returns null,
	 * as it does for a missing folder, the list is empty.
	 */
	static List<File> listAll(File dir) {
		List<File> l = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory())
					l.addAll(listAll(f));
				l.add(f);
			}
		return l;
	}
}
