/*
 * Gives JUnit tests a base with a private java.home and user.home per test, a look-and-feel jar
 * built from source compiled once per JVM, and a timer that answers modal option panes. Class
 * setup saves any jarlocations.prefs beside LAFManager's classes and restore writes it back, while
 * each test's cleanup deletes it along with prefs.properties, disposes every window and resets
 * Swing to Metal. startToolkit must run before the per-test homes override java.home, because it
 * records the real java.home first. jar needs the compiled classes, and answer must be started
 * before the code that shows the dialog, because it polls.
 */
package SolleNix.LAFManager;

import SolleNix.Custom.FormattedProperties;
import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.XMLPrefs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Temporary java.home and user.home for each test, a test L&F jar, and a hand for modal dialogs. */
public abstract class TestBase {
	/**
	 * realjavahome is the JVM's own java.home, taken before any test replaces it. A non-null
	 * classes means the one-time setup already ran in this JVM, so later test classes skip it.
	 */
	static File realjavahome, classes;
	/**
	 * Bytes of the jarlocations.prefs found at class start, or null when there was none.
	 */
	static byte[] kept;
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	File javahome;
	/**
	 * Title of the last dialog that answer handled, set on the event thread by the timer.
	 */
	String dialogtitle;

	@BeforeClass
	public static void startToolkit() throws Exception {
		// the tests write jarlocations.prefs beside the classes: keep the one that is there
		File jarlocations = new File(SolleNixUtils.getClassDirectory(LAFManager.class), "jarlocations.prefs");
		kept = jarlocations.exists() ? Files.readAllBytes(jarlocations.toPath()) : null;
		// Deleted before the early return, so every test class starts without the file, not just
		// the first.
		jarlocations.delete();
		if (classes != null) {
			return;
		}
		File prefsroot = Files.createTempDirectory("prefs").toFile();
		// user.home and the file-based Preferences roots point into one temporary directory, so
		// preferences written during the run land there.
		System.setProperty("user.home", prefsroot.getPath());
		realjavahome = new File(System.getProperty("java.home"));
		// java.home may change only once AWT and Swing have started
		SwingUtilities.invokeAndWait(() -> new JButton("start").getPreferredSize());
		new File(prefsroot, ".systemPrefs").mkdirs();
		System.setProperty("java.util.prefs.userRoot", prefsroot.getPath());
		System.setProperty("java.util.prefs.systemRoot", prefsroot.getPath());
		// the test L&F: two L&F, the second one auxiliary, and a Main-Class in one source, compiled here
		File src = Files.createTempDirectory("lafsrc").toFile();
		classes = new File(src, "classes");
		classes.mkdirs();
		File java = new File(src, "TestLookAndFeel.java");
		Files.write(java.toPath(), ("package lafs;\n"
			+ "public class TestLookAndFeel extends javax.swing.plaf.metal.MetalLookAndFeel {\n"
			+ "	public String getName() { return \"Test\"; }\n"
			+ "	public static class Second extends javax.swing.LookAndFeel {\n"
			+ "		public String getName() { return \"Second\"; }\n"
			+ "		public String getID() { return getName(); }\n"
			+ "		public String getDescription() { return getName(); }\n"
			+ "		public boolean isNativeLookAndFeel() { return false; }\n"
			+ "		public boolean isSupportedLookAndFeel() { return true; }\n"
			+ "		public javax.swing.UIDefaults getDefaults() { return new javax.swing.UIDefaults() { protected void getUIError(String m) {} }; }\n"
			+ "	}\n"
			+ "	public static void main(String[] args) throws Exception { new java.io.File(\"configured\").createNewFile(); }\n"
			+ "}\n"
			+ "class Tool {}\n").getBytes("UTF-8"));
		// Compiles with --release 8 to TestLookAndFeel.class, TestLookAndFeel$Second.class and
		// Tool.class. jar picks among these by prefix: "TestLookAndFeel" matches both
		// look-and-feel classes and "Tool" matches only Tool.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", classes.getPath(), java.getPath());
	}

	@AfterClass
	public static void restore() throws Exception {
		// When kept is null there is nothing to restore, because cleanup already deleted whatever
		// the tests wrote.
		if (kept != null) {
			Files.write(new File(SolleNixUtils.getClassDirectory(LAFManager.class), "jarlocations.prefs").toPath(), kept);
		}
	}

