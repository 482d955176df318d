/*
 * Panel placed at a given point and framed by a line border of the chosen width and color.
 */
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class MasterPanel extends JPanel {
	MasterPanel(int x, int y, int borderWidth, Color borderColor) {
		setLocation(x, y);
		setBorder(BorderFactory.createLineBorder(borderColor, borderWidth));
	}
}
