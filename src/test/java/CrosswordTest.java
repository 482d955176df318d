/*
 * Drives the crossword applet end to end. Each case writes puzzle or param files into a temporary
 * folder (or uses the sample folder), starts the applet through AppletViewer.open, then feeds it
 * synthetic key and mouse presses, button clicks and combo-box choices on the event dispatch
 * thread. Results are read back from crossword's static fields, from images painted off screen,
 * and from the dialogs the applet opens, which dialog() finds and disposes. Because crossword
 * keeps its state in statics shared by the whole JVM, open resets some of them before each start,
 * and close disposes every window after each case.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrosswordTest {
	/**
	 * A new folder for each case, deleted afterwards; files written into it persist across a
	 * close() and reopen within the same case.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds the instance from the latest open; only per-instance members such as jcbbChoice and
	 * the hosting frame are reached through it, all other state through crossword's statics.
	 */
	static crossword applet;

	// each applet starts with fresh static areas and clue mode, as in a JVM of its own
	static void open(String dir, String... params) throws Exception {
		crossword.clueMode = true;
		for(int [] loc : crossword.itemLoc) Arrays.fill(loc, 0);
		// AppletViewer.open reads the first three entries as code base folder, width and height,
		// and splits each later entry at its first '=' into a parameter name and value.
		String [] args = new String [params.length + 3];
		args[0] = dir; args[1] = "800"; args[2] = "600";
		System.arraycopy(params, 0, args, 3, params.length);
		// Calls init on this thread, then shows the frame and calls start inside invokeAndWait, so
		// the applet is showing when this returns.
		applet = AppletViewer.open(args);
	}

	void openPage(String... params) throws Exception {
		// The two extra settings are appended after the caller's; parameters land in a HashMap
		// where a later duplicate name replaces an earlier one, so these two always win.
		String [] page = Arrays.copyOf(params, params.length + 2);
		page[params.length] = "puzzleloc=000 200 999 999";
		page[params.length + 1] = "cluemodeinit=list";
		open(tmp.getRoot().getPath(), page);
	}

	@After public void close() throws Exception {
		// Runs after every case and is also called mid-case before reopening; it disposes every
		// window, including any dialog a case left open.
		edt(() -> { for(Window w : Window.getWindows()) w.dispose(); });
	}

	// rows: '#' block, '.' no cell, a digit that mode, a letter a letter cell
	void puzzle(String name, int noReveal, int noErrors, String... rows) throws Exception {
		// TemporaryFolder.newFile fails if the name already exists, so each puzzle name can be
		// written only once per case.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp.newFile(name)));
		// Width comes from the first row, so every row must have the same length; cells are then
		// written row by row, left to right.
		out.writeInt(rows[0].length());
		out.writeInt(rows.length);
		out.writeByte(noReveal);
		out.writeByte(noErrors);
		out.write(new byte [54]);
		for(String row : rows)
			for(char c : row.toCharArray()) {
				// For example, "6#D#" gives modes 6, 1, 0, 1, with letter codes 0, 0, 'D', 0 from
				// the next line.
				out.writeInt(c == '#' ? 1 : c == '.' ? 2 : Character.isDigit(c) ? c - '0' : 0);
				out.writeInt(Character.isLetter(c) ? c : 0);
				out.writeInt(0);
				out.writeInt(0xffffff);
			}
		// Always forty-five strings: the first five are empty and the rest read "clue 5" to "clue
		// 44".
		for(int i=0; i<45; i++)
			out.writeUTF(i < 5 ? "" : "clue " + i);
		out.close();
	}

	static void edt(Runnable r) throws Exception {
		// Blocks until the runnable has finished on the event dispatch thread, so assertions that
		// follow see its effects; it must not be called from that thread itself.
		SwingUtilities.invokeAndWait(r);
	}

	static JButton button(String label) {
		// Searches only the direct children of crossword.mp for an exact label match; a null
		// result makes callers such as doClick throw.
		for(Component c : crossword.mp.getComponents())
			if(c instanceof JButton && label.equals(((JButton)c).getText()))
				return (JButton)c;
		return null;
	}

	static void press(int code, char ch) throws Exception {
		// Only KEY_PRESSED is sent, with no typed or released event, so what is exercised is the
		// applet's press handling.
		edt(() -> crossword.pp.dispatchEvent(new KeyEvent(crossword.pp, KeyEvent.KEY_PRESSED,
			0, 0, code, ch)));
	}

	static void type(String s) throws Exception {
		// The key code is the upper-case letter, which equals the VK_ code for letters; for
		// example 'x' is sent as code 'X' (VK_X) with key char 'x'.
		for(char c : s.toCharArray())
			press(Character.toUpperCase(c), c);
	}

	static void key(int code) throws Exception {
		press(code, KeyEvent.CHAR_UNDEFINED);
	}

	static void click(int x, int y) throws Exception {
		int c = crossword.cell;
		// Aims at the centre of grid cell x, y; with cell 40 and xOrg 10, column 2 gives 10 + 80 +
		// 20 = 110. Grid coordinates beyond the puzzle, such as 9,9 on the five-wide sample, land
		// off the grid.
		edt(() -> crossword.pp.dispatchEvent(new MouseEvent(crossword.pp, MouseEvent.MOUSE_PRESSED,
			0, 0, crossword.xOrg + x * c + c / 2, crossword.yOrg + y * c + c / 2, 1, false,
			MouseEvent.BUTTON1)));
	}

	static void choose(int index) throws Exception {
		// Setting the index fires the same listeners a user's choice would, so the chosen puzzle
		// is loaded.
		edt(() -> applet.jcbbChoice.setSelectedIndex(index));
	}

	static String cursor() {
		// Formats as "x,y node", for example "2,2 4".
		return crossword.xCur + "," + crossword.yCur + " " + crossword.nodeCur;
	}

	// the title and message of the dialog the applet opens, which is then closed
	static String dialog() throws Exception {
		// Polls up to 100 times with a 50 ms sleep after each empty pass, so it waits about five
		// seconds before giving up with null.
		for(int t=0; t<100; t++, Thread.sleep(50))
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing()) {
					// Assumes the dialog's first content component is a JOptionPane, as in the
					// dialogs JOptionPane builds.
					JOptionPane op = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
					// Disposed before returning, so a later search cannot find the same dialog
					// again.
					edt(() -> w.dispose());
					return ((JDialog)w).getTitle() + ": " + op.getMessage();
				}
		return null;
	}

	static String clickForDialog(String label) throws Exception {
		// invokeLater rather than invokeAndWait, because a modal dialog keeps doClick from
		// returning until it closes; dialog() closes it from this thread.
		SwingUtilities.invokeLater(() -> button(label).doClick());
		return dialog();
	}

	static BufferedImage paint(JComponent c, Runnable first) throws Exception {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// first runs in the same event-thread task just before painting, so this paint sees its
		// effect before any later repaint; this is how the Errors check can show wrong letters in
		// this image but not in the next.
		edt(() -> { first.run(); c.paint(img.getGraphics()); });
		return img;
	}

	static BufferedImage paint(JComponent c) throws Exception {
		return paint(c, () -> { });
	}

	// the colour near the bottom left corner of a cell, inside a bar but off the grid line
	static int at(BufferedImage img, int x, int y) {
		int c = crossword.cell;
		// Samples a point c/20 in from the cell's left and bottom edges; with cell 40, xOrg 10 and
		// yOrg 100, cell 1,0 reads pixel 52,138. The mask drops the alpha byte, so black reads as
		// 0.
		return img.getRGB(crossword.xOrg + x * c + c / 20, crossword.yOrg + (y + 1) * c - c / 20)
			& 0xffffff;
	}

	// pixels in the rectangle that differ from the top left pixel of the image
	static int ink(BufferedImage img, int x0, int y0, int x1, int y1) {
		// The top-left pixel stands for the background; x1 and y1 are exclusive bounds.
		int n = 0;
		for(int y=y0; y<y1; y++)
			for(int x=x0; x<x1; x++)
				if(img.getRGB(x, y) != img.getRGB(0, 0)) n++;
		return n;
	}

	static int ink(BufferedImage img) {
		return ink(img, 0, 0, img.getWidth(), img.getHeight());
	}

	static boolean shows(BufferedImage img, int rgb) {
		for(int y=0; y<img.getHeight(); y++)
			for(int x=0; x<img.getWidth(); x++)
				if((img.getRGB(x, y) & 0xffffff) == rgb) return true;
		return false;
	}

	static BufferedImage text(String s, int style, int width, int size) {
		// A fresh TYPE_INT_RGB image starts all black, so ink counts every pixel the text changed.
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		crossword.renderText(img.createGraphics(), 10, 10, width, 50, "SansSerif", style, s,
			crossword.ALIGN_LEFT, size);
		return img;
	}

	@Test public void startShowsTheFirstPuzzleOfTheParamFile() throws Exception {
		open("sample");
		assertTrue(crossword.pp.isShowing());
		assertEquals("Desert Crossing", crossword.jlTitle.getText());
		// The four numbers are compared as parsed, not interpreted here.
		assertArrayEquals(new int [] {8, 102, 424, 492}, crossword.itemLoc[crossword.puzzleArea]);
		assertEquals(0x002244, crossword.theColor[crossword.titlebg].getRGB() & 0xffffff);
		assertEquals(" 1.  Desert animal with a hump", crossword.lmAcross.get(0));
		assertEquals(3, crossword.lmDown.size());
		assertEquals("0,0 0", cursor());
	}

	@Test public void choosingAPuzzleLoadsItWithTheCursorOnItsFirstWord() throws Exception {
		open("sample");
		click(4, 4);
		choose(1);
		assertEquals("Bars and Cells", crossword.jlTitle.getText());
		assertEquals(" 2.  Jump on one leg", crossword.lmAcross.get(0));
		assertEquals("0,0 0", cursor());
		type("sw");
		assertEquals('W', crossword.sol[0][1]);
		assertEquals("0,2 0", cursor());
		choose(0);
		assertEquals(5, crossword.xSz);
		assertEquals("0,0 0", cursor());
	}

	@Test public void datedPuzzlesAreCountedFromTheStartDate() throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -10);
		String start = String.format("startdate=%02d %02d %02d", c.get(Calendar.YEAR) % 100,
			c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
		// Each file is written once per case, so these persist through the reopenings below.
		puzzle("4.crossword", 0, 0, "#AB", "CDE", "FG#");
		puzzle("3.crossword", 0, 0, "AB", "CD");
		// The start date lies ten days back; with period 3 the puzzle shown is the one in
		// 4.crossword, whose first cell is a block, so the cursor starts at 1,0.
		openPage(start, "period=3", "titleloc=000 000 999 100");
		assertEquals("CROSSWORD Puzzle", crossword.jlTitle.getText());
		assertEquals("1,0 0", cursor());
		type("x");
		assertEquals('X', crossword.sol[1][0]);
		close();
		openPage(start, "period=3", "choiceloc=000 000 999 100");
		assertEquals(7, applet.jcbbChoice.getItemCount());
		assertEquals("    Puzzle 4", applet.jcbbChoice.getItemAt(0));
		choose(1);
		assertEquals(2, crossword.xSz);
		// Holds only a width and height of 3 and no cells, so loading it fails: the grid is
		// hidden, the clue lists stay empty, and the status text reaches the frame title through
		// the showStatus handler in AppletViewer.
		Files.write(tmp.newFile("2.crossword").toPath(), new byte [] {0, 0, 0, 3, 0, 0, 0, 3});
		choose(2);
		assertFalse(crossword.pp.isVisible());
		assertEquals(0, crossword.lmAcross.size());
		assertTrue(((Frame)SwingUtilities.getWindowAncestor(applet)).getTitle().startsWith("2.crossword: "));
		close();
		// With period 2 the dated puzzle does not load, so the grid stays hidden.
		openPage(start, "period=2", "titleloc=000 000 999 100");
		assertEquals("CROSSWORD Puzzle", crossword.jlTitle.getText());
		assertFalse(crossword.pp.isVisible());
	}

	@Test public void aClickSelectsTheCellsWordAndAgainOrEnterTheOther() throws Exception {
		open("sample");
		click(2, 2);
		assertEquals("2,2 4", cursor());
		assertEquals(crossword.theColor[crossword.focus].getRGB(), crossword.curColor[0][2]);
		click(2, 2);
		assertEquals("2,2 2", cursor());
		key(KeyEvent.VK_ENTER);
		assertEquals("2,2 4", cursor());
		click(1, 1);
		// The second click lands off the grid; neither click moves the cursor.
		click(9, 9);
		assertEquals("2,2 4", cursor());
	}

	@Test public void typingFillsTheWordAndKeysMoveTheCursor() throws Exception {
		open("sample");
		type("cam");
		assertEquals("3,0 0", cursor());
		key(KeyEvent.VK_BACK_SPACE);
		assertEquals("2,0 0", cursor());
		assertEquals('A', crossword.sol[1][0]);
		assertEquals(0, crossword.sol[2][0]);
		key(KeyEvent.VK_LEFT);
		press(KeyEvent.VK_SPACE, ' ');
		assertEquals("2,0 0", cursor());
		key(KeyEvent.VK_HOME);
		key(KeyEvent.VK_DELETE);
		assertEquals("0,0 0", cursor());
		assertEquals(0, crossword.sol[0][0] + crossword.sol[1][0]);
		// Each key is pressed in turn and the cursor is compared with the entry at the same index
		// in at.
		int [] keys = {KeyEvent.VK_END, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP,
			KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_RIGHT};
		String [] at = {"4,0 0", "4,4 3", "4,0 3", "4,1 3", "2,1 2", "2,0 2", "3,0 0"};
		for(int i=0; i<keys.length; i++) {
			key(keys[i]);
			assertEquals(at[i], cursor());
		}
	}

	@Test public void theLastRightLetterShowsTheCongratulations() throws Exception {
		open("sample");
		JButton help = button("Help");
		edt(() -> button("Solution").doClick());
		key(KeyEvent.VK_DELETE);
		type("x");
		// Gives any dialog time to appear before checking that none is showing.
		Thread.sleep(300);
		for(Window w : Window.getWindows())
			assertFalse(w instanceof JDialog && w.isShowing());
		assertEquals("Help", help.getText());
		key(KeyEvent.VK_LEFT);
		type("c");
		assertEquals("Congratulations!: You have solved the puzzle.", dialog());
	}

	@Test public void revealOneGivesTheCursorLetterUnlessForbidden() throws Exception {
		open("sample");
		click(2, 2);
		edt(() -> button("Letter").doClick());
		assertEquals('P', crossword.sol[2][2]);
		choose(1);
		assertEquals("Message: This puzzle does not allow that.", clickForDialog("Letter"));
		assertEquals(0, crossword.sol[0][0]);
	}

	@Test public void showErrorsPaintsWrongLettersOnceUnlessForbidden() throws Exception {
		open("sample");
		type("xa");
		BufferedImage img = paint(crossword.pp, () -> button("Errors").doClick());
		assertEquals(0xff0000, at(img, 0, 0));
		assertEquals(0xffffcc, at(img, 1, 0));
		assertEquals(0xffffcc, at(paint(crossword.pp), 0, 0));
		close();
		// A noErrors byte of 1 forbids the errors display; the page's errors and noReveal settings
		// replace the button label and the refusal message.
		puzzle("e.crossword", 0, 1, "AB");
		openPage("puzzle1=e.crossword", "errorsloc=000 000 200 100", "errors=Errors",
			"noReveal=No");
		assertEquals("Message: No", clickForDialog("Errors"));
	}

	@Test public void restartClearsEveryEntry() throws Exception {
		open("sample");
		type("cam");
		edt(() -> button("Restart").doClick());
		// sol is indexed column first, so each inner array is one column of the grid.
		for(int [] col : crossword.sol)
			for(int v : col)
				assertEquals(0, v);
	}

	@Test public void revealSolutionFillsEveryAnswerUnlessForbidden() throws Exception {
		open("sample");
		edt(() -> button("Solution").doClick());
		for(int i=0; i<5; i++)
			assertArrayEquals(crossword.letter[i], crossword.sol[i]);
		choose(1);
		assertEquals("Message: This puzzle does not allow that.", clickForDialog("Solution"));
		assertEquals(0, crossword.sol[1][0]);
	}

	@Test public void helpShowsItsLinesUnderItsHeader() throws Exception {
		open("sample");
		String d = clickForDialog("Help");
		assertTrue(d.startsWith("How to solve: Click a cell"));
		// The help message spans exactly four lines.
		assertEquals(4, d.split("\n").length);
	}

	@Test public void clueListsFollowTheCursorAndBarsShowItsClues() throws Exception {
		open("sample");
		edt(() -> crossword.jlstDown.setSelectedIndex(1));
		assertEquals("2,0 2", cursor());
		edt(() -> crossword.jlstAcross.setSelectedIndex(2));
		assertEquals("0,4 5", cursor());
		click(2, 2);
		assertEquals(1, crossword.jlstAcross.getSelectedIndex());
		assertEquals(1, crossword.jlstDown.getSelectedIndex());
		edt(() -> button("Clues").doClick());
		assertTrue(crossword.jpAcrossClue.isShowing());
		assertFalse(crossword.jspDown.isShowing());
		assertTrue(ink(paint(crossword.jpAcrossClue)) > 0);
		click(0, 1);
		assertEquals(0, ink(paint(crossword.jpAcrossClue)));
		assertTrue(ink(paint(crossword.jpDownClue)) > 0);
		edt(() -> button("Clues").doClick());
		assertTrue(crossword.jspAcross.isShowing());
	}

	@Test public void theGridShowsCellsBarsPatternsLettersAndCursor() throws Exception {
		// Rows "ABC." and "6#D#" give, in the second row, a mode-6 cell, a block, a letter cell
		// and a block; the colours are read from the corners that at() samples.
		puzzle("d.crossword", 0, 0, "ABC.", "6#D#");
		openPage("puzzle1=d.crossword");
		type("a");
		key(KeyEvent.VK_HOME);
		BufferedImage img = paint(crossword.pp);
		assertEquals(0xffffcc, at(img, 2, 0));
		assertEquals(0xddddcc, at(img, 3, 0));
		assertEquals(0, at(img, 0, 1));
		assertEquals(0, at(img, 1, 1));
		assertEquals(0xeeeedd, at(img, 2, 1));
		assertTrue(shows(img, 0x006666) && shows(img, 0x444400) && shows(img, 0xff0000));
		close();
		openPage("puzzle1=d.crossword", "shadowbox=true");
		img = paint(crossword.pp);
		assertEquals(0xddddcc, img.getRGB(crossword.xOrg + crossword.cell * 3 / 2,
			crossword.yOrg + crossword.cell * 3 / 2) & 0xffffff);
		assertEquals(0, at(img, 1, 1));
		close();
		open("sample");
		choose(1);
		img = paint(crossword.pp);
		assertEquals(0, at(img, 1, 0));
		assertEquals(0, at(img, 2, 0));
		assertNotEquals(0, at(img, 3, 0));
	}

	@Test public void settingsComeFromTheParamFileUpToItsEndThenFromThePage() throws Exception {
		puzzle("a.crossword", 0, 0, "AB");
		puzzle("b.crossword", 0, 0, "ABC");
		Files.write(tmp.newFile("crossword.param").toPath(),
			("<param name=\"puzzleloc\" value=\"000 000 999 999\">\n"
			+ "<param name=\"puzzle1\" value=\"a.crossword\">\n\n"
			+ "<param name=\"titleloc\" value=\"000 000 999 999\">\n").getBytes());
		// The param file's puzzle1 is used, while titleloc comes from the page; the file's
		// titleloc, after the blank line, has no effect.
		open(tmp.getRoot().getPath(), "titleloc=000 000 999 500", "usescaling=false",
			"puzzle1=b.crossword");
		assertEquals(2, crossword.xSz);
		assertArrayEquals(new int [] {0, 0, 999, 500}, crossword.itemLoc[crossword.titleArea]);
		close();
		open(tmp.getRoot().getPath(), "puzzleloc=000 000 999 999", "puzzle1=b.crossword");
		assertEquals(3, crossword.xSz);
	}

	@Test public void wordsAreBuiltFromRunsAndNumberedInReadingOrder() {
		String [] rows = {"0300", "0146", "5002"};
		// Marks a cell outside the 4 by 3 grid, to show that buildNodeList resets it to -1.
		crossword.horz[49][49] = 7;
		crossword.xSz = 4;
		crossword.ySz = 3;
		for(int y=0; y<3; y++)
			for(int x=0; x<4; x++)
				crossword.mode[x][y] = rows[y].charAt(x) - '0';
		NodeList.buildNodeList();
		String s = "";
		for(int i=0; NodeList.nodeList[i] != null; i++) {
			Node n = NodeList.nodeList[i];
			// Each word appears as id, 'a' for direction 0 or 'd' for 1, then x, y and length;
			// "1a002" is word 1 across from 0,0 with length 2.
			s += n.id + "ad".substring(n.direction, n.direction + 1) + n.x + n.y + n.length + " ";
		}
		assertEquals("1a002 1d003 2a202 2d202 3a122 ", s);
		assertEquals(5, NodeList.nodeListLength);
		assertEquals(-1, crossword.horz[49][49]);
		assertEquals(-1, crossword.horz[1][1]);
		assertEquals(4, crossword.horz[2][2]);
		assertEquals(-1, crossword.vert[2][2]);
		assertEquals(1, crossword.vert[0][2]);
		assertEquals(0, NodeList.cellSignature(3, 1) & 0x10);
	}

	@Test public void renderTextKeepsToItsAreaAndFollowsTags() {
		BufferedImage img = text("a clue of many words that has to wrap onto several lines",
			Font.PLAIN, 100, 0);
		assertTrue(ink(img) > 0);
		// All ink must fall inside the rectangle from 10,10 to 110,64.
		assertEquals(ink(img), ink(img, 10, 10, 110, 64));
		img = text("<b>abc</b> abc", Font.PLAIN, 45, 20);
		// The width of 45 wraps the second abc onto a lower line, so the bold first line must show
		// more ink than the plain line below it.
		assertTrue(ink(img, 0, 0, 200, 32) > ink(img, 0, 32, 200, 100) + 20);
		assertArrayEquals(text("abc", Font.ITALIC, 100, 20).getRGB(0, 0, 200, 100, null, 0, 200),
			text("<i>abc</i>", Font.PLAIN, 100, 20).getRGB(0, 0, 200, 100, null, 0, 200));
	}
}
