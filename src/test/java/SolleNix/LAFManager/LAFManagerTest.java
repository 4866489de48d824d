/*
 * Tests LAFManager end to end: its window and its install, uninstall, default, auxiliary and
 * configure actions. It also covers options, help, the prefs files, migration of older prefs,
 * recovery from a bad swing.properties, and the helpers FormattedProperties, deleteToken,
 * insertToken and enumerateJAR. The manager works on lib/swing.properties and lib/lafs under
 * javahome, reached through file, and keeps jarlocations.prefs beside its own class, reached
 * through basefile. start, install and click run each GUI step on the event thread with
 * invokeAndWait, so the asserts that follow see its result.
 */
package SolleNix.LAFManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import SolleNix.Custom.FormattedProperties;
import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.XMLPrefs;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

public class LAFManagerTest extends TestBase {
	/**
	 * Set by start on the event thread; the helpers and tests read its fields directly.
	 */
	LAFManager manager;

	void start(boolean aux) throws Exception {
		// The user prefs are read here, on the test thread, and handed to the constructor together
		// with aux.
		XMLPrefs prefs = userprefs();
		SwingUtilities.invokeAndWait(() -> manager = new LAFManager(prefs, aux));
	}

	/** New... on the shown tab, then Install selected with the named L&F, or Install all */
	void install(File jar, boolean nocopy, String... names) throws Exception {
		DefaultListModel found = new DefaultListModel();
		manager.enumerateJAR(jar, found);
		List<Object> chosen = new ArrayList<Object>();
		for (Object laf : found.toArray()) {
			// Each entry found is a String array of name then class; with no names given every
			// entry is chosen.
			if (names.length == 0 || Arrays.asList(names).contains(((String[]) laf)[0])) {
				chosen.add(laf);
			}
		}
		// nocopy true leaves the jar where it is and records its full path instead of copying it
		// to lib/lafs.
		SwingUtilities.invokeAndWait(() -> manager.install(chosen.toArray(), jar.getPath(), nocopy));
	}

	void click(String button) throws Exception {
		// Finds the button by its text inside the manager's window and clicks it on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> find(manager.app, JButton.class, button).doClick());
	}

	File file(String path) {
		return new File(javahome, path);
	}

	static File basefile(String name) {
		// getClassDirectory gives the code source location plus LAFManager's package folder, where
		// these prefs files are kept.
		return new File(SolleNixUtils.getClassDirectory(LAFManager.class), name);
	}

	static List<String> tokens(String list) {
		return Arrays.asList(list.split(","));
	}

