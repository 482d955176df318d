/*
 * Runs a crossword applet. init reads layout, colour and text parameters, either from the page or,
 * when no puzzleloc parameter is given, from a crossword.param file beside the code. It then
 * builds the Swing controls on the event thread, loads a binary puzzle file and sizes the grid.
 * The static grids letter, sol, mode, color, curColor, horz and vert are indexed [column][row] and
 * shared by the drawing, key, cell-selection and clue code. Cursor moves set xNew/yNew and call
 * changeCursor, which picks the active word nodeCur; updateAcrossClue and updateDownClue then sync
 * the clue lists or panels. Clue text is drawn by shrinking a font until the wrapped text fits its
 * box, with simple bold and italic tags.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Almost all state is static, so the static drawing, key and clue helpers can reach it without an
 * applet instance.
 */
public class crossword extends JApplet {
	/**
	 * Built in guiInit; checkForCompletion runs it on a fresh thread after each changed letter.
	 */
	static Runnable solveThread;
	static PuzzlePanel pp;
	static MasterPanel mp;
	JComboBox jcbbChoice;
	static JLabel jlTitle;
	static boolean showErrors = false;
	/**
	 * Answer letter per cell, stored as a char code, with 0 for an empty cell.
	 */
	static int [] [] letter = new int [50] [50];
	/**
	 * Per-cell layout code read from the file. Drawing, cell selection and bar lines all branch on
	 * its value.
	 */
	static int [] [] mode = new int [50] [50];
	/**
	 * The player's entry per cell as an upper-case char code; 0 means empty.
	 */
	static int [] [] sol = new int [50] [50];
	static int [] [] color = new int [50] [50];
	/**
	 * Per-cell highlight colour. 0xffffff is a sentinel meaning "use color instead".
	 */
	static int [] [] curColor = new int [50] [50];
	/**
	 * For each cell, the nodeList index of its across word (horz) or down word (vert), or -1 when
	 * there is none.
	 */
	static int [] [] horz = new int [50] [50];
	static int [] [] vert = new int [50] [50];
	static int [] [] control = new int [50] [50];
	String puzzleTitle;
	/**
	 * cell is the square size in pixels and xOrg/yOrg the grid offset inside the puzzle area.
	 * xCur/yCur is the cursor, xNew/yNew the requested cursor, and nodeCur the active word index.
	 * wide/high are the applet size.
	 */
	static int cell, xCur, yCur, xOrg, yOrg, xSz, ySz, noReveal, noErrors,
		xNew, yNew, dirCur, dirNew, nodeCur, wide, high;

	static final int NUM_AREAS = 11;
	
	/**
	 * One row per area, holding x, y, width and height. init first stores two corners, then turns
	 * the second corner into a size.
	 */
	static int [] [] itemLoc = new int [NUM_AREAS] [4];
	/**
	 * Parameter names for each area. Their order must match the area index constants below.
	 */
	String [] Loc = {"titleloc", "choiceloc",		"cluemodeloc", "revealoneloc",
		 "errorsloc",		"restartloc",			"revealsolloc",
		 "helploc",			"acrossloc",			"downloc",
		 "puzzleloc"};
	static int titleArea = 0, choiceArea = 1, cluemodeArea = 2, revealoneArea = 3,
		errorsArea = 4, restartArea = 5, revealsolArea = 6, helpArea = 7,
		acrossArea = 8, downArea = 9, puzzleArea = 10;

	static final int NUM_COLORS = 18;
	
	static Color [] theColor = new Color [NUM_COLORS];
	/**
	 * Colour parameter names. Their order must match the colour index constants and defcolor.
	 */
	String [] cLab = {"bgcolor",	  "bordercolor",  "titlecolor",  "titlebgcolor",
		 "buttoncolor",  "buttontextcolor",  "focuscolor",  "errorcolor", "cellcolor",
		 "gridcolor",	 "lettercolor",	  "idcolor",	"shadowcolor",
		 "patterncolor", "cluecolor",  "cluelabelcolor",  "cursorcolor",
		 "listselectcolor"};
	static int bg = 0, border = 1, title = 2, titlebg = 3, button = 4, buttontext = 5,
		focus = 6, error = 7, cells = 8, grid = 9, letters = 10, id = 11, shadow = 12,
		pattern = 13, clue = 14, cluelabel = 15, cursor = 16, listselect = 17;
	/**
	 * Default RGB per colour index. init overwrites each entry with the value actually used.
	 */
	static int [] defcolor = {0xddddcc, 0, 0xffffff, 0x2244, 0xffffff, 0,
		0xffffcc, 0xff0000, 0xeeeedd, 0,
		0x6666, 0x444400, 0, 0,
		0x666666, 0x6666, 0xff0000, 0xaaaa99};
	boolean include = false;
	String[] includes;
	/**
	 * barListUpdate is true while the code changes list selections itself, so the list listeners
	 * skip their own handling.
	 */
	static boolean barListUpdate = true, clueMode = true, shadowBox;
	static JPanel jpAcrossClue, jpDownClue;
	static DefaultListModel lmAcross, lmDown;
	static JList jlstAcross, jlstDown;
	static JScrollPane jspAcross, jspDown;
	
	final static int ALIGN_LEFT = 0, ALIGN_RIGHT = 1, ALIGN_CENTER = 2,
		ALIGN_JUSTIFY = 3;
	
	/**
	 * When the param file was read, scans its lines for one whose name="..." matches and returns
	 * its value="..." text. For example, a line name="help" value="Help" yields Help. The +6 and
	 * +7 skip past the quote after each keyword. A line shorter than 10 characters ends the scan,
	 * and page parameters are used when nothing matches.
	 */
	String myGetParameter(String name) {
		String thisName, item, temp;
		
		if(include) {
			for(int i=0; includes[i] != null; i++) {
				item = includes[i];
				if(item == null || item.length() < 10) break;
				temp = item.substring(item.indexOf("name=") + 6);
				thisName = temp.substring(0, temp.indexOf("\""));
				if (thisName.equals(name)) {
					temp = item.substring(item.indexOf("value=") + 7);
					return temp.substring(0, temp.indexOf("\""));
				}
			}
		}
		return getParameter(name);
	}
	
	/**
	 * A missing parameter reaches Integer.parseInt as null and throws NumberFormatException, so
	 * absent and malformed values both give def.
	 */
	int getIntParam(String name, int base, int def) {
		try { return Integer.parseInt(myGetParameter(name), base); }
			catch (NumberFormatException nfe) {return def;}
	}
	
	/**
	 * Absent gives def; any text other than exactly "true" gives false.
	 */
	boolean getBooleanParam(String name, boolean def) {
		String st = myGetParameter(name);
		return st == null ? def : st.equals("true");
	}
	
