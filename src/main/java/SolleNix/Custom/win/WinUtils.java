// Windows part: the native half of this class, WinUtils.dll, is built on Windows and not by this project.
// Without it, as everywhere but on Windows, a call throws UnsatisfiedLinkError, which its caller catches.
package SolleNix.Custom.win;

/**
* Windows helpers, implemented in WinUtils.dll.
*/
public class WinUtils {
	/** marks a file to be deleted when Windows restarts */
	public static native void deleteOnRestart(String path);
}
