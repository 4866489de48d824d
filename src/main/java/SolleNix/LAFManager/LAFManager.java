/*
 * Manages the Swing look-and-feel setup of the running Java installation through a desktop window:
 * it reads and rewrites swing.properties under java.home, keeps a separate store mapping installed
 * look-and-feel names (or auxiliary class names) to their jars, and copies jars into an extension
 * directory. The constructor sets the file paths, calls init to load swing.properties and build
 * the shared actions, opens the jar store, optionally carries entries over from a previous
 * installation, builds two toggle lists and backs up swing.properties. Both list models read their
 * contents live from swingproperties and jarlocations, so install and uninstall edit those stores
 * first and then fire interval events. Look-and-feel classes load through lafloader, a chain of
 * URLClassLoaders extended after each jar copy, and updatecl makes the newest loader the event
 * thread's context loader. close records the window position, locale and current paths so a later
 * run can detect a changed Java installation.
 */
package SolleNix.LAFManager;

import SolleNix.Custom.FormattedProperties;
import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.I18NManager;
import SolleNix.Custom.QuickHelp;
import SolleNix.Custom.ToggleList;
import SolleNix.Custom.XMLPrefs;
import SolleNix.Custom.win.WinUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
* The LAF Manager application.
*/
public class LAFManager {
	/**
	 * Main window; it is built by the two-argument constructor, and updateLNF and close act on it.
	 */
	JFrame app;
	/**
	 * swingfile is java.home/lib/swing.properties; extdir is the first entry of java.ext.dirs, or
	 * java.home/lib/lafs when that property is unset, and is both the copy target for jars and the
	 * base getJar resolves relative entries against.
	 */
	File swingfile, extdir;
	/**
	 * In-memory copy of swingfile; install, uninstall and activation edit it, and storeSwing
	 * writes the whole set back.
	 */
	FormattedProperties swingproperties;
	/**
	 * Each copied jar gets a new URLClassLoader whose parent is the previous value, so classes
	 * from jars added earlier stay reachable.
	 */
	ClassLoader lafloader;
	I18NManager resourcemanager;
	/**
	 * admin is true only when swingfile could be opened for appending in init, and gates the new,
	 * activate and uninstall controls; win is set when os.name starts with "win" and enables the
	 * native delete-on-restart path.
	 */
	boolean admin, win;
	/**
	 * userpreferences holds per-user window position, locale, last directory and options;
	 * jarlocations maps look-and-feel names or auxiliary class names to jar paths, and also holds
	 * the auxiliary class list and the paths recorded at the last close.
	 */
	XMLPrefs userpreferences, jarlocations;
	/**
	 * Shared actions built in init; a caller may store an ActionListener under the secondaction
	 * key, which runs after the action's own work (for configure, after the configuration process
	 * ends).
	 */
	Action newlaf, configurelaf, uninstalllaf;
	/**
	 * Queued on the event thread after each new loader is built, so code running there resolves
	 * classes through the newest lafloader.
	 */
	Runnable updatecl = new Runnable() {
		public void run() {
			Thread.currentThread().setContextClassLoader(lafloader);
		}
	};
	/**
	 * Models behind the installed and auxiliary toggle lists shown on the two tabs.
	 */
	LAFModel lafs;
	AuxLAFModel auxlafs;
	ToggleList availablelafs, auxiliarylafs;
	JTabbedPane laftabs;
	/**
	 * Help viewer; stays null when QuickHelp cannot be constructed.
	 */
	QuickHelp lafqh;

	/**
	 * Loads swing.properties, messages and the shared actions, and returns the class directory so
	 * the caller can locate jarlocations.prefs, help and legacy prefs. swingfile must already be
	 * set because readSwing and the write check use it. propertieslocale selects the message
	 * locale; interactive set to true skips seeding swing.properties from the JDK's own
	 * look-and-feels.
	 */
	File init(String propertieslocale, boolean interactive) {
		// The native helper, language files, help and preference files are all resolved against
		// this class directory.
		File baseDir = SolleNixUtils.getClassDirectory(LAFManager.class);

		// windows native methods
		win = System.getProperty("os.name").toLowerCase().startsWith("win");
		// On Windows the WinUtils native library is loaded from a path relative to baseDir; a
		// failure is ignored here, and uninstallLAF catches the Error raised when the helper is
		// then missing.
		if (win) {
			File helper = new File(baseDir, "../Custom/win/WinUtils.dll");
			try {
				System.load(helper.getAbsolutePath());
			} catch (Throwable t) {
			}
		}

		// load swing.properties
		swingproperties = new FormattedProperties();
		// readSwing creates an empty swing.properties and its lib directory when none exists, so
		// the steps below always work on a loaded, possibly empty, property set.
		readSwing(swingfile, swingproperties);

		// discover available installed lafs
		if (swingproperties.getProperty(Idees.installedlafs) == null && !interactive) {
			// When no installed-lafs list exists yet, each look-and-feel UIManager reports is
			// written as a name and class pair under the lafid prefix, and the names joined by
			// commas become the list, e.g. Metal and Nimbus give "Metal,Nimbus"; the result is
			// stored at once and a write failure is ignored.
			StringBuilder list = new StringBuilder();
			UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < infos.length; i++) {
				String name = infos[i].getName();
				String classname = infos[i].getClassName();
				swingproperties.setProperty(Idees.lafid + name + ".name", name);
				// A comment already on the key is kept; only a key without one gets an empty
				// comment.
				if (swingproperties.getComment(Idees.lafid + name + ".name") == null) {
					swingproperties.setComment(Idees.lafid + name + ".name", "");
				}
				swingproperties.setProperty(Idees.lafid + name + ".class", classname);
				list.append(name);
				if (i < infos.length - 1) {
					list.append(",");
				}
			}
			swingproperties.setProperty(Idees.installedlafs, list.toString());
			if (swingproperties.getComment(Idees.installedlafs) == null) {
				swingproperties.setComment(Idees.installedlafs, "");
			}
			try {
				storeSwing();
			} catch (IOException ioe) {
			}
		}
		// Opening swingfile in append mode and closing it writes nothing but proves write access;
		// on failure admin stays false and the install and uninstall controls stay disabled.
		try {
			new FileOutputStream(swingfile, true).close();
			admin = true;
		} catch (IOException ioe) {
		}
		// init string resources
		resourcemanager = new I18NManager(Idees.messages, new File(baseDir, Idees.language), propertieslocale);

