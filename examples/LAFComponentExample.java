/*
 * Opens a window whose menu bar carries the look and feel menu that LAFComponent builds from the
 * folder named by the first argument. The frame is handed to the component before the menu is
 * made, and the listener given to the menu repacks the frame whenever it fires.
 */
import SolleNix.LAFManager.LAFComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
* A host application for LAFComponent: its menu bar holds the look and feel menu of the folder given as argument.
*/
public class LAFComponentExample {
	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JFrame frame = new JFrame("LAFComponentExample");
				// Needs at least one argument, the folder handed to LAFComponent.
				LAFComponent lafcomponent = new LAFComponent(new File(args[0]), "LAFComponentExample", null);
				lafcomponent.setFrame(frame);
				JMenuBar menubar = new JMenuBar();
				menubar.add(lafcomponent.getLookAndFeelMenu(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						frame.pack();
					}
				}));
				frame.setJMenuBar(menubar);
				frame.getContentPane().add(new JButton("LAFComponentExample"));
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