	@Before
	public void homes() throws Exception {
		javahome = temp.newFolder("jre");
		// The jre folder belongs to TemporaryFolder, so it is removed after each test.
		System.setProperty("java.home", javahome.getPath());
		System.setProperty("user.home", temp.newFolder("home").getPath());
	}

	@After
	public void cleanup() throws Exception {
		// Swing state is reset on the event thread, and invokeAndWait makes the reset finish
		// before the files are deleted and the next test starts.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			// A null result from getAuxiliaryLookAndFeels is treated as an empty list.
			for (LookAndFeel aux : UIManager.getAuxiliaryLookAndFeels() == null ? new LookAndFeel[0] : UIManager.getAuxiliaryLookAndFeels()) {
				UIManager.removeAuxiliaryLookAndFeel(aux);
			}
			JFrame.setDefaultLookAndFeelDecorated(false);
			JDialog.setDefaultLookAndFeelDecorated(false);
			try {
				UIManager.setLookAndFeel(new MetalLookAndFeel());
			} catch (Exception e) {
			}
		});
		File basedir = SolleNixUtils.getClassDirectory(LAFManager.class);
		new File(basedir, "jarlocations.prefs").delete();
		new File(basedir, "prefs.properties").delete();
	}

	/** a jar of the test classes whose names start with one of the given names */
	File jar(String name, String... names) throws Exception {
		File jar = new File(temp.getRoot(), name);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "lafs.TestLookAndFeel");
		// The manifest's Main-Class is TestLookAndFeel, whose main creates a file named configured
		// in the working directory.
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		for (File cls : new File(classes, "lafs").listFiles()) {
			for (String start : names) {
				if (cls.getName().startsWith(start)) {
					out.putNextEntry(new JarEntry("lafs/" + cls.getName()));
					out.write(Files.readAllBytes(cls.toPath()));
				}
			}
		}
		out.close();
		return jar;
	}

	/** java.home/bin/java, for Configure */
	void linkJava() throws Exception {
		new File(javahome, "bin").mkdirs();
		// Needs a file system that supports symbolic links, and the link points at the real JVM's
		// launcher.
		Files.createSymbolicLink(new File(javahome, "bin/java").toPath(), new File(realjavahome, "bin/java").toPath());
	}

	static FormattedProperties read(File file) throws Exception {
		FormattedProperties properties = new FormattedProperties();
		InputStream in = new FileInputStream(file);
		properties.load(in);
		in.close();
		return properties;
	}

	XMLPrefs userprefs() {
		return new XMLPrefs(XMLPrefs.getDataPath(null, "SolleNix/LAFManager", "LAFManager.prefs"));
	}

	/** answers the next option pane with value, ticking its check boxes and selecting its list's items when fill is set */
	void answer(Object value, boolean fill) {
		// Polls every 100 ms on the event thread until a showing JDialog holds a JOptionPane.
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class, null) : null;
				if (pane != null) {
					// Stopping keeps later dialogs unanswered, but the loop still finishes this
					// tick, so any other showing pane found in it gets the same value.
					timer.stop();
					dialogtitle = ((JDialog) w).getTitle();
					if (fill) {
						fill(pane);
					}
					// Setting the value of a pane shown by JOptionPane's show methods closes its
					// dialog and returns that value.
					pane.setValue(value);
				}
			}
		});
		timer.start();
	}

	static void fill(Component c) {
		if (c instanceof JCheckBox) {
			((JCheckBox) c).setSelected(true);
		} else if (c instanceof JList) {
			((JList) c).setSelectionInterval(0, ((JList) c).getModel().getSize() - 1);
		} else if (c instanceof Container) {
			// Only containers are searched further, so nothing below a matched check box or list
			// is visited.
			for (Component child : ((Container) c).getComponents()) {
				fill(child);
			}
		}
	}

	/** the first component of that type, and with that text when given, under c */
	static <T> T find(Component c, Class<T> type, String text) {
		// A text match casts to AbstractButton, so text is meaningful only when type is a button
		// class.
		if (type.isInstance(c) && (text == null || text.equals(((javax.swing.AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			// Depth-first in component order, so the first match found is returned.
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
