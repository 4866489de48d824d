package SolleNix.LAFManager;

/**
* Helper class
* 
* Contains strings relative to keys to use in the user preferences
* or in the swing.properties file
*/
class Idees {

	static final String blank="";
	static final String period=".";

	/** file name without file extension */
	static final String name="LAFManager";

	/** config version */
	static final String version="1.2";

	// x coordinate key
	static final String x="x";
	// y coordinate key
	static final String y="y";
	// id for last visited directory
	static final String lastdir="lastdir";
	
	// id for associated locale
	static final String locale="locale";
	/**
	 * Preference key name; changing its text means values already stored under the old name are no
	 * longer found.
	 */
	static final String lnfdecorated="lnfdecorated";
	static final String importonchange="importonchange";
	/**
	 * This is the swing.installedauxiliarylafs key, not the swing.auxiliarylaf key held by
	 * auxiliarylafs below; the two names differ only slightly and must not be swapped.
	 */
	static final String installedauxiliarylafs="swing.installedauxiliarylafs";

	// id for last swing properties location
	static final String lastswingproperties="lastswingproperties";

	// id for the last external directory
	static final String lastextdir="lastextdir";

	//***************** swing properties public elements **********************************
	
	/** Property key to give the list of additional L&F to be installed */
	static final String installedlafs="swing.installedlafs";

	/** Property key to give the list of auxiliary L&F to be added to existing L&F */
	static final String auxiliarylafs="swing.auxiliarylaf";
	
	/** Prefix to be used to give the new L&F properties */
	static final String lafid="swing.installedlaf.";
	
	
	//***************** end of swing properties public elements ***************************
	
	/** Key for the default laf entry */
	static final String defaultlaf="swing.defaultlaf";



	// manager icons names and tooltips
	static final String defaulticon="default";
	/**
	 * These values are lookup names, not display text, so renaming one also means renaming the
	 * matching entries where they are looked up.
	 */
	static final String okicon="ok";
	static final String unsupportedicon="unsupported";
	static final String auxicon="auxi";
	static final String auxenicon="auxen";

	//***************** icons/messages bundle **********************************

	/** id for language in bundle */
	static final String language="language";
	
	/** id prefix for icons in bundle */
	static final String icons="icons";

	/** id for help key in bundle */
	static final String help="help";
	
	/** id for action messages prefix */
	static final String messages="messages";
	
	/** id for second action in action messages */
	static final String secondaction="secondaction";
	
	//*************** end of icons/messages bundle ****************************************


}
