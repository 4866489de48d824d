package SolleNix.Custom;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;

/**
* A JavaHelp help set read from a folder.
*/
public class QuickHelp {
	HelpSet helpset;
	HelpBroker helpbroker;
	boolean home;

	/**
	* @param localized look for the help set of the locale (name_fr.hs, ...) before name.hs
	* @param home show() opens the help set's home topic
	*/
	public QuickHelp(File folder, boolean localized, String name, Locale locale, boolean home) throws MalformedURLException, HelpSetException {
		ClassLoader loader = new URLClassLoader(new URL[]{folder.toURI().toURL()});
		URL url = localized ? HelpSet.findHelpSet(loader, name, ".hs", locale) : new File(folder, name + ".hs").toURI().toURL();
		helpset = new HelpSet(loader, url);
		helpbroker = helpset.createHelpBroker();
		this.home = home;
	}

	public HelpBroker getHelpBroker() {
		return helpbroker;
	}

	/** shows the help window */
	public void show() {
		if (home) {
			helpbroker.setCurrentID(helpset.getHomeID().id);
		}
		helpbroker.setDisplayed(true);
	}
}
