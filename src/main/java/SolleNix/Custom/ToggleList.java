package SolleNix.Custom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
* A list whose items carry a toggle: a click on an enabled item's toggle toggles it.
*/
public class ToggleList extends JList {
	public ToggleList(ListModel model) {
		super(model);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				Rectangle cell = (index > -1) ? getCellBounds(index, index) : null;
				// the toggle is the square at the cell's start
				if (cell != null && cell.contains(e.getPoint()) && e.getX() < cell.x + cell.height) {
					ToggleListModel model = (ToggleListModel) getModel();
					if (model.isEnabled(index)) {
						model.toggle(index);
						repaint();
					}
				}
			}
		});
	}

	/** the model of a toggle list */
	public interface ToggleListModel {
		boolean isEnabled(int index);

		boolean isToggled(int index);

		void toggle(int index);
	}

	/** renders an item as a radio button or a check box */
	public static class ToggleListCellRenderer implements ListCellRenderer {
		protected JToggleButton toggle;
		LookAndFeel laf;

		public ToggleListCellRenderer(boolean radio) {
			toggle = radio ? new JRadioButton() : new JCheckBox();
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (laf != UIManager.getLookAndFeel()) {
				laf = UIManager.getLookAndFeel();
				toggle.updateUI();
				toggle.setOpaque(true);
			}
			ToggleListModel model = (ToggleListModel) list.getModel();
			toggle.setText(String.valueOf(value));
			toggle.setSelected(model.isToggled(index));
			toggle.setEnabled(model.isEnabled(index));
			toggle.setFont(list.getFont());
			// plain colours, which every L&F paints
			toggle.setBackground(new Color((isSelected ? list.getSelectionBackground() : list.getBackground()).getRGB()));
			toggle.setForeground(new Color((isSelected ? list.getSelectionForeground() : list.getForeground()).getRGB()));
			return toggle;
		}
	}
}