	/**
	 * Asserts that exactly one showing frame is titled LAF Manager, which shows a second start
	 * opened no second window.
	 */
	static JFrame shownFrame() {
		List<Frame> shown = new ArrayList<Frame>();
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && "LAF Manager".equals(f.getTitle())) {
				shown.add(f);
			}
		}
		assertEquals(1, shown.size());
		return (JFrame) shown.get(0);
	}

	@Test
	public void startListsRuntimeLAFInOneWindowAtItsPlace() throws Exception {
		XMLPrefs prefs = userprefs();
		prefs.putInt("x", 40);
		prefs.putInt("y", 50);
		prefs.save();
		// main runs twice; the second start must open no window of its own.
		LAFManager.main(new String[0]);
		LAFManager.main(new String[0]);
		// An empty task waits until the work main queued on the event thread has run.
		SwingUtilities.invokeAndWait(() -> {
		});
		JFrame frame = shownFrame();
		assertEquals(new Point(40, 50), frame.getLocation());
		List<String> names = new ArrayList<String>();
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			names.add(info.getName());
		}
		// swing.installedlafs lists every runtime look and feel by name, in UIManager's order.
		assertEquals(String.join(",", names), read(file("lib/swing.properties")).getProperty("swing.installedlafs"));
		assertEquals(names.size(), find(frame, SolleNix.Custom.ToggleList.class, null).getModel().getSize());
		// The backup swing.properties_bak has the same length as the file it backs up.
		assertEquals(file("lib/swing.properties").length(), file("lib/swing.properties_bak").length());
	}

	@Test
	public void installCopiesRegistersAndLoadsAtOnce() throws Exception {
		start(false);
		int before = manager.lafs.getSize();
		install(jar("two.jar", "TestLookAndFeel"), false);
		FormattedProperties swing = read(file("lib/swing.properties"));
		assertTrue(tokens(swing.getProperty("swing.installedlafs")).containsAll(Arrays.asList("Metal", "Test", "Second")));
		assertEquals("lafs.TestLookAndFeel$Second", swing.getProperty("swing.installedlaf.Second.class"));
		assertTrue(file("lib/lafs/two.jar").exists());
		assertEquals("two.jar", manager.jarlocations.get("Test", null));
		// two.jar adds two entries, Test and Second, and both are enabled at once without a
		// restart.
		assertEquals(before + 2, manager.lafs.getSize());
		assertTrue(manager.lafs.isEnabled(before) && manager.lafs.isEnabled(before + 1));
	}

	@Test
	public void installWithoutCopyRecordsTheJarWhereItIs() throws Exception {
		start(false);
		File jar = jar("two.jar", "TestLookAndFeel");
		install(jar, true);
		// With nocopy the jar stays outside lib/lafs and its full path is kept instead of just
		// two.jar.
		assertFalse(file("lib/lafs/two.jar").exists());
		assertEquals(jar.getPath(), manager.jarlocations.get("Test", null));
	}

	@Test
	public void clickOnToggleMakesDefault() throws Exception {
		start(false);
		install(jar("two.jar", "TestLookAndFeel"), false);
		// Position of Test in the list model, which is also its row in availablelafs.
		int test = Arrays.asList(manager.lafs.getLAFS()).indexOf("Test");
		SwingUtilities.invokeAndWait(() -> {
			Rectangle cell = manager.availablelafs.getCellBounds(test, test);
			// Press, release and click at 4 pixels into the cell; ToggleList toggles only when x
			// is below cell.x + cell.height, which holds for any cell taller than 4 pixels.
			for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
				manager.availablelafs.dispatchEvent(new MouseEvent(manager.availablelafs, id, 0, InputEvent.BUTTON1_DOWN_MASK,
					cell.x + 4, cell.y + 4, 1, false, MouseEvent.BUTTON1));
			}
		});
		// Toggling Test writes it as swing.defaultlaf and applies it at once.
		assertEquals("lafs.TestLookAndFeel", read(file("lib/swing.properties")).getProperty("swing.defaultlaf"));
		assertEquals("Test", UIManager.getLookAndFeel().getName());
		assertTrue(manager.lafs.isToggled(test));
	}

	@Test
	public void auxiliaryInstallEnableDisable() throws Exception {
		start(true);
		// Tab 1 is shown first, so the install goes to the auxiliary list.
		SwingUtilities.invokeAndWait(() -> manager.laftabs.setSelectedIndex(1));
		install(jar("two.jar", "TestLookAndFeel"), false, "Second");
		// Only Second is installed; its entry in auxlafs is checked both in swing.auxiliarylaf and
		// among UIManager's auxiliary look and feels.
		String first = manager.auxlafs.getALAFS()[0];
		assertTrue(tokens(read(file("lib/swing.properties")).getProperty("swing.auxiliarylaf")).contains(first));
		assertTrue(auxiliary().contains(first));
		SwingUtilities.invokeAndWait(() -> manager.auxiliarylafs.setSelectedIndex(0));
		// Disable removes it from the file and from UIManager; Enable brings it back into
		// UIManager.
		click("Disable");
		assertFalse(tokens(read(file("lib/swing.properties")).getProperty("swing.auxiliarylaf")).contains(first));
		assertFalse(auxiliary().contains(first));
		click("Enable");
		assertTrue(auxiliary().contains(first));
	}

	static List<String> auxiliary() {
		List<String> names = new ArrayList<String>();
		LookAndFeel[] aux = UIManager.getAuxiliaryLookAndFeels();
		// getAuxiliaryLookAndFeels can return null, which yields an empty list here.
		for (int i = 0; aux != null && i < aux.length; i++) {
			names.add(aux[i].getClass().getName());
		}
		return names;
	}

	@Test
	public void configureRunsTheJarThenRefreshes() throws Exception {
		linkJava();
		start(false);
		install(jar("two.jar", "TestLookAndFeel"), false);
		CountDownLatch done = new CountDownLatch(1);
		// The listener stored as secondaction counts the latch down once the configure run is
		// done.
		manager.configurelaf.putValue("secondaction", (ActionListener) e -> done.countDown());
		SwingUtilities.invokeAndWait(() -> manager.availablelafs.setSelectedValue("Test", false));
		click("Configure");
		assertTrue(done.await(60, TimeUnit.SECONDS));
		// The configure run is expected to leave a file named configured in lib/lafs.
		assertTrue(file("lib/lafs/configured").exists());
	}

	@Test
	public void uninstallKeepsASharedJarUntilItsLastLAF() throws Exception {
		start(false);
		// Test and Second both come from the one copied two.jar.
		install(jar("two.jar", "TestLookAndFeel"), false);
		SwingUtilities.invokeAndWait(() -> {
			manager.availablelafs.setSelectedValue("Test", false);
			// Test is made the active one, so uninstalling it must also clear swing.defaultlaf.
			manager.activateLAF();
		});
		click("Uninstall");
		FormattedProperties swing = read(file("lib/swing.properties"));
		assertNull(swing.getProperty("swing.installedlaf.Test.class"));
		assertNull(swing.getProperty("swing.defaultlaf"));
		assertFalse(tokens(swing.getProperty("swing.installedlafs")).contains("Test"));
		// Second still needs two.jar, so the jar stays; uninstalling Second, the last one using
		// it, deletes it.
		assertTrue(file("lib/lafs/two.jar").exists());
		SwingUtilities.invokeAndWait(() -> manager.uninstallLAF(new Object[]{"Second"}, manager.availablelafs));
		assertFalse(file("lib/lafs/two.jar").exists());
	}

	@Test
	public void optionsAreKeptAndDecorateTheNextStart() throws Exception {
		start(false);
		// The OK answer is set up before Options opens its dialog; afterwards both options are
		// true in the user prefs.
		answer(JOptionPane.OK_OPTION, true);
		click("Options");
		assertTrue(manager.userpreferences.getBoolean("lnfdecorated", false));
		assertTrue(manager.userpreferences.getBoolean("importonchange", false));
		click("Close");
		// A second start reads lnfdecorated and turns on default decoration for frames.
		start(false);
		assertTrue(JFrame.isDefaultLookAndFeelDecorated());
	}

	@Test
	public void helpShowsTheReadmeTopic() throws Exception {
		start(false);
		click("Help");
		assertTrue(manager.lafqh.getHelpBroker().isDisplayed());
		// Help opens the help window on the readme topic.
		assertEquals("readme", manager.lafqh.getHelpBroker().getCurrentID().id);
	}

	@Test
	public void closeSavesBothPrefsFiles() throws Exception {
		start(false);
		// Close writes the window position and the locale to the user prefs, and the runtime's
		// swing.properties path and lafs folder to jarlocations.prefs.
		SwingUtilities.invokeAndWait(() -> manager.app.setLocation(30, 20));
		click("Close");
		assertFalse(manager.app.isDisplayable());
		XMLPrefs prefs = userprefs();
		assertEquals(30, prefs.getInt("x", 0));
		assertEquals(20, prefs.getInt("y", 0));
		assertEquals(manager.resourcemanager.getSelectedLocale().toString(), prefs.get("locale", null));
		XMLPrefs jars = new XMLPrefs(basefile("jarlocations.prefs"));
		assertEquals(file("lib/swing.properties").getPath(), jars.get("lastswingproperties", null));
		assertEquals(file("lib/lafs").getPath(), jars.get("lastextdir", null));
	}

	@Test
	public void importOnChangeMergesTheLastRuntime() throws Exception {
		// A second runtime folder with its own swing.properties and jar is recorded as the last
		// one used, with importonchange on.
		File other = temp.newFolder("other");
		new File(other, "lib/lafs").mkdirs();
		Files.copy(jar("two.jar", "TestLookAndFeel").toPath(), new File(other, "lib/lafs/two.jar").toPath());
		Files.write(new File(other, "lib/swing.properties").toPath(), ("swing.installedlafs=Metal,Test\n"
			+ "swing.installedlaf.Test.name=Test\nswing.installedlaf.Test.class=lafs.TestLookAndFeel\n").getBytes());
		XMLPrefs jars = new XMLPrefs(basefile("jarlocations.prefs"));
		jars.put("lastswingproperties", new File(other, "lib/swing.properties").getPath());
		jars.put("lastextdir", new File(other, "lib/lafs").getPath());
		jars.put("Test", "two.jar");
		jars.save();
		XMLPrefs prefs = userprefs();
		prefs.putBoolean("importonchange", true);
		prefs.save();
		start(false);
		FormattedProperties swing = read(file("lib/swing.properties"));
		// The start merges the other runtime into this one: Nimbus of the current runtime and Test
		// from the other are both listed, Test's class is copied over, and its jar lands in
		// lib/lafs, enabled.
		assertTrue(tokens(swing.getProperty("swing.installedlafs")).containsAll(Arrays.asList("Nimbus", "Test")));
		assertEquals("lafs.TestLookAndFeel", swing.getProperty("swing.installedlaf.Test.class"));
		assertTrue(file("lib/lafs/two.jar").exists());
		assertTrue(manager.lafs.isEnabled(Arrays.asList(manager.lafs.getLAFS()).indexOf("Test")));
	}

	@Test
	public void startMigratesTheOldPrefsFileAndNodes() throws Exception {
		// Old sources: a prefs.properties beside the class, a user node and a system node under
		// SolleNix/LAFManager.
		Files.write(basefile("prefs.properties").toPath(), "x=7\ny=8\nlastdir=/old\nTest=/old/ext/two.jar\n".getBytes());
		Preferences.userRoot().node("SolleNix/LAFManager").put("importonchange", "false");
		Preferences.systemRoot().node("SolleNix/LAFManager").put("Second", "two.jar");
		LAFManager.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> {
		});
		JFrame frame = shownFrame();
		// The location comes from the old file, and the file and both nodes are gone after the
		// start.
		assertEquals(new Point(7, 8), frame.getLocation());
		assertFalse(basefile("prefs.properties").exists());
		assertFalse(Preferences.userRoot().nodeExists("SolleNix/LAFManager"));
		assertFalse(Preferences.systemRoot().nodeExists("SolleNix/LAFManager"));
		SwingUtilities.invokeAndWait(() -> find(frame, JButton.class, "Close").doClick());
		XMLPrefs prefs = userprefs();
		// The values end up split: lastdir and importonchange in the user prefs, look and feel
		// jars in jarlocations.prefs, where Test's /old/ext/two.jar becomes just two.jar.
		assertEquals("/old", prefs.get("lastdir", null));
		assertEquals("false", prefs.get("importonchange", null));
		XMLPrefs jars = new XMLPrefs(basefile("jarlocations.prefs"));
		assertEquals("two.jar", jars.get("Test", null));
		assertEquals("two.jar", jars.get("Second", null));
		// a prefs file that cannot be written keeps the old node
		Preferences.userRoot().node("SolleNix/LAFManager").put("lastdir", "/old");
		// The prefs file's parent is a file rather than a folder, so XMLPrefs.save returns false
		// and importPrefs keeps the node.
		XMLPrefs.importPrefs(Preferences.userRoot(), "SolleNix/LAFManager", new XMLPrefs(new File(temp.newFile(), "LAFManager.prefs")), true);
		assertTrue(Preferences.userRoot().nodeExists("SolleNix/LAFManager"));
		// The user node outlives the test run, so it is removed here.
		Preferences.userRoot().node("SolleNix/LAFManager").removeNode();
	}

	@Test
	public void startFailureRestoresTheBackup() throws Exception {
		// swing.properties is bad and swing.properties_bak good, and the old prefs file holds a
		// non-numeric x.
		file("lib").mkdirs();
		Files.write(file("lib/swing.properties").toPath(), "bad=1\n".getBytes());
		Files.write(file("lib/swing.properties_bak").toPath(), "good=1\n".getBytes());
		Files.write(basefile("prefs.properties").toPath(), "x=notanumber\n".getBytes());
		// A YES answer is set up for the dialog raised during the start.
		answer(JOptionPane.YES_OPTION, false);
		LAFManager.main(new String[0]);
		// Waits up to 10 seconds, 100 tries of 100 ms, for the backup to be moved back.
		for (int i = 0; i < 100 && file("lib/swing.properties_bak").exists(); i++) {
			Thread.sleep(100);
		}
		// The backup's content replaced swing.properties, and the bad content is kept in
		// swing.properties_bad.
		assertEquals("good=1\n", new String(Files.readAllBytes(file("lib/swing.properties").toPath())));
		assertTrue(read(file("lib/swing.properties_bad")).containsKey("bad"));
	}

	@Test
	public void readOnlySwingPropertiesDisablesChangesAndSaysSo() throws Exception {
		// A folder at the swing.properties path makes the file impossible to write.
		file("lib/swing.properties").mkdirs();
		start(false);
		SwingUtilities.invokeAndWait(() -> manager.availablelafs.setSelectedValue("Metal", false));
		// New, Default and Uninstall are all disabled.
		assertFalse(manager.newlaf.isEnabled());
		assertFalse(find(manager.app, JButton.class, "Default").isEnabled());
		assertFalse(find(manager.app, JButton.class, "Uninstall").isEnabled());
		answer(JOptionPane.OK_OPTION, false);
		// Uninstall called anyway ends in a dialog titled Cannot write.
		SwingUtilities.invokeAndWait(() -> manager.uninstallLAF(new Object[]{"Metal"}, manager.availablelafs));
		assertEquals("Cannot write", dialogtitle);
	}

	@Test
	public void formattedPropertiesKeepCommentsAndOrder() throws Exception {
		// Blank and # lines above a key become its comment, and lines after the last key become
		// the trailer; store writes them back, so the text round-trips unchanged where the line
		// separator is \n.
		String text = "# head\nzeta=1\n\n# about alpha\nalpha=two words\n# tail\n";
		FormattedProperties properties = new FormattedProperties();
		properties.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out);
		assertEquals(text, out.toString("ISO-8859-1"));
		// The blank line and # about alpha both belong to alpha, joined by \n.
		assertEquals("\n# about alpha", properties.getComment("alpha"));
		// Removing zeta drops # head with it; added gets an empty comment line and goes last;
		// alpha changes value but keeps its place and comment; the trailer stays at the end.
		properties.remove("zeta");
		properties.setProperty("added", "x y");
		properties.setComment("added", "");
		properties.setProperty("alpha", "changed");
		out.reset();
		properties.store(out);
		assertEquals("\n# about alpha\nalpha=changed\n\nadded=x y\n# tail\n", out.toString("ISO-8859-1"));
		// Loading adds to the keys already held; the line ending in one backslash goes on in the
		// next, whose leading spaces Properties drops, so multi is ab.
		properties.load(new ByteArrayInputStream("multi=a\\\n  b\nnext=c\n".getBytes("ISO-8859-1")));
		assertEquals("ab", properties.getProperty("multi"));
		assertEquals("c", properties.getProperty("next"));
	}

	@Test
	public void tokensAtStartMiddleAndEnd() {
		// The no-argument constructor builds no window, which is enough for the string helpers.
		LAFManager lafmanager = new LAFManager();
		// deleteToken drops a token and its comma wherever it stands; removing the only token
		// leaves an empty string.
		assertEquals("b,c", lafmanager.deleteToken("a,b,c", "a"));
		assertEquals("a,c", lafmanager.deleteToken("a,b,c", "b"));
		assertEquals("a,b", lafmanager.deleteToken("a,b,c", "c"));
		assertEquals("", lafmanager.deleteToken("a", "a"));
		// insertToken appends only tokens not yet present, and starts a new list from null.
		for (String present : new String[]{"a", "b", "c"}) {
			assertEquals("a,b,c", lafmanager.insertToken("a,b,c", present));
		}
		assertEquals("a,b,c,d", lafmanager.insertToken("a,b,c", "d"));
		assertEquals("a", lafmanager.insertToken("a", "a"));
		assertEquals("a", lafmanager.insertToken(null, "a"));
	}

	@Test
	public void enumerateJarListsPublicLAFOnly() throws Exception {
		LAFManager lafmanager = new LAFManager();
		DefaultListModel found = new DefaultListModel();
		// The jar holds TestLookAndFeel and Tool; only the look and feel classes, Test and its
		// inner Second, are listed, sorted by name for the compare.
		lafmanager.enumerateJAR(jar("two.jar", "TestLookAndFeel", "Tool"), found);
		List<String> names = new ArrayList<String>();
		for (Object laf : found.toArray()) {
			names.add(((String[]) laf)[0] + "=" + ((String[]) laf)[1]);
		}
		names.sort(null);
		assertEquals(Arrays.asList("Second=lafs.TestLookAndFeel$Second", "Test=lafs.TestLookAndFeel"), names);
		found.clear();
		// A jar with Tool alone yields nothing.
		lafmanager.enumerateJAR(jar("tool.jar", "Tool"), found);
		assertEquals(0, found.size());
	}
}
