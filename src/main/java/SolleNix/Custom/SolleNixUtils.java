package SolleNix.Custom;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
* Helpers shared by the SolleNix applications.
*/
public class SolleNixUtils {
	/** the lock that marks the running instance, held as long as it runs */
	static FileLock instancelock;

	/** @return the folder that holds the class's .class file */
	public static File getClassDirectory(Class cls) {
		URL location = cls.getProtectionDomain().getCodeSource().getLocation();
		File root;
		try {
			root = new File(location.toURI());
		} catch (Exception e) {
			root = new File(location.getPath());
		}
		String name = cls.getName();
		return new File(root, name.substring(0, name.lastIndexOf('.') + 1).replace('.', File.separatorChar));
	}

	/**
	* Marks this instance of the application name as the running one, by a lock file beside the preferences.
	* A lock carries no message: args and listener, for handing a later start's arguments on, are not used.
	*
	* @return -1 when another instance already runs, else 0
	*/
	public static int createSingletonApplication(XMLPrefs prefs, String name, String[] args, ActionListener listener) {
		File lockfile = new File(prefs.file.getAbsoluteFile().getParentFile(), name + ".lock");
		try {
			lockfile.getParentFile().mkdirs();
			instancelock = new RandomAccessFile(lockfile, "rw").getChannel().tryLock();
			return (instancelock == null) ? -1 : 0;
		} catch (OverlappingFileLockException ofle) {
			return -1;
		} catch (IOException ioe) {
			// no lock can be made here: run anyway
			return 0;
		}
	}

	/** reads the process's output and error streams into sink (null: dropped) until it ends */
	public static void readOutput(final Process process, final OutputStream sink) throws IOException {
		Thread errors = new Thread() {
			public void run() {
				try {
					copy(process.getErrorStream(), sink);
				} catch (IOException ioe) {
				}
			}
		};
		errors.setDaemon(true);
		errors.start();
		copy(process.getInputStream(), sink);
		try {
			errors.join();
			process.waitFor();
		} catch (InterruptedException ie) {
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			if (out != null) {
				synchronized (out) {
					out.write(buffer, 0, n);
				}
			}
		}
		in.close();
	}
}
