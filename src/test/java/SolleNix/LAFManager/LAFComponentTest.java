/*
 * Tests LAFComponent against a temporary application folder whose lafs/two.jar and
 * swing.properties register a look and feel named Test. Each test builds the component, a frame
 * and its look and feel menu on the event thread through create. It then clicks menu items there
 * and checks the result in UIManager, swing.properties, jarlocations.prefs and the folder's files.
 * The menu holds New..., Configure and Uninstall, then a separator, then one radio item per look
 * and feel; item relies on that layout.
 */
package SolleNix.LAFManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SolleNix.Custom.XMLPrefs;

import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Before;
import org.junit.Test;

public class LAFComponentTest extends TestBase {
	File folder;
	LAFComponent component;
	JMenu menu;
	/**
	 * Counts calls of the listener given to getLookAndFeelMenu; one switch through a menu item
	 * adds one.
	 */
	int shown;

	/**
	 * Runs before every test, so each starts from a fresh folder where swing.properties names
	 * lafs.TestLookAndFeel and the jar holding it sits under lafs.
	 */
	@Before
	public void folder() throws Exception {
		folder = temp.newFolder("app");
		new File(folder, "lafs").mkdirs();
		Files.copy(jar("two.jar", "TestLookAndFeel").toPath(), new File(folder, "lafs/two.jar").toPath());
		write("swing.installedlafs=Test\nswing.installedlaf.Test.name=Test\nswing.installedlaf.Test.class=lafs.TestLookAndFeel\n");
	}

	void write(String swing) throws Exception {
		Files.write(new File(folder, "swing.properties").toPath(), swing.getBytes());
	}

	void create(String laf) throws Exception {
		// invokeAndWait returns only after the block ran on the event thread, so component and
		// menu are set when create returns.
		SwingUtilities.invokeAndWait(() -> {
			component = new LAFComponent(folder, "LAFComponentTest", laf);
			JFrame frame = new JFrame();
			component.setFrame(frame);
			menu = component.getLookAndFeelMenu(e -> shown++);
		});
	}

	JRadioButtonMenuItem item(String name) {
		// Index 4 skips the three action items and the separator; the method returns null when no
		// item has that text.
		for (int i = 4; i < menu.getItemCount(); i++) {
			if (menu.getItem(i).getText().equals(name)) {
				return (JRadioButtonMenuItem) menu.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void constructLoadsTheFolderJarsAndSetsTheLAF() throws Exception {
		create("lafs.TestLookAndFeel");
		assertEquals("Test", UIManager.getLookAndFeel().getName());
		assertEquals("lafs.TestLookAndFeel", component.getCurrentLookAndFeel());
		assertTrue(item("Test").isSelected());
	}

	@Test
	public void menuListsTheLAFAndSwitches() throws Exception {
		create(null);
		assertEquals("New...", menu.getItem(0).getText());
		assertEquals("Configure", menu.getItem(1).getText());
		assertEquals("Uninstall", menu.getItem(2).getText());
		assertTrue(menu.getMenuComponent(3) instanceof JPopupMenu.Separator);
		// Four fixed entries plus one per look and feel UIManager reports as installed, plus one
		// more item.
		assertEquals(4 + UIManager.getInstalledLookAndFeels().length + 1, menu.getItemCount());
		assertTrue(item("Metal").isEnabled());
		SwingUtilities.invokeAndWait(() -> item("Test").doClick());
		assertEquals("Test", UIManager.getLookAndFeel().getName());
		// The click switched the look and feel and called the menu listener exactly once.
		assertEquals(1, shown);
		assertTrue(item("Test").isSelected());
	}

	@Test
	public void installAndUninstallInTheFolder() throws Exception {
		create(null);
		File jar = jar("second.jar", "TestLookAndFeel");
		DefaultListModel found = new DefaultListModel();
		// enumerateJAR fills found with the look and feels in the jar; with false as the last
		// argument of install the jar is copied into the folder, as the next check shows.
		component.enumerateJAR(jar, found);
		SwingUtilities.invokeAndWait(() -> {
			component.install(found.toArray(), jar.getPath(), false);
		});
		assertTrue(new File(folder, "second.jar").exists());
		// jarlocations.prefs maps the look and feel name to the jar's name within the folder, not
		// to its full path.
		assertEquals("second.jar", new XMLPrefs(new File(folder, "jarlocations.prefs")).get("Second", null));
		assertEquals("lafs.TestLookAndFeel$Second", read(new File(folder, "swing.properties")).getProperty("swing.installedlaf.Second.class"));
		// An OK answer is set up before the Uninstall item is clicked.
		answer(JOptionPane.OK_OPTION, true);
		SwingUtilities.invokeAndWait(() -> menu.getItem(2).doClick());
		// Uninstalling leaves swing.installedlafs empty, deletes the copied jar and drops one item
		// from the menu.
		assertEquals("", read(new File(folder, "swing.properties")).getProperty("swing.installedlafs"));
		assertFalse(new File(folder, "second.jar").exists());
		assertEquals(4 + UIManager.getInstalledLookAndFeels().length, menu.getItemCount());
	}

	@Test
	public void configureRunsTheCurrentLAFsJar() throws Exception {
		linkJava();
		create(null);
		File jar = jar("two.jar", "TestLookAndFeel");
		DefaultListModel found = new DefaultListModel();
		component.enumerateJAR(jar, found);
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			component.install(found.toArray(), jar.getPath(), false);
			component.setCurrentLookAndFeel("lafs.TestLookAndFeel");
			// The listener passed here counts the latch down; the click below must reach it within
			// 60 seconds.
			component.getConfigureAction((ActionListener) e -> done.countDown());
		});
		JMenuItem configure = menu.getItem(1);
		assertTrue(configure.isEnabled());
		SwingUtilities.invokeAndWait(() -> configure.doClick());
		assertTrue(done.await(60, TimeUnit.SECONDS));
		// The configure run is expected to leave a file named configured in the folder.
		assertTrue(new File(folder, "configured").exists());
	}

	@Test
	public void menuRebuildsWhenSwingPropertiesChanged() throws Exception {
		create(null);
		// check() reports false before anything changed.
		assertFalse(component.check());
		write("swing.installedlafs=Test,Second\nswing.installedlaf.Second.name=Second\nswing.installedlaf.Second.class=lafs.TestLookAndFeel$Second\n");
		// A modification time 5 seconds ahead makes the rewritten file newer than any time the
		// component has seen, even on a coarse file system clock.
		new File(folder, "swing.properties").setLastModified(System.currentTimeMillis() + 5000);
		// Selecting the menu rebuilds it from the changed file, so Second appears and check() is
		// false again.
		SwingUtilities.invokeAndWait(() -> menu.setSelected(true));
		assertTrue(item("Second").isEnabled());
		assertFalse(component.check());
	}
}
