package SolleNix.LAFManager;

import SolleNix.Custom.FormattedProperties;
import SolleNix.Custom.XMLPrefs;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.jar.JarFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
* LAFComponent class is a component class that gives
* L&F selection capacities
* 
* L&F classes are loaded from the jar files found in the extensions directory.
*/
public class LAFComponent extends LAFManager {

	/** full class name of the current L&F */
	String slaf;

	/** swing.properties jar files filter */
	private FileFilter jarfilter = new FileFilter() {

		/** filters jar files and directories from files */
		public boolean accept(File pathname) {
			// Directories are accepted so that addURLS can recurse into them; plain files pass
			// only if they open as a jar.
			if (pathname.isDirectory()) {return true;}
			try {
				new JarFile(pathname);
				// it is a real jar file
				return true;
			}
			catch (Exception e) {
				// an IO exception or a zip exception; assume it is not a jar file
				return false;
			}
		}

	};

	/** last time of modification of the swing.properties file */
	long lastmodified;

	/**
	* Constructor, initializes the manager
	*
	* @param extdir the extended options directory from where additional java extensions will be loaded
	* @param name code name of your application
	* @param lookAndFeel option in case you want to give the class name of L&F you want to use by default 
	*/
	public LAFComponent(File extdir, String name, String lookAndFeel) {

		// init data
		this.extdir=extdir;
		// check() compares this file's modification time against lastmodified to detect external
		// edits.
		swingfile=new File(extdir,"swing.properties");
		
		// init variables with a loaded swing config
		init(name,true);
			
		// get lafs class urls
		ArrayList<URL> lafsclassesurls=new ArrayList<URL>();

		// add extension libs
		addURLS(extdir,lafsclassesurls);

		// setup loader
		lafloader=new URLClassLoader(lafsclassesurls.toArray(new URL[lafsclassesurls.size()]));

		// apply the new class loader on the event dispatch thread
		SwingUtilities.invokeLater(updatecl);

		// get uninstall action
		uninstalllaf=new AbstractAction(resourcemanager.getString("uninstall")) {

			/** deal with action */
			public void actionPerformed(ActionEvent e) {
				JList list=new JList(new LAFModel());
				JScrollPane scrollpane=new JScrollPane(list);
				// app stays null until setFrame is called; Swing then uses its default frame as
				// the dialog parent.
				if (JOptionPane.showConfirmDialog(app,scrollpane,resourcemanager.getString("uninstall"),JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) {
					// uninstall laf
					uninstallLAF(list.getSelectedValues(),null);
				}
				// This runs whether the user confirmed or cancelled, so the caller's refresh
				// always happens.
				ActionListener act=(ActionListener)getValue(Idees.secondaction);
				if (act!=null) {
					act.actionPerformed(e);
				}
			}

		};

		// uninstall needs admin rights
		uninstalllaf.setEnabled(admin);

		// set up preferences files
		userpreferences=new XMLPrefs(new File(extdir,"LAFManager.prefs"));
		userpreferences.enableAutoSave(true);
		jarlocations=new XMLPrefs(new File(extdir,"jarlocations.prefs"));
		jarlocations.enableAutoSave(true);

		// set initial defaultlaf
		setCurrentLookAndFeel(lookAndFeel);

	}

	/**
	* if for some reason you need to provide the parent frame ASAP
	* just call this method
	*/
	public void setFrame(JFrame frame) {
		this.app=frame;
	}

	/**
	* @return the current look and feel
	*/
	public String getCurrentLookAndFeel() {
		return slaf;
	}

	/**
	* replaces the UI L&F
	*
	* @param laf the full class name of the laf
	*/
	public void setCurrentLookAndFeel(String laf) {
		// A null or empty name is ignored and the previous L&F stays current.
		if (laf==null || laf.length()==0) {return;}
		try {
			setLookAndFeel(laf);
			// slaf is updated only after setLookAndFeel succeeds; on failure both the UI and slaf
			// stay unchanged, with no error reported.
			slaf=laf;
			configurelaf.setEnabled(canExec(UIManager.getLookAndFeel().getName()));
		}
		catch (Exception e) {
		}
	}

	/** collects the jar URLs for the class loader, recursing into directories */
	private void addURLS(File ext,ArrayList<URL> urls) {
		try {
			// If the directory is missing or unreadable, listFiles returns null; the exception
			// this causes is caught below, so that directory adds no URLs.
			File[] list=ext.listFiles(jarfilter);
			for (int i=0;i<list.length;i++) {
				if (list[i].isDirectory()) {
					addURLS(list[i],urls);
				}
				else {
					try {
						// A file whose path cannot become a URL is skipped without affecting the
						// others.
						urls.add(list[i].toURI().toURL());
					}
					catch (Exception e) {
					}
				}
			}
		}
		catch (Exception e) {
		}
	}

	/* public methods */

	/**
	* @return the action to be added to menuitem for new look and feel to be installed
	*
	* @param show the action listener that will deal with full interaction between menu selection and gui
	*/
	public Action getNewAction(ActionListener show) {
		// A null listener leaves any listener stored earlier in place.
		if (show!=null) {newlaf.putValue(Idees.secondaction,show);}
		return newlaf;
	}

	/**
	* @return the action to be added to menuitem to configure the current L&F
	*
	* @param show the action listener that will deal with full interaction between menu selection and gui
	*/
	public Action getConfigureAction(ActionListener show) {
		if (show!=null) {configurelaf.putValue(Idees.secondaction,show);}
		return configurelaf;
	}

	/**
	* @return the action to be added to menuitem for existing L&F to be uninstalled
	*
	* @param show the action listener that will deal with full interaction between menu selection and gui
	*/
	public Action getUninstallAction(ActionListener show) {
		if (show!=null) {uninstalllaf.putValue(Idees.secondaction,show);}
		return uninstalllaf;
	}

	/**
	* get the list of available L&F to be displayed in a menu
	* the list is computed using a linked HashSet to avoid possible duplicates.
	* the show listener is given directly to the actions
	*
	* @param show the main listener to deal with L&F settings and current L&F GUI push back
	*/
	public Action[] getAvailableLookAndFeels(ActionListener show) {

		// info on available installed INBUILT L&F
		UIManager.LookAndFeelInfo[] availables=UIManager.getInstalledLookAndFeels();

		// new actions array
		LinkedHashSet<AbstractAction> actions=new LinkedHashSet<AbstractAction>();

		for (int i=0;i<availables.length;i++) {
			String clname=availables[i].getClassName();
			LAFAction act=new LAFAction(availables[i].getName(),clname);
			if (show!=null) {
				act.putValue(Idees.secondaction,show);
			}
			if (clname.equals(slaf)) {
				act.putValue(Action.SELECTED_KEY,Boolean.TRUE);
			}
			// LAFAction equality uses only the class name, so a built-in L&F also listed in
			// swing.properties appears once, under its built-in name, in insertion order.
			actions.add(act);
		}


		// get supposed additional  laf names
		String lafsids=swingproperties.getProperty(Idees.installedlafs);

		if (lafsids!=null && lafsids.length()>0) {
			// extract laf ids
			String[] ids=lafsids.split(",");
			for (int i=0;i<ids.length;i++) {
				// get associated laf class name
				String lafclassname=swingproperties.getProperty(Idees.lafid+ids[i]+".class");
				LAFAction act=new LAFAction(ids[i],lafclassname);
				if (show!=null) {
					act.putValue(Idees.secondaction,show);
				}
				if (lafclassname.equals(slaf)) {
					act.putValue(Action.SELECTED_KEY,Boolean.TRUE);
				}
				actions.add(act);
			}
		}

		// return LAFs list
		return actions.toArray(new Action[actions.size()]);
	}

	/**
	* Checks if laf properties need to be updated
	*
	* @return true if a modification was made, false otherwise  
	*/
	public boolean check() {
		// A changed timestamp triggers a full reload of the properties and a new class loader.
		if (swingfile.lastModified()!=lastmodified) {

			// The readSwing override records the new timestamp, so the next check returns false
			// until the file changes again.
			readSwing(swingfile,swingproperties);

			// get lafs class urls
			ArrayList<URL> lafsclassesurls=new ArrayList<URL>();

			// add extension libs
			addURLS(extdir,lafsclassesurls);

			// add url array
			lafloader=new URLClassLoader(lafsclassesurls.toArray(new URL[lafsclassesurls.size()]));

			// update class loader
			SwingUtilities.invokeLater(updatecl);

			return true;
		}
		return false;
	}

	/** version that updates lasttime */
	@Override
	void readSwing(File file,FormattedProperties prop) {
		super.readSwing(file,prop);
		// Recording the time after reading keeps check() from reloading the same content again.
		lastmodified=swingfile.lastModified();
	}

	/** version that updates lasttime */
	@Override
	void storeSwing() throws IOException {
		super.storeSwing();
		// Taking the timestamp after our own write stops check() from treating it as an external
		// change.
		lastmodified=swingfile.lastModified();
	}

	/** returns a look and feel menu that keeps itself up to date with the installed L&F */
	public JMenu getLookAndFeelMenu(ActionListener show) {
		final JMenu looknfeel=new JMenu(resourcemanager.getString("looknfeelmenu"));
		looknfeel.addMenuListener(new MenuListener() {

			/** deal with event */
			public void menuCanceled(MenuEvent e) {}
			/** deal with event */
			public void menuDeselected(MenuEvent e) {}
			/** deal with event */
			public void menuSelected(MenuEvent e) {
				// The menu is rebuilt on opening only when swing.properties has changed since it
				// was last read.
				if (check()) {
					updateMenu(looknfeel,show);
				}
			}
		});
		ActionListener updater=new ActionListener() {

			/** deal with event */
			public void actionPerformed(ActionEvent e) {
				updateMenu(looknfeel,show);
			}

		};
		// The new and uninstall actions get the updater so that the L&F items are rebuilt after
		// installing or removing a L&F; the configure action gets null and keeps any listener it
		// already has.
		looknfeel.add(getNewAction(updater));
		looknfeel.add(getConfigureAction(null));
		looknfeel.add(getUninstallAction(updater));
		looknfeel.addSeparator();
		// adds available L&F
		addLAFS(looknfeel,show);
		return looknfeel;
	}

	/**
	* updates a menu by removing old L&F items from it and adding the currently available ones
	* @param show the action listener that will deal with full interaction between menu selection and gui
	*/
	// only lafs actions are updated
	private void updateMenu(JMenu menu,ActionListener show) {
		// remove old lafs actions for menu
		Component[] comps=menu.getMenuComponents();
		// Only items backed by a LAFAction are removed, so the management items and the separator
		// stay; removal works on a copied array, so indices don't shift.
		for (int i=0;i<comps.length;i++) {
			if (comps[i] instanceof JMenuItem) {
				Action act=((JMenuItem)comps[i]).getAction();
				if (act instanceof LAFAction) {
					menu.remove(comps[i]);
				}
			}
		}
		// add new lafs actions for menu
		addLAFS(menu,show);
	}

	/** add all L&F there are */
	private void addLAFS(JMenu menu,ActionListener show) {
		// A fresh group per call makes the radio items mutually exclusive.
		ButtonGroup group=new ButtonGroup();
		Action[] lafs=getAvailableLookAndFeels(show);
		for (int i=0;i<lafs.length;i++) {
			JRadioButtonMenuItem item=new JRadioButtonMenuItem(lafs[i]);
			menu.add(item);
			group.add(item);
		}
	}

	/**
	* L&F action class
	*/
	private class LAFAction extends AbstractAction {

		/** name of L&F class */
		String lfc;

		/** constructor, enabled only if the L&F can be loaded and is supported */
		LAFAction(String name,String lafc) {
			super(name);
			lfc=lafc;
			try {
				// Creating an instance through lafloader is needed to ask isSupportedLookAndFeel;
				// catching Throwable also covers linkage errors and failed casts, which disable
				// the item.
				setEnabled(((LookAndFeel)Class.forName(lfc,true,lafloader).newInstance()).isSupportedLookAndFeel());
			}
			catch (Throwable e) {
				setEnabled(false);
			}
		}

		/** logic when performed */
		public void actionPerformed(ActionEvent e) {
			try {
				// The display name is read before the switch because canExec below takes it.
				String slafname=getValue(Action.NAME).toString();
				setLookAndFeel(lfc);
				slaf=lfc;
				configurelaf.setEnabled(canExec(slafname));
				ActionListener act=(ActionListener)getValue(Idees.secondaction);
				if (act!=null) {
					act.actionPerformed(e);
				}
			}
			catch (Exception ex) {
			}
		}

		/** actions are equal when they refer to the same L&F class */
		public boolean equals(Object o) {
			// equals and hashCode both use lfc only; the set used in getAvailableLookAndFeels
			// needs them to agree.
			if (o instanceof LAFAction) {
				LAFAction laf=(LAFAction)o;
				return laf.lfc.equals(lfc);
			}
			return false;
		}

		public int hashCode() {
			return lfc.hashCode();
		}

	}

}