		// init default actions
		newlaf = new AbstractAction(resourcemanager.getString("new")) {
			// addLAF opens a modal dialog and returns only after it closes, so the second action
			// runs after the user has finished installing.
			public void actionPerformed(ActionEvent e) {
				addLAF(null);
				ActionListener act = (ActionListener) getValue(Idees.secondaction);
				if (act != null) {
					act.actionPerformed(e);
				}
			}
		};
		// Installing writes swingfile, so the action is available only with write access.
		newlaf.setEnabled(admin);
		// Starts disabled; setButtons enables it when a single entry whose jar declares a
		// Main-Class is selected.
		configurelaf = new AbstractAction(resourcemanager.getString("configure")) {
			public void actionPerformed(ActionEvent e) {
				ActionListener act = (ActionListener) getValue(Idees.secondaction);
				configureLAF(act, e);
			}
		};
		configurelaf.setEnabled(false);
		return baseDir;
	}

	/**
	 * Entry point: one instance is kept through the singleton helper, and when it returns -1 main
	 * exits without opening a window. The window is built on the event thread; passing "aux" as an
	 * argument shows the tabbed view that includes auxiliary look-and-feels.
	 */
	public static void main(String[] args) {
		File pfpath = XMLPrefs.getDataPath(null, "SolleNix/LAFManager", "LAFManager.prefs");
		final XMLPrefs prefs = new XMLPrefs(pfpath);
		// Copies any settings held in the java.util.prefs user node into the XML preference file.
		XMLPrefs.importPrefs(Preferences.userRoot(), "SolleNix/LAFManager", prefs, true); // migration
		if (SolleNixUtils.createSingletonApplication(prefs, LAFManager.class.getName(), args, null) == -1) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// If construction throws and a non-empty swing.properties_bak exists, the user
					// may swap it in: the current file is renamed to swing.properties_bad and the
					// backup takes its name, so the next start reads the backup.
					new LAFManager(prefs, Arrays.asList(args).contains("aux"));
				} catch (Throwable t) {
					String java_home = System.getProperty("java.home");
					File swingbk = new File(java_home, "lib/swing.properties_bak");
					if (swingbk.exists() && swingbk.length() > 0) {
						try {
							if (JOptionPane.showConfirmDialog(null,
									"An error occurred during application startup.\n"
									+ "Would you like to load a backup swing.properties configuration?\n"
									+ "The existing swing.properties file will be renamed to swing.properties_bad.",
									"Application errror", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
								File swing = new File(java_home, "lib/swing.properties");
								swing.renameTo(new File(java_home, "lib/swing.properties_bad"));
								swingbk.renameTo(swing);
							}
						} catch (Throwable t2) {
						}
					}
				}
			}
		});
	}

	/**
	 * Adds each comma-separated token of src's value to dst's list through insertToken, which
	 * skips tokens already present. Returns true whenever src has a non-empty value, even when
	 * nothing new was added. Example: src "A,B" and dst "B" give "B,A" and true; a null dst value
	 * simply becomes the first token.
	 */
	private boolean merge(FormattedProperties src, FormattedProperties dst, String key) {
		String srclist = src.getProperty(key);
		if (srclist != null && srclist.length() > 0) {
			String dstlist = dst.getProperty(key);
			String[] srcarr = srclist.split(",");
			for (int i = 0; i < srcarr.length; i++) {
				dstlist = insertToken(dstlist, srcarr[i]);
			}
			dst.setProperty(key, dstlist);
			return true;
		}
		return false;
	}

	/**
	 * Carries look-and-feels over when the Java installation differs from the one recorded at the
	 * last close. If the old swing.properties still exists and is another file, its two lists are
	 * merged into the current ones, keys missing here are copied with their comments, and the
	 * result is stored. If the old extension directory differs, jars recorded under it are copied
	 * into extdir and put on a new loader. Returns true when jars were copied or the store above
	 * failed.
	 */
	private boolean transferLAF(String java_home) {
		boolean store = false;
		String lastswingprop = jarlocations.get(Idees.lastswingproperties, null);
		if (lastswingprop != null) {
			File lastswingprops = new File(lastswingprop);
			if (lastswingprops.exists() && !lastswingprops.equals(swingfile)) {
				FormattedProperties lastswingprops_fp = new FormattedProperties();
				readSwing(lastswingprops, lastswingprops_fp);
				// Non-short-circuit | so the auxiliary list is merged even when the installed list
				// already changed something.
				store = merge(lastswingprops_fp, swingproperties, Idees.installedlafs)
					| merge(lastswingprops_fp, swingproperties, Idees.auxiliarylafs);
				for (Enumeration e = lastswingprops_fp.propertyNames(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					// The two lists were combined by merge; every other key is copied only when
					// absent here, so current values take precedence over the old file.
					if (swingproperties.getProperty(key) == null && !Idees.installedlafs.equals(key)
						&& !Idees.auxiliarylafs.equals(key)) {
						swingproperties.setProperty(key, lastswingprops_fp.getProperty(key));
						String comment = lastswingprops_fp.getComment(key);
						if (comment != null) {
							swingproperties.setComment(key, comment);
						}
						store = true;
					}
				}
				if (store) {
					try {
						storeSwing();
						// Reset after a successful write so the return value reports only jar
						// copies from the step below.
						store = false;
					} catch (IOException e) {
					}
				}
			}
		}
		String lastextdir = jarlocations.get(Idees.lastextdir, null);
		if (lastextdir != null) {
			File lastext = new File(lastextdir);
			if (lastext.exists() && !lastext.equals(extdir)) {
				String[] keys = jarlocations.keys();
				List<URL> lafurls = new ArrayList<URL>();
				for (int i = 0; i < keys.length; i++) {
					// This key holds a class list, not a jar path, so it is not resolved as a jar.
					if (Idees.installedauxiliarylafs.equals(keys[i])) {
						continue;
					}
					File lafjar = getJar(keys[i], lastext);
					if (lafjar != null) {
						File extpath = new File(extdir, lafjar.getName());
						// A jar is copied only when extdir has no file of that name and the jar's
						// path begins with the old directory's path, compared case-insensitively;
						// the entry is then rewritten to the bare file name, which getJar resolves
						// against extdir. A failed copy deletes the partial target.
						if (!extpath.exists() && lafjar.getPath().toLowerCase().startsWith(lastext.getPath().toLowerCase())) {
							try {
								copyFile(lafjar, extpath);
								jarlocations.put(keys[i], extpath.getName());
								lafurls.add(extpath.toURI().toURL());
								store = true;
							} catch (IOException e) {
								extpath.delete();
							}
						}
					}
				}
				// All copied jars share one new loader chained onto the previous one; it is built
				// even when no jar was copied.
				lafloader = new URLClassLoader(lafurls.toArray(new URL[lafurls.size()]), lafloader);
				SwingUtilities.invokeLater(updatecl);
			}
		}
		return store;
	}

	LAFManager() {
	}

	/**
	 * Builds and shows the main window; usetabs chooses between a tab pane with installed and
	 * auxiliary lists and a single installed list. The order matters: swingfile and extdir must
	 * exist before init, jarlocations before transferLAF and the list models, and lafloader before
	 * any look-and-feel class is looked up.
	 */
	LAFManager(XMLPrefs prefs, boolean usetabs) {
		userpreferences = prefs;

		// determine swing.properties location
		String java_home = System.getProperty("java.home");
		swingfile = new File(java_home, "lib/swing.properties");

		// determine extension directory path
		String java_ext_dirs = System.getProperty("java.ext.dirs", new File(java_home, "lib/lafs").getPath()).split(File.pathSeparator)[0];
		extdir = new File(java_ext_dirs);
		extdir.mkdirs();

		// run init
		File baseDir = init(userpreferences.get(Idees.locale, null), false);

		// open lafjar database
		try {
			// If the jar store cannot be opened, jarlocations stays null and the legacy migration
			// below skips its jar entries.
			jarlocations = new XMLPrefs(new File(baseDir, "jarlocations.prefs"));
			// Copies any settings held in the java.util.prefs system node into the jar store.
			XMLPrefs.importPrefs(Preferences.systemRoot(), "SolleNix/LAFManager", jarlocations, true); // migration
		} catch (Exception e) {
		}

		// transfer external laf
		lafloader = new URLClassLoader(new URL[]{});
		// Carrying entries over from a previous installation is opt-in from the options dialog and
		// needs write access to swingfile.
		if (userpreferences.getBoolean(Idees.importonchange, false) && admin) {
			transferLAF(java_home);
		}

		// import deprecated prefs
		File migratefile = new File(baseDir, "prefs.properties");
		FileInputStream fis = null;
		try {
			FormattedProperties oldpreferences = new FormattedProperties();
			fis = new FileInputStream(migratefile);
			oldpreferences.load(fis);
			fis.close();
			fis = null;
			migratefile.delete();
			if (oldpreferences.getProperty(Idees.x) != null) {
				userpreferences.putInt(Idees.x, Integer.parseInt(oldpreferences.getProperty(Idees.x)));
				oldpreferences.remove(Idees.x);
			}
			if (oldpreferences.getProperty(Idees.y) != null) {
				userpreferences.putInt(Idees.y, Integer.parseInt(oldpreferences.getProperty(Idees.y)));
				oldpreferences.remove(Idees.y);
			}
			if (oldpreferences.getProperty(Idees.lastdir) != null) {
				userpreferences.put(Idees.lastdir, oldpreferences.getProperty(Idees.lastdir));
				oldpreferences.remove(Idees.lastdir);
			}
			if (jarlocations != null) {
				for (Enumeration e = oldpreferences.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					if (oldpreferences.getProperty(key) != null) {
						File f = new File(oldpreferences.getProperty(key));
						jarlocations.put(key, f.getName());
					}
				}
			}
		} catch (IOException ioe) {
		}

		// configure decorated jframe and jdialog
		if (userpreferences.getBoolean(Idees.lnfdecorated, false)) {
			// Must run before the frame below is created, because the decoration default applies
			// to frames and dialogs built afterwards; a change made in the options dialog
			// therefore takes effect only on the next start.
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
		}

		// configure app
		app = new JFrame(resourcemanager.getString("title"));
		app.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getClassLoader().getResource("SolleNix/LAFManager/LAFManager.png")));

		// configure available laf
		lafs = new LAFModel();
		availablelafs = new ToggleList(lafs);
		availablelafs.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		availablelafs.setCellRenderer(new ToggleList.ToggleListCellRenderer(true));

		// configure auxiliary laf
		auxlafs = new AuxLAFModel();
		auxiliarylafs = new ToggleList(auxlafs);
		auxiliarylafs.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Auxiliary entries are class names, so each repaint instantiates the class through
		// lafloader to show its getName(); if that fails the cell keeps the text set by the base
		// renderer.
		auxiliarylafs.setCellRenderer(new ToggleList.ToggleListCellRenderer(false) {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				try {
					toggle.setText(((LookAndFeel) Class.forName((String) value, true, lafloader).newInstance()).getName());
				} catch (Exception e) {
				}
				return toggle;
			}
		});

		// configure laf pane
		laftabs = new JTabbedPane();
		laftabs.addTab(resourcemanager.getString("ilaf"), new JScrollPane(availablelafs));
		laftabs.addTab(resourcemanager.getString("xlaf"), new JScrollPane(auxiliarylafs));

		// configure QuickHelp
		try {
			// Help content is loaded from the help directory in the selected message locale, and
			// the help key on the content pane opens the readme topic.
			lafqh = new QuickHelp(new File(baseDir, "help"), true, Idees.name, resourcemanager.getSelectedLocale(), true);
			lafqh.getHelpBroker().enableHelpKey(app.getContentPane(), "readme", null);
		} catch (Exception e) {
		}

		// create buttons
		final JButton newbutton = new JButton(newlaf);
		// The label switches between default, enable and disable depending on the tab and toggle
		// state; activateLAF returns the new label after an auxiliary toggle and null otherwise.
		final JButton activatebutton = new JButton(resourcemanager.getString("default"));
		activatebutton.setEnabled(false);
		activatebutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String originaltext = activateLAF();
				if (originaltext != null) {
					activatebutton.setText(originaltext);
				}
			}
		});
		final JButton configurebutton = new JButton(configurelaf);
		final JButton uninstallbutton = new JButton(resourcemanager.getString("uninstall"));
		uninstallbutton.setEnabled(false);
		uninstallbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JList selectedlaf;
				// Tab index 1 is the auxiliary list as added above; in the untabbed layout the tab
				// pane keeps index 0, so the installed list is used. All selected entries are
				// removed.
				if (laftabs.getSelectedIndex() == 1) {
					selectedlaf = auxiliarylafs;
				} else {
					selectedlaf = availablelafs;
				}
				Object[] values = selectedlaf.getSelectedValues();
				uninstallLAF(values, selectedlaf);
			}
		});
		JButton optionsbutton = new JButton(resourcemanager.getString("options"));
		optionsbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both options are saved only on OK and are read only in the constructor, so they
				// apply from the next start.
				JCheckBox decorated = new JCheckBox(resourcemanager.getString("lnfd"), userpreferences.getBoolean(Idees.lnfdecorated, false));
				JCheckBox importonchange = new JCheckBox(resourcemanager.getString("importonchange"), userpreferences.getBoolean(Idees.importonchange, false));
				Box options = Box.createVerticalBox();
				options.add(decorated);
				options.add(importonchange);
				if (JOptionPane.showConfirmDialog(app, options, resourcemanager.getString("options"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
					userpreferences.putBoolean(Idees.lnfdecorated, decorated.isSelected());
					userpreferences.putBoolean(Idees.importonchange, importonchange.isSelected());
				}
			}
		});
		JButton helpbutton = new JButton(resourcemanager.getString(Idees.help));
		helpbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lafqh.show();
			}
		});
		JButton cancelbutton = new JButton(resourcemanager.getString("close"));
		cancelbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 0, 2, 2));
		buttons.add(newbutton);
		buttons.add(activatebutton);
		buttons.add(configurebutton);
		buttons.add(uninstallbutton);
		buttons.add(optionsbutton);
		buttons.add(helpbutton);
		buttons.add(cancelbutton);

		// add listeners
		laftabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				ToggleList selectedlaf;
				// On the auxiliary tab the label starts as enable when nothing is selected;
				// setButtons then recomputes enablement for the list now visible.
				if (laftabs.getSelectedIndex() == 1) {
					selectedlaf = auxiliarylafs;
					if (auxiliarylafs.isSelectionEmpty()) {
						activatebutton.setText(resourcemanager.getString("enable"));
					} else {
						activatebutton.setText(resourcemanager.getString("disable"));
					}
				} else {
					selectedlaf = availablelafs;
					activatebutton.setText(resourcemanager.getString("default"));
				}
				setButtons(selectedlaf, activatebutton, configurebutton, uninstallbutton);
			}
		});
		// Shared by both lists so either one's selection refreshes the three buttons.
		ListSelectionListener selectionlistener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				setButtons((JList) e.getSource(), activatebutton, configurebutton, uninstallbutton);
			}
		};
		availablelafs.addListSelectionListener(selectionlistener);
		auxiliarylafs.addListSelectionListener(selectionlistener);
		// For the auxiliary list the label follows whether the selected class is in the enabled
		// list, so a press reads as its next action.
		auxiliarylafs.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int index = auxiliarylafs.getSelectedIndex();
				if (index > -1) {
					if (auxlafs.isToggled(index)) {
						activatebutton.setText(resourcemanager.getString("disable"));
					} else {
						activatebutton.setText(resourcemanager.getString("enable"));
					}
				}
			}
		});
		app.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		// layout components
		if (usetabs) {
			app.getContentPane().add(laftabs, BorderLayout.CENTER);
		} else {
			app.getContentPane().add(new JScrollPane(availablelafs), BorderLayout.CENTER);
		}
		app.getContentPane().add(buttons, BorderLayout.PAGE_END);

		// create app
		app.setResizable(false);
		app.setVisible(true);
		app.pack();
		// The last saved position is restored, defaulting to 0,0.
		int x = userpreferences.getInt(Idees.x, 0), y = userpreferences.getInt(Idees.y, 0);
		app.setLocation(x, y);

		// backup swing.properties
		File swingbk = new File(java_home, "lib/swing.properties_bak");
		try {
			copyFile(swingfile, swingbk);
		} catch (Exception e) {
		}
	}

	/**
	 * Empty selection disables all three buttons. Otherwise activate needs a single selection,
	 * write access and a model entry whose class instantiates and reports itself supported;
	 * configure needs a single selection whose jar declares a Main-Class; uninstall needs only
	 * write access and accepts several entries.
	 */
	void setButtons(final JList selectedlaf, final JButton activatebutton, final JButton configurebutton,
		final JButton uninstallbutton) {
		if (selectedlaf.isSelectionEmpty()) {
			activatebutton.setEnabled(false);
			configurebutton.setEnabled(false);
			uninstallbutton.setEnabled(false);
		} else {
			boolean multiselect = selectedlaf.getSelectedValues().length > 1;
			activatebutton.setEnabled(!multiselect && admin && ((ToggleList.ToggleListModel) selectedlaf.getModel()).isEnabled(selectedlaf.getSelectedIndex()));
			configurebutton.setEnabled(!multiselect && canExec(selectedlaf.getSelectedValue().toString()));
			uninstallbutton.setEnabled(admin);
		}
	}

	/**
	 * Finds the jar recorded for the name and returns true only if its manifest has a non-empty
	 * Main-Class; no entry, no manifest or any read failure gives false.
	 */
	boolean canExec(String lafname) {
		File jar = getJar(lafname);
		if (jar != null) {
			try {
				JarFile jarfile = new JarFile(jar);
				Manifest manifest = jarfile.getManifest();
				if (manifest == null) {
					return false;
				}
				Attributes attributes = manifest.getMainAttributes();
				if (attributes == null) {
					return false;
				}
				String mainclass = attributes.getValue(Attributes.Name.MAIN_CLASS);
				return mainclass != null && mainclass.length() > 0;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Shows the modal install dialog. A non-null lafjar preselects that jar and lists its
	 * look-and-feels; each list element is a String[] of name then class name, and the renderer
	 * shows the name. The jar button's text doubles as the selected path that both install buttons
	 * pass on.
	 */
	void addLAF(String lafjar) {
		final JButton selectjar = new JButton(resourcemanager.getString("selectjar"));
		if (lafjar != null) {
			try {
				selectjar.setText(new File(lafjar).getCanonicalPath());
			} catch (IOException ioe) {
			}
		}
		final DefaultListModel lafs = new DefaultListModel();
		final JList installlafs = new JList(lafs);
		JScrollPane scrollpane = new JScrollPane(installlafs);
		installlafs.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component rendered = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setText(((String[]) value)[0]);
				return rendered;
			}
		});
		if (lafjar != null) {
			enumerateJAR(new File(lafjar), lafs);
		}
		final JCheckBox nocopyjar = new JCheckBox(resourcemanager.getString("nocopyjar"), false);
		final JButton installbutton = new JButton(resourcemanager.getString("installsel"));
		final JButton installallbutton = new JButton(resourcemanager.getString("installall"));
		final JButton cancelbutton = new JButton(resourcemanager.getString("close"));
		final JDialog dialog = new JDialog(app, resourcemanager.getString("installlaf"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		selectjar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens at the last directory used and offers only .jar files; picking
				// a file clears and refills the list and remembers its directory.
				JFileChooser filechooser = new JFileChooser(userpreferences.get(Idees.lastdir, null));
				ExtFilter filter = new ExtFilter("Jar files - *.jar");
				filter.addFilter("jar");
				filechooser.setFileFilter(filter);
				filechooser.setMultiSelectionEnabled(false);
				filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int choice = filechooser.showOpenDialog(dialog);
				if (choice == JFileChooser.APPROVE_OPTION) {
					File file = filechooser.getSelectedFile();
					String path = file.toString();
					selectjar.setText(path);
					selectjar.setToolTipText(path);
					lafs.removeAllElements();
					enumerateJAR(file, lafs);
					userpreferences.put(Idees.lastdir, filechooser.getCurrentDirectory().getPath());
				}
			}
		});
		installbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				install(installlafs.getSelectedValues(), selectjar.getText(), nocopyjar.isSelected());
			}
		});
		installallbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				install(lafs.toArray(), selectjar.getText(), nocopyjar.isSelected());
			}
		});
		cancelbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		// setConstraints copies the constraints, so each change below applies only to components
		// set afterwards: the jar button, list and check box each take a full row, the list
		// stretching both ways, and the three buttons share the last row with close ending it.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(installallbutton, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(cancelbutton, constraints);
		constraints.weightx = 1.0;
		gridbag.setConstraints(selectjar, constraints);
		constraints.anchor = GridBagConstraints.LINE_START;
		gridbag.setConstraints(nocopyjar, constraints);
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(scrollpane, constraints);
		JPanel container = new JPanel(gridbag);
		container.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		container.add(selectjar);
		container.add(scrollpane);
		container.add(nocopyjar);
		container.add(installbutton);
		container.add(installallbutton);
		container.add(cancelbutton);
		dialog.getContentPane().add(container);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(app);
		// Blocks until the dialog is disposed, since it is modal.
		dialog.setVisible(true);
	}

	/**
	 * Installs each name and class pair, then stores swingfile once. An IOException from copying
	 * or storing shows the "pleaseclose" message with the file path; any other exception stops the
	 * loop before the store.
	 */
	void install(Object[] lafinfo, String jarpath, boolean nocopy) {
		try {
			for (int i = 0; i < lafinfo.length; i++) {
				installLAF(((String[]) lafinfo[i])[0], ((String[]) lafinfo[i])[1],
					jarpath, nocopy);
			}
			storeSwing();
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(app, resourcemanager.format("pleaseclose", new String[]{swingfile.getPath()}),
				resourcemanager.getString("cannotwrite"), JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
		}
	}

	/**
	 * Instantiates the class through lafloader, registers it with UIManager as auxiliary and
	 * refreshes every window; failures are ignored.
	 */
	void activateAux(String classname) {
		try {
			UIManager.addAuxiliaryLookAndFeel((LookAndFeel) Class.forName(classname, true, lafloader).newInstance());
			updateLNF();
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the first registered auxiliary look-and-feel whose class name matches and refreshes
	 * windows; a null array means none are registered.
	 */
	void deactivateAux(String classname) {
		try {
			LookAndFeel[] aux = UIManager.getAuxiliaryLookAndFeels();
			if (aux == null) {
				return;
			}
			for (int i = 0; i < aux.length; i++) {
				if (classname.equals(aux[i].getClass().getName())) {
					UIManager.removeAuxiliaryLookAndFeel(aux[i]);
					break;
				}
			}
			updateLNF();
		} catch (Exception e) {
		}
	}

	/**
	 * On the installed list, makes the selection the default: testLAF records its class only when
	 * it instantiates and is supported, then it is applied to the running UI and stored. On the
	 * auxiliary list, toggles the class in the enabled list. Returns the label the activate button
	 * should show next, or null.
	 */
	String activateLAF() {
		try {
			JList selectedlaf;
			if (laftabs.getSelectedIndex() == 1) {
				selectedlaf = auxiliarylafs;
			} else {
				selectedlaf = availablelafs;
			}
			String selected = (String) selectedlaf.getSelectedValue();
			if (selected == null) {
				return null;
			}
			if (selectedlaf == availablelafs) {
				// set installed laf as default laf
				String classname = swingproperties.getProperty(Idees.lafid + selected + ".class");
				if (testLAF(classname)) {
					try {
						setLookAndFeel(classname);
					} catch (Exception e) {
						return null;
					}
					availablelafs.repaint();
					storeSwing();
				}
				return null;
			} else if (selectedlaf == auxiliarylafs) {
				// enable or disable auxiliary installed laf
				String aux = swingproperties.getProperty(Idees.auxiliarylafs);
				String check = deleteToken(aux, selected);
				final String originaltext;
				boolean enabled;
				// An unchanged list means the class was absent, so it is enabled; e.g. with
				// "a.X,b.Y" and selection "b.Y", deleteToken gives "a.X", so it is disabled and
				// "enable" is returned.
				if (aux.equals(check)) {
					check = insertToken(aux, selected);
					originaltext = resourcemanager.getString("disable");
					enabled = true;
				} else {
					originaltext = resourcemanager.getString("enable");
					enabled = false;
				}
				swingproperties.setProperty(Idees.auxiliarylafs, check);
				storeSwing();
				auxiliarylafs.repaint();
				if (enabled) {
					activateAux(selected);
				} else {
					deactivateAux(selected);
				}
				return originaltext;
			}
			return null;
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(app, resourcemanager.format("pleaseclose", new String[]{swingfile.getPath()}),
				resourcemanager.getString("cannotwrite"), JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	File getJar(String lafname) {
		return getJar(lafname, extdir);
	}

	/**
	 * The stored value is tried as given (absolute, or relative to the working directory) and then
	 * relative to basepath, e.g. "foo.jar" resolves to basepath/foo.jar. Returns null when there
	 * is no entry or neither file exists.
	 */
	File getJar(String lafname, File basepath) {
		String jarpath = jarlocations.get(lafname, null);
		if (jarpath != null) {
			File jar = new File(jarpath);
			if (!jar.exists()) {
				jar = new File(basepath, jarpath);
			}
			if (jar.exists()) {
				return jar;
			}
		}
		return null;
	}

	/**
	 * With the tab pane built, uses the selected entry of the visible list; otherwise uses the
	 * name of the current UIManager look-and-feel. The entry's jar runs on a daemon thread so the
	 * window stays responsive; with no name or no jar nothing happens.
	 */
	void configureLAF(final ActionListener act, final ActionEvent e) {
		String lafname;
		if (laftabs != null) {
			JList selectedlaf;
			if (laftabs.getSelectedIndex() == 1) {
				selectedlaf = auxiliarylafs;
			} else {
				selectedlaf = availablelafs;
			}
			lafname = (String) selectedlaf.getSelectedValue();
		} else {
			lafname = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getName() : null;
		}
		if (lafname == null) {
			return;
		}
		File jar = getJar(lafname);
		if (jar != null) {
			Thread t = new Thread(new ExecConfig(jar, act, e));
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Removes the first occurrence of token with one adjoining comma, trying "token," then
	 * ",token", then the bare token; a null list counts as empty. Examples: "A,B,C" minus "B"
	 * matches "B," and gives "A,C"; "A,B" minus "B" matches ",B" and gives "A"; "B" minus "B"
	 * gives "".
	 */
	String deleteToken(String list, String token) {
		StringBuilder original = (list != null) ? new StringBuilder(list) : new StringBuilder();
		boolean middle = true;
		int deleteidx = original.indexOf(token + ",");
		if (deleteidx == -1) {
			deleteidx = original.indexOf("," + token);
		}
		if (deleteidx == -1) {
			deleteidx = original.indexOf(token);
			middle = false;
		}
		if (deleteidx != -1) {
			if (middle) {
				original.delete(deleteidx, deleteidx + token.length() + 1);
			} else {
				original.delete(deleteidx, deleteidx + token.length());
			}
		}
		return original.toString();
	}

	/**
	 * Appends token after a comma unless it is already a whole element: in the middle (",t,"),
	 * first ("t," at index 0), alone, or last (",t" ending the string). Examples: "A,B" plus "C"
	 * gives "A,B,C"; "A,B" plus "B" is unchanged; null or "" plus "C" gives "C".
	 */
	String insertToken(String list, String token) {
		StringBuilder original = (list != null) ? new StringBuilder(list) : new StringBuilder();
		if (original.indexOf("," + token + ",") > -1) {
			return original.toString();
		}
		if (original.indexOf(token + ",") == 0 || original.toString().equals(token)) {
			return original.toString();
		}
		int idx = original.indexOf("," + token);
		if (idx > -1 && (idx + token.length()) + 1 == original.length()) {
			return original.toString();
		} else if (original.length() > 0) {
			original.append(",");
		}

		original.append(token);

		return original.toString();
	}

	/**
	 * For each name: from the installed list (or when no list is given) removes its name and class
	 * pair, the default if it pointed at this class, and its list token; from the auxiliary list
	 * removes the class from both auxiliary lists and unregisters it. The jar entry is then
	 * dropped and the file deleted only when it lies in extdir and no other entry still resolves
	 * to it. swingfile is stored once at the end.
	 */
	void uninstallLAF(final Object[] lafs, JList selectedlaf) {
		try {
			for (int i = 0; i < lafs.length; i++) {
				String lafname = (String) lafs[i];
				if (selectedlaf == null || selectedlaf == availablelafs) {
					// delete swing.properties entries
					String classname = swingproperties.getProperty(Idees.lafid + lafname + ".class");
					String defaultlaf = swingproperties.getProperty(Idees.defaultlaf);
					if (defaultlaf != null && classname != null && classname.equals(defaultlaf)) {
						swingproperties.remove(Idees.defaultlaf);
					}
					swingproperties.remove(Idees.lafid + lafname + ".name");
					swingproperties.remove(Idees.lafid + lafname + ".class");
					int oldidx = -1;
					if (this.lafs != null) {
						// The old index must be read before the list property is rewritten,
						// because getLAFS reads it live.
						oldidx = Arrays.asList(this.lafs.getLAFS()).indexOf(lafname);
					}
					swingproperties.setProperty(Idees.installedlafs, deleteToken(swingproperties.getProperty(Idees.installedlafs, ""), lafname));
					if (oldidx > -1) {
						this.lafs.itemRemoved(oldidx);
					}
				}
				if (selectedlaf != null && selectedlaf == auxiliarylafs) {
					int oldidx = -1;
					if (auxlafs != null) {
						oldidx = Arrays.asList(auxlafs.getALAFS()).indexOf(lafname);
					}
					jarlocations.put(Idees.installedauxiliarylafs, deleteToken(jarlocations.get(Idees.installedauxiliarylafs, null), lafname));
					swingproperties.setProperty(Idees.auxiliarylafs, deleteToken(swingproperties.getProperty(Idees.auxiliarylafs, ""), lafname));
					deactivateAux(lafname);
					if (oldidx > -1) {
						auxlafs.itemRemoved(oldidx);
					}
				}

				// delete jar
				File todelete = getJar(lafname);
				if (todelete != null) {
					jarlocations.remove(lafname);
					// only delete laf jars within the extension directory
					if (todelete.getParentFile().equals(extdir)) {
						// This entry was already removed, so only other names or classes that
						// still use the same jar keep it.
						String[] jarkeys = jarlocations.keys();
						boolean isolated = true;
						for (int j = 0; j < jarkeys.length; j++) {
							if (todelete.equals(getJar(jarkeys[j]))) {
								isolated = false;
							}
						}
						// On Windows a jar that cannot be deleted now is scheduled for deletion at
						// restart through the native helper.
						if (todelete.exists() && isolated && !todelete.delete() && win) {
							// set laf jars to be deleted on restart
							try {
								WinUtils.deleteOnRestart(todelete.getPath());
							} catch (Error err) {
								// native helper not available
							}
						}
					}
				}
			}
			storeSwing();
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(app, resourcemanager.format("pleaseclose", new String[]{swingfile.getPath()}),
				resourcemanager.getString("cannotwrite"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Loads every .class entry through a fresh loader over this jar and lists each public
	 * LookAndFeel subclass as name and class; the entry "com/x/FooLookAndFeel.class" becomes
	 * "com.x.FooLookAndFeel". Loading runs static initialisers, and classes that fail to load are
	 * skipped.
	 */
	void enumerateJAR(File jarfile, DefaultListModel lafs) {
		try {
			URLClassLoader jarloader = new URLClassLoader(new URL[]{jarfile.toURI().toURL()});
			JarFile jar = new JarFile(jarfile);
			for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
				String classname = ((ZipEntry) entries.nextElement()).getName();
				if (classname.toLowerCase().endsWith(".class")) {
					classname = classname.replace('/', '.');
					classname = classname.substring(0, classname.lastIndexOf("."));
					Class cls;
					try {
						cls = Class.forName(classname, true, jarloader);
						if (Modifier.isPublic(cls.getModifiers()) && LookAndFeel.class.isAssignableFrom(cls)) {
							try {
								String lafname = ((LookAndFeel) cls.newInstance()).getName();
								lafs.addElement(new String[]{lafname, classname});
							} catch (Throwable th) {
								// fall back to a name derived from the class name
								String lafname = classname.substring(classname.lastIndexOf(".") + 1, classname.toLowerCase().indexOf("lookandfeel"));
								lafs.addElement(new String[]{lafname, classname});
							}
						}
					} catch (Throwable e) {
					}
				}
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Ignores a null or empty name or class. The target list is the visible tab, or the installed
	 * list without tabs. Unless nocopy, the jar is copied into extdir under its own name, its
	 * entry (keyed by name, or by class for auxiliary) stores only the file name, and a loader
	 * over the copy is chained; with nocopy the full path is stored under the name. The caller
	 * stores swingfile.
	 */
	void installLAF(String lafname, String classname, String lafjar, boolean nocopy) throws Exception {
		if (lafname == null || lafname.length() == 0) {
			return;
		}
		if (classname == null || classname.length() == 0) {
			return;
		}

		JList selectedlaf = null;
		if (laftabs != null) {
			if (laftabs.getSelectedIndex() == 1) {
				selectedlaf = auxiliarylafs;
			} else {
				selectedlaf = availablelafs;
			}
		}

		if (laftabs == null || selectedlaf == availablelafs) {
			swingproperties.setProperty(Idees.lafid + lafname + ".name", lafname);
			if (swingproperties.getComment(Idees.lafid + lafname + ".name") == null) {
				swingproperties.setComment(Idees.lafid + lafname + ".name", "");
			}
			swingproperties.setProperty(Idees.lafid + lafname + ".class", classname);
			swingproperties.setProperty(Idees.installedlafs, insertToken(swingproperties.getProperty(Idees.installedlafs, ""), lafname));
			if (this.lafs != null) {
				// The list property is already updated, so getSize() - 1 is the index insertToken
				// appended at.
				this.lafs.itemAdded(this.lafs.getSize() - 1);
			}
		}
		if (laftabs != null && selectedlaf == auxiliarylafs) {
			jarlocations.put(Idees.installedauxiliarylafs, insertToken(jarlocations.get(Idees.installedauxiliarylafs, null), classname));
			swingproperties.setProperty(Idees.auxiliarylafs, insertToken(swingproperties.getProperty(Idees.auxiliarylafs, ""), classname));
			if (auxlafs != null) {
				auxlafs.itemAdded(auxlafs.getSize() - 1);
			}
		}

		if (lafjar != null) {
			File jar = new File(lafjar);
			if (!nocopy) {
				File extfile = new File(extdir, jar.getName());
				if (jar.exists()) {
					copyFile(jar, extfile);
					if (laftabs == null || selectedlaf == availablelafs) {
						jarlocations.put(lafname, extfile.getName());
					}
					if (laftabs != null && selectedlaf == auxiliarylafs) {
						jarlocations.put(classname, extfile.getName());
					}
					lafloader = new URLClassLoader(new URL[]{extfile.toURI().toURL()}, lafloader);
					SwingUtilities.invokeLater(updatecl);
				}
			} else {
				jarlocations.put(lafname, jar.getPath());
			}
		}
		if (laftabs != null && selectedlaf == auxiliarylafs) {
			activateAux(classname);
		}

		if (selectedlaf != null) {
			selectedlaf.repaint();
		}
	}

	/**
	 * Copies byte by byte through buffered streams, overwriting newfile; close failures are
	 * ignored so both streams are always attempted.
	 */
	void copyFile(File file, File newfile) throws IOException {
		InputStream fin = new BufferedInputStream(new FileInputStream(file));
		OutputStream fout = new BufferedOutputStream(new FileOutputStream(newfile));
		try {
			for (int b = fin.read(); b != -1; b = fin.read()) {
				fout.write(b);
			}
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
			}
			try {
				fout.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates a missing file and its parent directories, then loads it; read errors leave whatever
	 * was loaded, and a stream that never opened makes the close attempt throw, which is ignored.
	 */
	void readSwing(File file, FormattedProperties swingprops) {
		FileInputStream fis = null;
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			fis = new FileInputStream(file);
			swingprops.load(fis);
		} catch (IOException e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Truncates swingfile and rewrites it from swingproperties while holding an exclusive lock on
	 * its channel, released when the stream closes. Open or lock failures reach the caller as
	 * IOException, which callers report with the "pleaseclose" message.
	 */
	void storeSwing() throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(swingfile);
			// lock file
			fos.getChannel().lock();
			swingproperties.store(fos);
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Instantiates the class through lafloader; when it reports itself supported, records it as
	 * the default in swingproperties (in memory only) and returns true. Unsupported classes or any
	 * exception give false without touching the properties.
	 */
	boolean testLAF(String classname) {
		try {
			if (!((LookAndFeel) Class.forName(classname, true, lafloader).newInstance()).isSupportedLookAndFeel()) {
				return false;
			}
			swingproperties.setProperty(Idees.defaultlaf, classname);
			if (swingproperties.getComment(Idees.defaultlaf) == null) {
				swingproperties.setComment(Idees.defaultlaf, "");
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Tries UIManager's own lookup first; when that cannot see the class, lafloader becomes the
	 * context loader and an instance built from lafloader is installed. All windows are refreshed
	 * afterwards.
	 */
	void setLookAndFeel(String classname) throws Exception {
		try {
			UIManager.setLookAndFeel(classname);
		} catch (ClassNotFoundException cnfe) {
			Thread.currentThread().setContextClassLoader(lafloader);
			UIManager.setLookAndFeel((LookAndFeel) Class.forName(classname, true, lafloader).newInstance());
		}
		updateLNF();
	}

	/**
	 * Refreshes the main window, its owned windows and then every Frame, so dialogs and other
	 * frames pick up a changed look-and-feel; any failure is ignored.
	 */
	void updateLNF() {
		try {
			SwingUtilities.updateComponentTreeUI(app);
			Window[] wins = app.getOwnedWindows();
			for (int i = 0; i < wins.length; i++) {
				SwingUtilities.updateComponentTreeUI(wins[i]);
			}
			Frame[] frms = Frame.getFrames();
			for (int i = 0; i < frms.length; i++) {
				SwingUtilities.updateComponentTreeUI(frms[i]);
			}
		} catch (Throwable t) {
		}
	}

	void close() {
		// Saving the current swingfile and extdir lets the next start's transferLAF tell whether
		// the Java installation changed.
		userpreferences.putInt(Idees.x, app.getX());
		userpreferences.putInt(Idees.y, app.getY());
		userpreferences.put(Idees.locale, resourcemanager.getSelectedLocale().toString());

		jarlocations.put(Idees.lastswingproperties, swingfile.getPath());
		jarlocations.put(Idees.lastextdir, extdir.getPath());

		userpreferences.save();
		jarlocations.save();

		app.dispose();

		// dispose all frames that are no longer showing
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (!frames[i].isShowing()) {
				frames[i].dispose();
			}
		}
	}

	/**
	 * Installed list backed by the installed-lafs property; getElementAt and getSize both re-split
	 * it, so contents always match swingproperties and itemAdded and itemRemoved only notify
	 * views. An entry is toggled when its class equals the default, and toggle ignores the index
	 * and calls activateLAF, which acts on the current selection.
	 */
	class LAFModel extends AbstractListModel implements ToggleList.ToggleListModel {
		String[] getLAFS() {
			String lafstring = swingproperties.getProperty(Idees.installedlafs);
			if (lafstring != null && lafstring.length() > 0) {
				return lafstring.split(",");
			} else {
				return new String[]{};
			}
		}

		public Object getElementAt(int index) {
			return getLAFS()[index];
		}

		public int getSize() {
			return getLAFS().length;
		}

		/**
		 * Loads and instantiates the entry's class on every call; a missing class or an
		 * unsupported look-and-feel disables the entry.
		 */
		public boolean isEnabled(final int index) {
			try {
				if (!((LookAndFeel) Class.forName(swingproperties.getProperty(Idees.lafid + getElementAt(index) + ".class"),
					true, lafloader).newInstance()).isSupportedLookAndFeel()) {
					return false;
				}
			} catch (Throwable t) {
				return false;
			}
			return true;
		}

		public boolean isToggled(final int index) {
			String classname = swingproperties.getProperty(Idees.lafid + getElementAt(index) + ".class");
			if (swingproperties.getProperty(Idees.defaultlaf) != null
				&& swingproperties.getProperty(Idees.defaultlaf).equals(classname)) {
				return true;
			}
			return false;
		}

		public void toggle(int index) {
			activateLAF();
		}

		void itemAdded(int idx) {
			fireIntervalAdded(this, idx, idx);
		}

		void itemRemoved(int idx) {
			fireIntervalRemoved(this, idx, idx);
		}
	}

	/**
	 * Auxiliary list whose entries are class names read live from the jar store's auxiliary list;
	 * an entry is toggled when it is an exact element of the auxiliary list in swingproperties.
	 */
	class AuxLAFModel extends AbstractListModel implements ToggleList.ToggleListModel {
		String[] getALAFS() {
			String lafstring = jarlocations.get(Idees.installedauxiliarylafs, null);
			if (lafstring != null && lafstring.length() > 0) {
				return lafstring.split(",");
			} else {
				return new String[]{};
			}
		}

		public Object getElementAt(int index) {
			return getALAFS()[index];
		}

		public int getSize() {
			return getALAFS().length;
		}

		public boolean isEnabled(final int index) {
			try {
				if (!((LookAndFeel) Class.forName(getElementAt(index).toString(),
					true, lafloader).newInstance()).isSupportedLookAndFeel()) {
					return false;
				}
			} catch (Throwable t) {
				return false;
			}
			return true;
		}

		public boolean isToggled(final int index) {
			boolean enabled = false;
			String auxlafs = swingproperties.getProperty(Idees.auxiliarylafs);
			if (auxlafs != null) {
				enabled = Arrays.asList(auxlafs.split(",")).contains(getElementAt(index));
			}
			return enabled;
		}

		public void toggle(int index) {
			activateLAF();
		}

		void itemAdded(int idx) {
			fireIntervalAdded(this, idx, idx);
		}

		void itemRemoved(int idx) {
			fireIntervalRemoved(this, idx, idx);
		}
	}

	/**
	 * Runs a jar's Main-Class in a separate JVM from the same java.home with the jar's directory
	 * as working directory, then returns to the event thread.
	 */
	class ExecConfig implements Runnable {
		File jar;
		ActionListener secondaction;
		ActionEvent event;
		/**
		 * Queued after the process output has been read: refreshes every window, then runs the
		 * optional second action with the original event.
		 */
		Runnable updater = new Runnable() {
			public void run() {
				updateLNF();
				if (secondaction != null) {
					secondaction.actionPerformed(event);
				}
			}
		};

		ExecConfig(File file, ActionListener act, ActionEvent e) {
			jar = file;
			secondaction = act;
			event = e;
		}

		public void run() {
			try {
				SolleNixUtils.readOutput(Runtime.getRuntime().exec(
					new String[]{
							System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
							"-jar",
							jar.getPath()
						}, null, jar.getParentFile()), null);
				// Reached only when the process starts; an IOException skips both the refresh and
				// the second action.
				SwingUtilities.invokeLater(updater);
			} catch (IOException ioe) {
			}
		}
	}
}
