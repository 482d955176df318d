/**
 * Shows the down clue at the cursor, reading crossword.vert instead.
 */
public class DownCluePanel extends AcrossCluePanel {
	DownCluePanel(int x, int y, int w, int h) {
		super(x, y, w, h);
	}

	int node() {
		return crossword.vert[crossword.xCur][crossword.yCur];
	}
}