	/**
	 * Maps a 0..999 layout coordinate onto the applet width. For example, 500 with wide = 600
	 * gives 300. With usescaling=false the value is taken as pixels.
	 */
	int scalex(int value) {
		if(getBooleanParam("usescaling", true))
			return (int)((float)value * wide / 999);
		else
			return value;
	}
	
	int scaley(int value) {
		if(getBooleanParam("usescaling", true))
			return (int)((float)value * high / 999);
		else
			return value;
	}

	/**
	 * Order matters: size and parameters first, then widgets, then the puzzle. loadPuzzle reads
	 * the combo box and sizes against itemLoc, so both must already be set.
	 */
	public void init() {
		try
			{ UIManager.setLookAndFeel(
				UIManager.getCrossPlatformLookAndFeelClassName()); }
		catch (UnsupportedLookAndFeelException e) { } 
		catch (ClassNotFoundException e) { } 
		catch (InstantiationException e) { } 
		catch (IllegalAccessException e) { }
		
		wide = getSize().width;
		high = getSize().height;
		
		int i;
		// With no page layout parameters, reads up to 200 lines of crossword.param. include turns
		// on only if the whole read succeeds, so a failed read falls back to page parameters.
		if(getParameter("puzzleloc") == null) {
			includes = new String[200];
			try {
				URL includeURL = new URL(getCodeBase(), "crossword.param");
				DataInputStream dataInput = new DataInputStream(includeURL.openStream());
				BufferedReader input = new BufferedReader(new InputStreamReader(dataInput));
				i = 0;
				while(true) {
					includes[i] = input.readLine();
					if(includes[i] == null) break;
					i++;
				}
				input.close();
				dataInput.close();
				include = true;
			} catch (MalformedURLException mal) {} catch (IOException io) {}
		}

		shadowBox = getBooleanParam("shadowbox", false);

		String value = myGetParameter("cluemodeinit");
		// List mode stays on only when cluemodeinit is "list"; otherwise the single-clue panels
		// show.
		if (value == null || !value.equalsIgnoreCase("list")) clueMode = false;

		int j;
		
		// Colours are hex. A parameter equal to -1 keeps the built-in default, and a missing one
		// also yields the default through getIntParam.
		for(j=0; j<NUM_COLORS; j++)
			if((i = getIntParam(cLab[j], 16, defcolor[j])) != -1) {
				defcolor[j] = i;
				theColor[j] = new Color(i);
			}
			else
				theColor[j] = new Color(defcolor[j]);

		// Each location value is four 3-digit fields with optional leading spaces: x1 y1 x2 y2.
		// With scaling and wide = high = 999, "010 020 500 080" gives x 10, y 20 and, after the
		// two subtractions, width 490 and height 60.
		for(int area=0; area<NUM_AREAS; area++) {
			value = myGetParameter(Loc[area]);
			if(value != null) {
				try {
					j = 0;
					for(int k=0; k<4; k++) {
						while(value.charAt(j) == ' ') j++;
						if(k % 2 == 0)
							itemLoc[area][k] =
								scalex(Integer.parseInt(value.substring(j, j=j+3), 10));
						else
							itemLoc[area][k] =
								scaley(Integer.parseInt(value.substring(j, j=j+3), 10));
					}
				} catch (NumberFormatException nfe) {}
				itemLoc[area][3] = itemLoc[area][3] - itemLoc[area][1];
				itemLoc[area][2] = itemLoc[area][2] - itemLoc[area][0];
			}
		}

		try {
			// Builds the components on the Swing event thread and waits, so they exist before
			// loadSolvePuzzle uses them. Any exception is ignored.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					guiInit();
				}
			});
		} catch (Exception exc) {}

		loadSolvePuzzle();
		appletDimensions();
		pp.repaint();
		pp.requestFocusInWindow();
	}
	
	/**
	 * Optional controls are created only when their area width is positive. The help button, both
	 * clue panels, both lists and the puzzle panel are always created.
	 */
	void guiInit() {
		String val;
		JButton jbHelp;
		int i, j, period;
		int [] d = new int [3];

		Calendar calendarStart = Calendar.getInstance();
		Calendar calendarToday = Calendar.getInstance();

		setLayout(null);
		mp = new MasterPanel(0, 0, getIntParam("borderwidth", 10, 1),
			theColor[border]);
		mp.setSize(wide, high);
		mp.setLayout(null);
		mp.setBackground(theColor[bg]);

		if(itemLoc[choiceArea][2] > 0) {
			jcbbChoice = new JComboBox();
			jcbbChoice.setSize(itemLoc[choiceArea][2], itemLoc[choiceArea][3]);
			jcbbChoice.setLocation(itemLoc[choiceArea][0], itemLoc[choiceArea][1]);
			// Titles title1, title2 and so on fill the chooser in order. Without title1 it lists
			// the seven most recent date-based puzzle numbers, newest first.
			if((val = myGetParameter("title1")) != null) {
				i = 1;
				while((val = myGetParameter("title" + i)) != null) {
					jcbbChoice.addItem("    " + val);
					i++;
				}
			}
			else {
				val = myGetParameter("startdate");
				// period defaults to 1 when absent, and a value of -1 is also treated as 1.
				if((period = getIntParam("period", 10, 1)) == -1) period = 1;
				try {
					j = 0;
					for(int k=0; k<3; k++) {
						while(val.charAt(j) == ' ') j++;
						// startdate holds three 2-digit fields, YY MM DD. The year is offset by
						// 2000, and the month is lowered by one because Calendar months start at
						// 0.
						d[k] = Integer.parseInt(val.substring(j, j=j+2));
					}
					calendarStart.set(2000 + d[0], d[1] - 1, d[2], 0, 0, 0);
				} catch (NumberFormatException nfe) {}
				// Whole days since the start date; 86400000 is milliseconds per day. For example,
				// 100 days with period 7 gives fileNum 15, so the list runs Puzzle 15 down to
				// Puzzle 9.
				int today = (int)((calendarToday.getTimeInMillis() -
					calendarStart.getTimeInMillis()) / 86400000);
				int fileNum = today / period + 1;
				for(int n=0; n<7; n++)
					jcbbChoice.addItem("    Puzzle " + (fileNum - n));
			}
			jcbbChoice.setSelectedIndex(0);
			// The button colour applies only when the parameter is present and not white, leaving
			// the look-and-feel default otherwise.
			if(getIntParam("buttoncolor", 16, 0xffffff) != 0xffffff)
				jcbbChoice.setBackground(theColor[button]);
			jcbbChoice.setToolTipText(myGetParameter("selecttip"));
			// Picking an entry reloads the grid and recomputes the cell size for the new
			// dimensions.
			jcbbChoice.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					loadSolvePuzzle();
					appletDimensions();
					pp.repaint();
				}
			});
			mp.add(jcbbChoice);
		}

		if(itemLoc[titleArea][2] > 0) {
			jlTitle = new JLabel();
			jlTitle.setSize(itemLoc[titleArea][2], itemLoc[titleArea][3]);
			jlTitle.setLocation(itemLoc[titleArea][0], itemLoc[titleArea][1]);
			jlTitle.setHorizontalAlignment(JLabel.CENTER);
			jlTitle.setForeground(theColor[title]);
			jlTitle.setOpaque(true);
			jlTitle.setBackground(theColor[titlebg]);
			jlTitle.setFont(new Font("SansSerif", Font.BOLD,
				getIntParam("titleSize", 10, 22)));
			mp.add(jlTitle);
		}
	
		if(itemLoc[revealoneArea][2] > 0) {
			JButton jbReveal = new JButton(myGetParameter("revealone"));
			jbReveal.setSize(itemLoc[revealoneArea][2], itemLoc[revealoneArea][3]);
			jbReveal.setLocation(itemLoc[revealoneArea][0], itemLoc[revealoneArea][1]);
			jbReveal.setToolTipText(myGetParameter("revealonetip"));
			if(getIntParam("buttoncolor", 16, 0xffffff) != 0xffffff)
				jbReveal.setBackground(theColor[button]);
			jbReveal.setForeground(theColor[buttontext]);
			jbReveal.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// noReveal from the puzzle file must be 0 to allow revealing. Otherwise a
					// message dialog is shown.
					if(noReveal == 0) {
						sol[xCur][yCur] = letter[xCur][yCur];
						pp.repaint();
					}
					else
						noReveal(mp);
					pp.requestFocusInWindow();
				}
			});
			mp.add(jbReveal);
		}
	
		if(itemLoc[errorsArea][2] > 0) {
			JButton jbErrors = new JButton(myGetParameter("errors"));
			jbErrors.setSize(itemLoc[errorsArea][2], itemLoc[errorsArea][3]);
			jbErrors.setLocation(itemLoc[errorsArea][0], itemLoc[errorsArea][1]);
			jbErrors.setToolTipText(myGetParameter("errorstip"));
			if(getIntParam("buttoncolor", 16, 0xffffff) != 0xffffff)
				jbErrors.setBackground(theColor[button]);
			jbErrors.setForeground(theColor[buttontext]);
			jbErrors.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if(noErrors == 0) {
						showErrors = true;
						pp.repaint();
					}
					else
						noReveal(mp);
					showStatus(""+xSz);
					pp.requestFocusInWindow();
				}
			});
			mp.add(jbErrors);
		}
	
		if(itemLoc[restartArea][2] > 0) {
			JButton jbRestart = new JButton(myGetParameter("restart"));
			jbRestart.setSize(itemLoc[restartArea][2], itemLoc[restartArea][3]);
			jbRestart.setLocation(itemLoc[restartArea][0], itemLoc[restartArea][1]);
			jbRestart.setToolTipText(myGetParameter("restarttip"));
			if(getIntParam("buttoncolor", 16, 0xffffff) != 0xffffff)
				jbRestart.setBackground(theColor[button]);
			jbRestart.setForeground(theColor[buttontext]);
			jbRestart.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Clears every entry but keeps the layout and the current word.
					for(int j=0; j<ySz; j++)
						for(int i=0; i<xSz; i++)
							sol[i][j] = 0;
					pp.repaint();
					pp.requestFocusInWindow();
				}
			});
			mp.add(jbRestart);
		}
	
		if(itemLoc[revealsolArea][2] > 0) {
			JButton jbRevealAll = new JButton(myGetParameter("revealsol"));
			jbRevealAll.setSize(itemLoc[revealsolArea][2], itemLoc[revealsolArea][3]);
			jbRevealAll.setLocation(itemLoc[revealsolArea][0], itemLoc[revealsolArea][1]);
			jbRevealAll.setToolTipText(myGetParameter("revealsoltip"));
			if(getIntParam("buttoncolor", 16, 0xffffff) != 0xffffff)
				jbRevealAll.setBackground(theColor[button]);
			jbRevealAll.setForeground(theColor[buttontext]);
			jbRevealAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if(noReveal == 0) {
						for(int j=0; j<ySz; j++)
							for(int i=0; i<xSz; i++)
								sol[i][j] = letter[i][j];
						pp.repaint();
					}
					else
						noReveal(mp);
					pp.requestFocusInWindow();
				}
			});
			mp.add(jbRevealAll);
		}
	
		jbHelp = new JButton(myGetParameter("help"));
		jbHelp.setSize(itemLoc[helpArea][2], itemLoc[helpArea][3]);
		jbHelp.setLocation(itemLoc[helpArea][0], itemLoc[helpArea][1]);
		jbHelp.setForeground(new Color(0xaa0000));
		jbHelp.setToolTipText(myGetParameter("helptip"));
		if(getIntParam("buttoncolor", 16, 0xffffff) != 0xffffff)
			jbHelp.setBackground(theColor[button]);
		jbHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String helpStr = "";
				String val;
				// Joins help1, help2 and so on, one per line, stopping at the first missing index.
				for(int i=1; (val = myGetParameter("help" + i)) != null; i++)
					helpStr = helpStr + val + "\n";
				JOptionPane.showMessageDialog(mp, helpStr,
					myGetParameter("helpheader"), JOptionPane.PLAIN_MESSAGE);
				pp.repaint();
				pp.requestFocusInWindow();
			}
		});
		mp.add(jbHelp);
	
		jpAcrossClue = new AcrossCluePanel(itemLoc[acrossArea][0],
			itemLoc[acrossArea][1], itemLoc[acrossArea][2], itemLoc[acrossArea][3]);
		mp.add(jpAcrossClue);

		lmAcross = new DefaultListModel();
		jlstAcross = new JList(lmAcross);
		jlstAcross.setFont(new Font("SansSerif", Font.BOLD, 12));
		
		jlstAcross.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.BLACK, 2),
			myGetParameter("across"), TitledBorder.LEFT, TitledBorder.ABOVE_TOP,
			new Font("System", Font.BOLD, 14), theColor[cluelabel]));
		jlstAcross.setSelectionBackground(theColor[listselect]);
		jspAcross = new JScrollPane(jlstAcross);
		jspAcross.setLocation(itemLoc[acrossArea][0], itemLoc[acrossArea][1]);
		jspAcross.setSize(itemLoc[acrossArea][2], itemLoc[acrossArea][3]);
		jspAcross.setHorizontalScrollBarPolicy(
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Exactly one of each panel/list pair is visible, chosen by clueMode.
		jpAcrossClue.setVisible(!clueMode);
		jspAcross.setVisible(clueMode);
		jlstAcross.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				// Ignores intermediate drag events and selections made by updateAcrossClue.
				if(!jlstAcross.getValueIsAdjusting() && !barListUpdate) {
					// List position k (0-based) is the (k+1)th across node in nodeList order. The
					// loop advances j until that many direction-0 nodes have been counted. For
					// example, selecting row 2 stops at the third across node.
					int i = jlstAcross.getSelectedIndex() + 1;
					if(i > 0) {
						int j, count;
						for(j = 0, count = 0; NodeList.nodeList[j].direction != 0
							|| ++count != i; j++);
						// The old word's highlight is cleared before nodeCur changes, then the new
						// word is highlighted.
						focusColor(false);
						nodeCur = j;
						focusColor(true);
						xNew = NodeList.nodeList[j].cellLoc[0].x;
						yNew = NodeList.nodeList[j].cellLoc[0].y;
						pp.repaint();
						// changeCursor keeps nodeCur because the word's first cell lies in it,
						// then moves the cursor there.
						changeCursor();
						updateDownClue();
					}
				}
				pp.requestFocusInWindow();
			}
		});
		mp.add(jspAcross);

		jpDownClue = new DownCluePanel(itemLoc[downArea][0], itemLoc[downArea][1],
			itemLoc[downArea][2], itemLoc[downArea][3]);
		mp.add(jpDownClue);

		lmDown = new DefaultListModel();
		jlstDown = new JList(lmDown);
		jlstDown.setFont(new Font("SansSerif", Font.BOLD, 12));
		jlstDown.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.BLACK, 2),
			myGetParameter("down"), TitledBorder.LEFT, TitledBorder.ABOVE_TOP,
			new Font("System", Font.BOLD, 14), theColor[cluelabel]));
		jlstDown.setSelectionBackground(theColor[listselect]);
		jspDown = new JScrollPane(jlstDown);
		jspDown.setLocation(itemLoc[downArea][0], itemLoc[downArea][1]);
		jspDown.setSize(itemLoc[downArea][2], itemLoc[downArea][3]);
		jspDown.setHorizontalScrollBarPolicy(
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jpDownClue.setVisible(!clueMode);
		jspDown.setVisible(clueMode);
		jlstDown.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				if(!jlstDown.getValueIsAdjusting() && !barListUpdate) {
					int i = jlstDown.getSelectedIndex() + 1;
					if(i > 0) {
						int j, count;
						// Same search as the across list, counting direction-1 nodes.
						for(j = 0, count = 0; NodeList.nodeList[j].direction != 1
							|| ++count != i; j++);
						focusColor(false);
						nodeCur = j;
						focusColor(true);
						xNew = NodeList.nodeList[j].cellLoc[0].x;
						yNew = NodeList.nodeList[j].cellLoc[0].y;
						pp.repaint();
						changeCursor();
						updateAcrossClue();
					}
				}
				pp.requestFocusInWindow();
			}
		});
		mp.add(jspDown);
	
		if(itemLoc[cluemodeArea][2] > 0) {
			JButton jbClueMode = new JButton(myGetParameter("cluemode"));
			jbClueMode.setSize(itemLoc[cluemodeArea][2], itemLoc[cluemodeArea][3]);
			jbClueMode.setLocation(itemLoc[cluemodeArea][0], itemLoc[cluemodeArea][1]);
			jbClueMode.setToolTipText(myGetParameter("cluemodetip"));
			if(getIntParam("buttoncolor", 16, 0xffffff) != 0xffffff)
				jbClueMode.setBackground(theColor[button]);
			jbClueMode.setForeground(theColor[buttontext]);
			jbClueMode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					clueMode = !clueMode;
					setClueMode();
					pp.requestFocusInWindow();
				}
			});
			mp.add(jbClueMode);
		}

		// Returns silently at the first cell whose entry differs from the answer, including empty
		// cells. The dialog shows only when every cell matches.
		solveThread = new Runnable() {
			public void run() {
				for(int j=0; j<ySz; j++)
					for(int i=0; i<xSz; i++)
						if(sol[i][j] != letter[i][j]) {
							return;
						}
				JOptionPane.showMessageDialog(getContentPane(),
					myGetParameter("correct"), myGetParameter("congrats"),
					JOptionPane.INFORMATION_MESSAGE);
			}
		};
		pp = new PuzzlePanel(itemLoc[puzzleArea][0], itemLoc[puzzleArea][1]);
		pp.setSize(itemLoc[puzzleArea][2], itemLoc[puzzleArea][3]);
		pp.setBackground(theColor[bg]);

		mp.add(pp);

		getContentPane().add(mp);
	}

	/**
	 * Swaps between the two clue views; each pair stays mutually exclusive.
	 */
	void setClueMode() {
		jpAcrossClue.setVisible(!clueMode);
		jpDownClue.setVisible(!clueMode);
		jspAcross.setVisible(clueMode);
		jspDown.setVisible(clueMode);
	}

	/**
	 * Loads the file, refills both lists, syncs their selections and highlights the first word.
	 * The highlight is skipped when loading failed and xSz is 0.
	 */
	void loadSolvePuzzle() {
		loadPuzzle();
		attachCluesToList();
		updateAcrossClue();
		updateDownClue();
		if(xSz > 0) focusColor(true);
		pp.repaint();
		pp.requestFocusInWindow();
	}

	/**
	 * Entries keep nodeList order within each direction. The list listeners and the update*Clue
	 * methods rely on that order to map list rows to nodes. Each entry looks like " 12.  clue
	 * text" with tags removed.
	 */
	void attachCluesToList() {
		lmAcross.clear();
		lmDown.clear();
		for(int i=0; i<NodeList.nodeListLength; i++) {
			String str = " " + NodeList.nodeList[i].id + ".  " +
				removeHTML(NodeList.nodeList[i].clue);
			if(NodeList.nodeList[i].direction == 0)
				lmAcross.addElement(str);
			else
				lmDown.addElement(str);
		}
	}
	
	/**
	 * Deletes each span from '<' through '>'. i-- re-examines the character that slid into
	 * position i. For example, "a<b>c" becomes "ac".
	 */
	static String removeHTML(String str) {
		StringBuffer buf = new StringBuffer(str);
		for(int i=0; i<buf.length(); i++) {
			if(buf.charAt(i) == '<') {
				do {
					buf.delete(i, i+1);
				} while(buf.charAt(i) != '>');
				buf.delete(i, i+1);
				i--;
			}
		}
		return new String(buf);
	}

	static JLabel myJLabel(JPanel jp, String label, int x, int y, int w, int h,
			int mode) {
		JLabel jl = new JLabel(label);
		jl.setSize(w, h);
		jl.setLocation(x, y);
		jl.setHorizontalAlignment(mode);
		jp.add(jl);
		return jl;
	}

	/**
	 * A new thread per letter keeps the check and its dialog off the calling thread.
	 */
	static void checkForCompletion() {
		new Thread(solveThread).start();
	}

	void noReveal(Container container) {
		JOptionPane.showMessageDialog(container, myGetParameter("noReveal"));
	}

	/**
	 * Paints in layers: cell fills, pattern shapes, grid lines, letters, the cursor, bar lines,
	 * then word numbers. showErrors is reset at the end, so the error colouring shows for one
	 * paint only.
	 */
	static void drawCrossword(Graphics2D g2) {
		int xs, ys;
		// The normal stroke is 1 pixel below cell 50, otherwise cell/25 in integer steps; for
		// example, cell 60 gives 2. The wide stroke for the cursor and bars is cell/8.
		Stroke	normalStroke = new BasicStroke((cell < 50) ? 1.0f : cell/25),
			wideStroke = new BasicStroke(cell/8, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_BEVEL);
		
		RenderingHints rh = g2.getRenderingHints();
		rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHints(rh);
		g2.setStroke(normalStroke);
		for(int j=0; j<ySz; j++)
			for(int i=0; i<xSz; i++)
				if(mode[i][j] != 2) {
					// The shadow is offset down and right by cell/7, but at least 1 pixel.
					if(mode[i][j] != 1 && shadowBox) {
						g2.setColor(theColor[shadow]);
						g2.fillRect(xOrg+i*cell+(cell/7 > 1 ? cell/7 : 1),
							yOrg+j*cell+(cell/7 > 1 ? cell/7 : 1), cell, cell);
					}

					if(!(mode[i][j] == 1 && shadowBox)) {
						// Wrong non-empty entries use the error colour only while showErrors is
						// set. Otherwise curColor wins unless it holds the 0xffffff sentinel, in
						// which case color is used.
						g2.setColor(sol[i][j] != 0 && sol[i][j] != letter[i][j] &&
							showErrors ? theColor[error] : new Color(
							curColor[i][j] != 0xffffff ? curColor[i][j] : color[i][j]));
						g2.fillRect(xOrg+i*cell, yOrg+j*cell, cell, cell);
					}
				}

		// Only without shadowbox: mode 1 and modes 6 and above get a pattern fill overlaid with
		// cell-coloured shapes. Modes 0 and 2 through 5 are skipped here.
		if(!shadowBox)
			for(int j=0; j<ySz; j++)
				for(int i=0; i<xSz; i++) {
					switch(mode[i][j]) {
					case 0:		case 2:		case 3:		case 4:		case 5:
						break;
					default:
							g2.setColor(theColor[pattern]);
							g2.fillRect(xOrg+i*cell, yOrg+j*cell, cell, cell);
							g2.setColor(theColor[cells]);
							// xs and ys are the width of the middle third. For cell 30, that is 20
							// - 10 = 10.
							xs = 2*cell/3 - cell/3;
							ys = 2*cell/3 - cell/3;
							switch(mode[i][j]) {
							case 6:
								g2.fillRect(xOrg+i*cell, yOrg+j*cell+cell/3, cell, ys);
								break;
							case 7:
								g2.fillRect(xOrg+i*cell+cell/3, yOrg+j*cell, xs, cell);
								break;
							case 8:
								g2.fillRect(xOrg+i*cell, yOrg+j*cell+cell/3,
									2*cell/3, ys);
								g2.fillRect(xOrg+i*cell+cell/3, yOrg+j*cell+cell/3,
									xs, 2*cell/3);
								break;
							case 9:
								g2.fillRect(xOrg+i*cell, yOrg+j*cell+cell/3,
									2*cell/3, ys);
								g2.fillRect(xOrg+i*cell+cell/3, yOrg+j*cell,
									xs, 2*cell/3);
								break;
							case 10:
								g2.fillRect(xOrg+i*cell+cell/3, yOrg+j*cell+cell/3,
									2*cell/3, ys);
								g2.fillRect(xOrg+i*cell+cell/3, yOrg+j*cell+cell/3,
									xs, 2*cell/3);
								break;
							case 11:
								g2.fillRect(xOrg+i*cell+cell/3, yOrg+j*cell+cell/3,
									2*cell/3, ys);
								g2.fillRect(xOrg+i*cell+cell/3, yOrg+j*cell,
									xs, 2*cell/3);
								break;
							// Mode 14 draws the left triangle, then falls through to mode 13's top
							// triangle. Mode 12 stops after the left one.
							case 12:		case 14:
								int [] xCoords = { xOrg+i*cell+1, xOrg+i*cell+cell/3,
									xOrg+i*cell+cell/3};
								int [] yCoords = { yOrg+j*cell+cell/2,
									yOrg+j*cell+cell/3, yOrg+j*cell+2*cell/3};
								g2.fillPolygon(xCoords, yCoords, 3);
								if(mode[i][j] == 12)
									break;
							case 13:
								xCoords = new int []
									{ xOrg+i*cell+cell/2, xOrg+i*cell+cell/3,
									xOrg+i*cell+2*cell/3};
								yCoords = new int []
									{ yOrg+j*cell+1, yOrg+j*cell+cell/3,
									yOrg+j*cell+cell/3};
								g2.fillPolygon(xCoords, yCoords, 3);
								break;
							}
						}
					}

		g2.setColor(theColor[grid]);
		for(int j=0; j<ySz; j++)
			for(int i=0; i<xSz; i++)
				if(mode[i][j] != 2 && !(mode[i][j] == 1 && shadowBox))
					g2.drawRect(xOrg+i*cell, yOrg+j*cell, cell, cell);

		g2.setColor(theColor[letters]);
		g2.setFont(new Font("SansSerif", Font.PLAIN, 7*cell/10));
	
		FontMetrics fm = g2.getFontMetrics();
		char ch;
		for(int j=0; j<ySz; j++)
			for(int i=0; i<xSz; i++) {
				// sol holds a char code. The letter is centred horizontally with its baseline at
				// 9/10 of the cell height.
				if((ch = (char)sol[i][j]) != 0) {
					int w = fm.stringWidth(""+ch);
					g2.drawString(""+ch, xOrg+i*cell+(cell-w)/2,
						yOrg+j*cell+9*cell/10);
				}
			}
		g2.setColor(theColor[cursor]);
		g2.setStroke(wideStroke);
		g2.drawRect(xOrg+xCur*cell, yOrg+yCur*cell, cell, cell);
	
		g2.setColor(theColor[pattern]);
		g2.setStroke(wideStroke);
		for(int j=0; j<ySz; j++)
			for(int i=0; i<xSz; i++) {
				xs = xOrg + (i+1) * cell;
				ys = yOrg + (j+1) * cell;
				// Mode 3 draws a bar on the right edge and mode 4 on the bottom edge. Mode 5 falls
				// through and draws both.
				switch(mode[i][j]) {
				case 3:	case 5:
					g2.drawLine(xs, ys-cell, xs, ys);
					if(mode[i][j] == 3) break;
				case 4:
					g2.drawLine(xs-cell, ys, xs, ys);
					break;
				}
		}
	
		g2.setFont(new Font("SansSerif", Font.PLAIN, cell/3));
		g2.setColor(theColor[id]);
		fm = g2.getFontMetrics();
		// Numbers run until the first null nodeList entry, drawn near each word's start cell, at
		// least 3 pixels from its left edge.
		for(int i=0; NodeList.nodeList[i] != null; i++)
			g2.drawString(""+NodeList.nodeList[i].id,
				xOrg+NodeList.nodeList[i].x*cell+(cell/20 > 3 ? cell/20 : 3),
				yOrg+NodeList.nodeList[i].y*cell+fm.getAscent());
		g2.setStroke(new BasicStroke(1));
		showErrors = false;
	}

	/**
	 * The cell size is the smaller of the two fits, leaving a 5-pixel margin, and the grid is
	 * centred. For example, a 400x300 area with a 15x15 grid gives min(26, 19) = 19, xOrg 57 and
	 * yOrg 7. Nothing changes when no grid is loaded.
	 */
	void appletDimensions() {
		int v;
	
		if(xSz == 0) return;
		v = (itemLoc[puzzleArea][3] - 5) / ySz;
		cell = (itemLoc[puzzleArea][2]- 5) / xSz;
		if (v < cell)
			cell = v;
	
		xOrg = (itemLoc[puzzleArea][2] - xSz * cell) / 2;
		yOrg = (itemLoc[puzzleArea][3] - ySz * cell) / 2;
	}

	void loadPuzzle() {
		DataInputStream dataIn;
		String fileName;
		int fileNum = 0, i, j, k, period, today;
		int [] d = new int [3];
		Calendar calendarStart = Calendar.getInstance();
		Calendar calendarToday = Calendar.getInstance();

		// Resets every highlight to the sentinel that means "use color".
		for(i=0; i<50; i++)
			for(j=0; j<50; j++)
				curColor[i][j] = 0xffffff;

		// With a chooser, uses puzzleN for the selected position. Failing that, it uses the last
		// word of the entry plus ".crossword", so "    Puzzle 15" loads 15.crossword.
		if(itemLoc[choiceArea][2] > 0) {
			fileName = myGetParameter("puzzle" + (jcbbChoice.getSelectedIndex() + 1));
			if (fileName == null) {
				String str = jcbbChoice.getSelectedItem().toString();
				fileName = str.substring(str.lastIndexOf(' ') + 1) + ".crossword";
			}
		}
		else if((fileName = myGetParameter("puzzle1")) == null) {
			String str = myGetParameter("startdate");
			if((period = getIntParam("period", 10, 1)) == -1) period = 1;
			try {
				j = 0;
				for(k=0; k<3; k++) {
					while(str.charAt(j) == ' ') j++;
					d[k] = Integer.parseInt(str.substring(j, j=j+2));
				}
				calendarStart.set(2000 + d[0], d[1] - 1, d[2], 0, 0, 0);
			} catch (NumberFormatException nfe) {}
			today = (int)((calendarToday.getTimeInMillis()
				- calendarStart.getTimeInMillis()) / 86400000);
			fileNum = today / period + 1;
			fileName = "" + fileNum + ".crossword";
		}
		
		try {
			URL cweUrl = new URL(getCodeBase(), fileName);
			dataIn = new DataInputStream(cweUrl.openStream());
			
			// Binary layout: width and height as ints, the two reveal flags as bytes, 54 bytes
			// skipped, then four ints per cell with rows outermost, five UTF strings of which the
			// first is the title, and a word and clue per node.
			xSz = dataIn.readInt();
			ySz = dataIn.readInt();
			noReveal = dataIn.readByte();
			noErrors = dataIn.readByte();

			for(i=0; i < 54; i++) dataIn.readByte();
			
			for(j=0; j<ySz; j++) {
				for(i=0; i<xSz; i++) {
					mode[i][j] = dataIn.readInt();
					letter[i][j] = dataIn.readInt();
					sol[i][j] = dataIn.readInt();
					color[i][j] = dataIn.readInt();
				}
			}
		
			puzzleTitle = dataIn.readUTF();
			dataIn.readUTF();
			dataIn.readUTF();
			dataIn.readUTF();
			dataIn.readUTF();

			// The node list is built after the grid and before the word and clue strings, whose
			// count is nodeListLength. The cursor then starts on the first node's start cell.
			NodeList.buildNodeList();
			nodeCur = 0;
			xNew = xCur = NodeList.nodeList[0].x;
			yNew = yCur = NodeList.nodeList[0].y;
	
			for(i=0; i<NodeList.nodeListLength; i++) {
				NodeList.nodeList[i].word = dataIn.readUTF();
				NodeList.nodeList[i].clue = dataIn.readUTF();
			}
			dataIn.close();
		} catch (IOException io) {
			showStatus(fileName + ": " + io);
			xSz = ySz = 0;
			NodeList.buildNodeList();
			puzzleTitle = "";
		}
		pp.setVisible(xSz > 0);
		if(itemLoc[titleArea][2] > 0)
			jlTitle.setText(puzzleTitle.length() > 0 ?
				puzzleTitle : "CROSSWORD Puzzle");
		pp.requestFocusInWindow();
	}

	/**
	 * In panel mode this only repaints. In list mode the list row is the number of across nodes
	 * before the cell's across node. For example, with horz = 5 and three across nodes among
	 * indices 0..4, row 3 is selected. barListUpdate brackets the change so the listener ignores
	 * it.
	 */
	static void updateAcrossClue() {
		int i, j, count;
		
		barListUpdate = true;
		
		if(!clueMode)
			jpAcrossClue.repaint();
		else {
			if((i = horz[xCur][yCur]) != -1) {
				for(j=0, count=0; j<i; j++)
					if(NodeList.nodeList[j].direction == 0)
						count++;
				jlstAcross.setSelectedIndex(count);
				jlstAcross.ensureIndexIsVisible(count);
			}
			else
				jlstAcross.clearSelection();
		}
		
		barListUpdate = false;
	}
	
	static void updateDownClue() {
		int i, j, count;
		
		barListUpdate = true;
		
		if(!clueMode)
			jpDownClue.repaint();
		else {
			if((i = vert[xCur][yCur]) != -1) {
				for(j=0, count=0; j<i; j++)
					if(NodeList.nodeList[j].direction == 1)
						count++;
				jlstDown.setSelectedIndex(count);
				jlstDown.ensureIndexIsVisible(count);
			}
			else
				jlstDown.clearSelection();
		}
		
		barListUpdate = false;
	}

	/**
	 * Resets every cell's base colour, then paints the active word's cells in curColor with either
	 * the focus or the plain cell colour.
	 */
	static void focusColor(boolean set) {
		for(int j=0; j<ySz; j++)
			for(int i=0; i<xSz; i++)
				color[i][j] = theColor[cells].getRGB();
		for(int i=0; i<NodeList.nodeList[nodeCur].length; i++)
			curColor[NodeList.nodeList[nodeCur].cellLoc[i].x][
				NodeList.nodeList[nodeCur].cellLoc[i].y] =
				set ? theColor[focus].getRGB() : theColor[cells].getRGB();
	}

	/**
	 * Clicking the same cell toggles between its across and down words when it has both. A move to
	 * a cell outside the current word picks a new word: a move within the same column prefers the
	 * down word, any other move the across word.
	 */
	static void changeCursor() {
		int targetNodeA, targetNodeD;

		if(nodeCur != -1) focusColor(false);
		
		targetNodeA = horz [xNew] [yNew];
		targetNodeD = vert [xNew] [yNew];
		
		if(xCur == xNew && yCur == yNew) {
			// Same cell
			if(targetNodeA != -1 && targetNodeD != -1)
				nodeCur = (nodeCur == targetNodeA ? targetNodeD : targetNodeA);
		}
		else {
			if((nodeCur != targetNodeA && nodeCur != targetNodeD) || nodeCur == -1) {
				if(xCur == xNew)
					nodeCur = (targetNodeD != -1 ? targetNodeD : targetNodeA);
				else
					nodeCur = (targetNodeA != -1 ? targetNodeA : targetNodeD);
			}
			xCur = xNew;
			yCur = yNew;
		}
		if(nodeCur != -1) focusColor(true);
	}

	/**
	 * Turns a pixel position into a cell. Positions outside the grid, mode 1 or 2 cells and modes
	 * above 5 are rejected without moving.
	 */
	static void updateGrid(int x, int y) {
		int i, j;
	
		if(x < xOrg || y < yOrg) return;
	
		i = (x - xOrg) / cell;
		j = (y - yOrg) / cell;
		if(i >= xSz || j >= ySz) return;
		if(mode[i][j] == 1 || mode[i][j] == 2 || mode[i][j] > 5) return;
	
		xNew = i;
		yNew = j;
		changeCursor();
		updateAcrossClue();
		updateDownClue();
	}

	static void handleKeyPressed(KeyEvent e) {
		char ch;
		int i;
		Point [] cellLoc;

		if(e.isAltDown()) return;

		// The key code is cast to char; the letter itself is read later from getKeyChar.
		switch (ch = (char)e.getKeyCode()) {
		// Delete clears the cursor cell without moving.
		case KeyEvent.VK_DELETE:
			sol[xCur][yCur] = 0;
			return;
		// Backspace does nothing at the word's first cell. In the last cell, a filled cell is
		// cleared in place, because xNew/yNew still equal the cursor. Otherwise it steps back one
		// cell and clears that one.
		case KeyEvent.VK_BACK_SPACE:
			cellLoc = NodeList.nodeList[nodeCur].cellLoc;
			for(i=0; i<NodeList.nodeList[nodeCur].length; i++)
				if(cellLoc[i].x == xCur && cellLoc[i].y == yCur) {
					if(i > 0) {
						if(i != NodeList.nodeList[nodeCur].length - 1
							|| sol[xCur][yCur] == 0) {
							xNew = cellLoc[i-1].x;
							yNew = cellLoc[i-1].y;
						}
						sol[xNew][yNew] = 0;
					    changeCursor();
					    updateAcrossClue();
					    updateDownClue();
					}
					return;
				}
			break;
		case KeyEvent.VK_ENTER:
			break;
		// Arrow keys jump to the nearest cell in that direction whose cellSignature has bit 0x10.
		// With none, the key is ignored.
		case KeyEvent.VK_LEFT:
			for(i=xCur-1; i>=0; i--)
				if((NodeList.cellSignature(i, yCur) & 0x10) != 0)
					break;
			if(i >= 0) xNew = i; else return;
			break;
		case KeyEvent.VK_UP:
			for(i=yCur-1; i>=0; i--)
				if((NodeList.cellSignature(xCur, i) & 0x10) != 0)
					break;
			if(i >= 0) yNew = i; else return;
			break;
		case KeyEvent.VK_RIGHT:
			for(i=xCur+1; i<xSz; i++)
				if((NodeList.cellSignature(i, yCur) & 0x10) != 0)
					break;
			if(i < xSz) xNew = i; else return;
			break;
		case KeyEvent.VK_DOWN:
			for(i=yCur+1; i<ySz; i++)
				if((NodeList.cellSignature(xCur, i) & 0x10) != 0)
					break;
			if(i < ySz) yNew = i; else return;
			break;
		// Page Up/Down and Home/End go to the first or last such cell in the cursor's column or
		// row.
		case KeyEvent.VK_PAGE_UP:
			for(i=0; (NodeList.cellSignature(xCur, i) & 0x10) == 0; i++);
			yNew = i;
			break;
		case KeyEvent.VK_PAGE_DOWN:
			for(i=ySz-1; (NodeList.cellSignature(xCur, i) & 0x10) == 0; i--);
			yNew = i;
			break;
		case KeyEvent.VK_HOME:
			for(i=0; (NodeList.cellSignature(i, yCur) & 0x10) == 0; i++);
			xNew = i;
			break;
		case KeyEvent.VK_END:
			for(i=xSz-1; (NodeList.cellSignature(i, yCur) & 0x10) == 0; i--);
			xNew = i;
			break;
		default:
			// Space clears the cell; letters are stored in upper case; every other key is ignored.
			// The completion check runs only when the stored value actually changes.
			if(ch == ' ')
				sol[xCur][yCur] = 0;
			else if(Character.isLetter(ch = e.getKeyChar())) {
				if(sol[xCur][yCur] != Character.toUpperCase(ch)) {
					sol [xCur] [yCur] = Character.toUpperCase(ch);
					checkForCompletion();
				}
			}
			else
				return;
			
			// After an entry the cursor advances to the next cell of the current word, staying put
			// at its last cell.
			cellLoc = NodeList.nodeList[nodeCur].cellLoc;
			for(i=0; i<NodeList.nodeList[nodeCur].length; i++)
				if(cellLoc[i].x == xCur && cellLoc[i].y == yCur) {
					if(i < NodeList.nodeList[nodeCur].length - 1) {
						xNew = cellLoc[i+1].x;
						yNew = cellLoc[i+1].y;
					    changeCursor();
					    updateAcrossClue();
					    updateDownClue();
					}
					return;
				}
			break;
		}
		// Shared ending for the navigation keys, which have only set xNew/yNew.
		changeCursor();
		updateAcrossClue();
		updateDownClue();
	}

	/**
	 * Starts at fontSz, or at 2*sqrt(area/length); for example, 200x100 with 50 characters gives
	 * 40. It measures without drawing and shrinks by 0.1 until the text fits, then repeats the
	 * final size with draw on.
	 */
	static void renderText(Graphics2D g2, int left, int top, int width, int height,
			String face, int style, String text, int align, int fontSz) {
		float fontSize;
		boolean draw = false;
		
		if(text.length() == 0) return;
		
		RenderingHints rh = g2.getRenderingHints();
		rh.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHints(rh);
		
		fontSize = fontSz > 0 ? fontSz :
			2 * (int)Math.sqrt(width * height / text.length());
		
		g2.setColor(theColor[clue]);
		
		while(true) {
			g2.setFont(new Font(face, style, (int)fontSize));
			FontMetrics fm = g2.getFontMetrics();
			int h = fm.getAscent();
			// The first baseline sits one ascent below top.
			float res = renderOneString(g2, left, top + h, width, (top + height),
				fontSize, fm, text, 0, align, draw);
			if(draw) break;
			if(res < 0) fontSize -= 0.1; else draw = true;
		}
	}
	
	/**
	 * Word-wraps text from token numTokens onward. It returns a negative token count when a
	 * wrapped line would pass bottom. It returns 0 or the next baseline when the text fits, and
	 * renderText treats any non-negative result as a fit.
	 */
	static float renderOneString(Graphics2D g2, int left, float top, int width,
			int bottom, float fontSize, FontMetrics fm, String text, int numTokens,
			int align, boolean draw) {
		int wordWidth = 0, space, lineWidth, count;
		float y = top;
		String line;
		StringTokenizer st;
		String word;
		Font theFont;
		
		// Tags become separate tokens, so they switch fonts without being measured as words.
		text = tokenizeHTML(text);

		line = "";
		space = fm.stringWidth(" ");
		lineWidth = 0;
		count = -1;
		st = new StringTokenizer(text);
		for(int i=0; i<numTokens; i++)
			st.nextToken();
		
		// theFont is the font at the start of the current line. Measuring applies the line's tags
		// to g2, so the font is restored before drawing and renderOneLine replays those tags.
		theFont = g2.getFont();
	
		while(st.hasMoreTokens()) {
			word = st.nextToken();
			numTokens++;
			if(word.startsWith("<"))
				g2 = adjustGraphicsContext(g2, word);
			else {
				fm = g2.getFontMetrics();
				wordWidth = fm.stringWidth(word);
				// The test includes a space even for a line's first word, so each line keeps one
				// space width spare.
				if(lineWidth + space + wordWidth > width) {
					if(draw) {
						g2.setFont(theFont);
						renderOneLine(g2, line, lineWidth, width, left, y,
							align, count);
						theFont = g2.getFont();
					}
					line = "";
					lineWidth = 0;
					count = -1;
					if((y += fontSize) >= bottom)
						return -numTokens;
				}
				count++;
				lineWidth += (lineWidth > 0 ? space : 0) + wordWidth;
			}
			// Tags are copied into the line too, so renderOneLine sees them again.
			line = line + (lineWidth > 0 ? " " : "") + word;
		}
		if(lineWidth > 0) {
			if(draw) {
				// The last line of a justified block is left-aligned.
				if(align == ALIGN_JUSTIFY) align = ALIGN_LEFT;
				g2.setFont(theFont);
				renderOneLine(g2, line, lineWidth, width, left, y, align, count);
				theFont = g2.getFont();
			}
			if((y += fontSize) >= bottom)
				return 0;
		}
		return y;
	}

	/**
	 * count is the number of gaps between words on the line. Justify hands out excess one gap at a
	 * time: with 10 spare pixels and 3 gaps, the extras are 3, 3 and 4.
	 */
	static void renderOneLine(Graphics2D g2, String line, int lineWidth,
			int w, int x, float y, int align, int count) {
		int wordWidth, space, extra;
		int excess = w - lineWidth;
		StringTokenizer st;
		String word;
		
		line = tokenizeHTML(line);
		FontMetrics fm = g2.getFontMetrics();
		space = fm.stringWidth(" ");
		
		// Justified lines spread the excess width over the gaps below
		switch(align) {
		case ALIGN_LEFT:
			break;
		case ALIGN_RIGHT:
			x += w - lineWidth;
			break;
		case ALIGN_CENTER:
			x += (w - lineWidth) / 2;
			break;
		}

		st = new StringTokenizer(line);
		while(st.hasMoreTokens()) {
			word = st.nextToken();
			if(word.startsWith("<"))
				g2 = adjustGraphicsContext(g2, word);
			else {
				fm = g2.getFontMetrics();
				wordWidth = fm.stringWidth(word);
				g2.drawString(word, x, y);
				if(align == ALIGN_JUSTIFY && count > 0) {
					extra = excess / count;
					excess -= extra;
					count--;
				}
				else
					extra = 0;
				x += wordWidth + space + extra;
			}
		}
	}
	
	/**
	 * A second character of b or i turns that style on, as in "<b>". Otherwise the third character
	 * turns it off, as in "</i>". Any other tag reapplies the current style unchanged.
	 */
	static Graphics2D adjustGraphicsContext(Graphics2D g2, String word) {
		Font theFont = g2.getFont();
		int theStyle = theFont.getStyle();

		if(word.charAt(1) == 'b' || word.charAt(1) == 'B')
			theStyle |= Font.BOLD;
		else if(word.charAt(1) == 'i' || word.charAt(1) == 'I')
			theStyle |= Font.ITALIC;
		else if(word.charAt(2) == 'b' || word.charAt(2) == 'B')
			theStyle &= ~Font.BOLD;
		else if(word.charAt(2) == 'i' || word.charAt(2) == 'I')
			theStyle &= ~Font.ITALIC;

		g2.setFont(theFont.deriveFont(theStyle));
		return g2;
	}
	
	/**
	 * Inserts a space before each '<' and after each '>'. For example, "a<b>c" becomes "a <b> c".
	 * The first and last characters are never checked, since a tag there needs no separator.
	 */
	static String tokenizeHTML(String text) {
		StringBuffer buf = new StringBuffer(text);
		int len = buf.length();

		for(int i=1; i<len-1; i++)
			if(buf.charAt(i) == '<') {
				buf.insert(i, ' ');
				len++;
				i++;
			}
			else if(buf.charAt(i) == '>') {
				buf.insert(i+1, ' ');
				len++;
			}
		return new String(buf);
	}
}
