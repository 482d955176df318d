/*
 * Draws the crossword grid and forwards input: a click updates the grid at the clicked point and
 * key presses go to the crossword's handler, each followed by a repaint.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class PuzzlePanel extends JPanel {
	PuzzlePanel(int x, int y) {
		setLocation(x, y);
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				crossword.updateGrid(e.getX(), e.getY());
				// Key events reach this panel only while it holds focus.
				requestFocusInWindow();
				repaint();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				crossword.handleKeyPressed(e);
				repaint();
			}
		});
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		crossword.drawCrossword((Graphics2D)g);
	}
}
