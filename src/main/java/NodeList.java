/*
 * Scans the grid for across and down words, numbering their start cells in row-by-row order and
 * recording in crossword.horz and crossword.vert which word covers each cell.
 */
import java.awt.Point;

public class NodeList {
	static Node [] nodeList = new Node [2501];
	static int nodeListLength;

	static int cellSignature(int x, int y) {
		int m = crossword.mode[x][y];
		return m == 0 || (m >= 3 && m <= 5) ? 0x10 : 0;
	}

	static boolean joins(int x, int y, int dir) {
		int m = crossword.mode[x][y];
		// A dir of 0 looks right and 1 looks down; modes 5 and 3+dir end a word at this cell.
		return (cellSignature(x, y) & 0x10) != 0 && m != 5 && m != 3 + dir
			&& x + 1 - dir < crossword.xSz && y + dir < crossword.ySz
			&& (cellSignature(x + 1 - dir, y + dir) & 0x10) != 0;
	}

	static void buildNodeList() {
		int n = 0, id = 0;

		for(int j=0; j<50; j++)
			for(int i=0; i<50; i++)
				crossword.horz[i][j] = crossword.vert[i][j] = -1;
		for(int j=0; j<crossword.ySz; j++)
			for(int i=0; i<crossword.xSz; i++) {
				int k = n;
				for(int dir=0; dir<2; dir++) {
					// Skip unless a word starts here: this cell joins forward but its predecessor
					// does not join into it.
					if(!joins(i, j, dir) || (i >= 1 - dir && j >= dir
						&& joins(i - 1 + dir, j - dir, dir)))
						continue;
					Node node = nodeList[n] = new Node();
					// Across and down words starting in one cell share a number.
					node.id = n == k ? ++id : id;
					node.x = i;
					node.y = j;
					node.direction = dir;
					for(node.length = 1; joins(i + (node.length-1) * (1-dir),
						j + (node.length-1) * dir, dir); node.length++);
					node.cellLoc = new Point [node.length];
					for(int c=0; c<node.length; c++) {
						Point p = node.cellLoc[c] = new Point(i + c * (1-dir), j + c * dir);
						(dir == 0 ? crossword.horz : crossword.vert) [p.x] [p.y] = n;
					}
					n++;
				}
			}
		nodeList[n] = null;
		nodeListLength = n;
	}
}
