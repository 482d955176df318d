/*
 * Shows the across clue at the grid cursor, looking up the word in crossword.horz and drawing its
 * number and clue text inside a 5-pixel margin.
 */
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class AcrossCluePanel extends JPanel {
	AcrossCluePanel(int x, int y, int w, int h) {
		setBounds(x, y, w, h);
	}

	int node() {
		return crossword.horz[crossword.xCur][crossword.yCur];
	}

	public void paintComponent(Graphics g) {
		int i = node();

		super.paintComponent(g);
		// A value of -1 means no word covers the cell, so the panel stays blank.
		if(i != -1)
			crossword.renderText((Graphics2D)g, 5, 5, getWidth() - 10, getHeight() - 10,
				"SansSerif", Font.PLAIN, "<b>" + NodeList.nodeList[i].id + ".</b> "
				+ NodeList.nodeList[i].clue, crossword.ALIGN_LEFT, 0);
	}
}
