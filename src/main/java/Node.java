/*
 * One grid word: number, start cell, direction (0 across, 1 down), length, cells and clue.
 */
import java.awt.Point;

public class Node {
	int id, x, y, direction, length;
	Point [] cellLoc;
	String word, clue;
}
