/*
 * Entry point that builds the game controller, passes the start call to it, and holds shared
 * static state: settings bytes, a packed three-entry high-score table and a cosine lookup table.
 * High scores are accessed through readValue, readLabel and writeRecord. rankOf picks a slot and
 * insertHighScore shifts lower entries down before writing. cosOf and sineOf need cosineTable
 * filled before their first call.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	static long seed = 21455889L;
	static Random random = new Random();
	static GameController controller;
	static GameMidlet instance;
	
	static final int settingsSize = 3;
	static final int placeFirst = 0;
	static final int placeSecond = 1;
	static final int placeThird = 2;
	static byte[] settings = new byte[settingsSize];
	
	// Three 7-byte records: a 4-byte big-endian score followed by a 3-character label
	static final int highScoresSize = 21;
	static final int rankFirst = 0;
	static final int rankSecond = 1;
	static final int rankThird = 2;
	static byte[] highScores = new byte[highScoresSize];
	
	// Cosine values for 0..180 degrees
	static short[] cosineTable;
	
	/**
	 * Sets instance and GameController.midlet so static code can reach this MIDlet.
	 */
	public GameMidlet() {
		System.gc();
		instance = this;
		controller = new GameController();
		GameController.midlet = this;
	}

	public void startApp() {
		controller.resume();
	}
	
	public void pauseApp() {
		notifyPaused();
	}
	
	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
	
	static String readLabel(int rank) {
		// Label bytes start at rank * 7 + 4, so rank 2 reads bytes 18 to 20 in the platform
		// default encoding.
		return new String(highScores, rank * 7 + 4, 3);
	}
	
	static int readValue(int rank) {
		// Masking with 0xff stops sign extension, so bytes 0, 0, 1, 44 give 300.
		return (highScores[rank * 7] & 0xff) << 24 | (highScores[rank * 7 + 1] & 0xff) << 16 | (highScores[rank * 7 + 2] & 0xff) << 8 | highScores[rank * 7 + 3] & 0xff;
	}
	
	static void writeRecord(int rank, int value, String label) {
		highScores[rank * 7] = (byte) (value >> 24 & 0xff);
		highScores[rank * 7 + 1] = (byte) (value >> 16 & 0xff);
		highScores[rank * 7 + 2] = (byte) (value >> 8 & 0xff);
		highScores[rank * 7 + 3] = (byte) (value & 0xff);
		// Labels shorter than three characters are padded with spaces, extra characters are
		// dropped, and each char keeps only its low 8 bits.
		highScores[rank * 7 + 4] = (byte) (label.length() < 1 ? ' ' : label.charAt(0));
		highScores[rank * 7 + 5] = (byte) (label.length() < 2 ? ' ' : label.charAt(1));
		highScores[rank * 7 + 6] = (byte) (label.length() < 3 ? ' ' : label.charAt(2));
	}
	
	// Returns the record slot a score would take, or -1 if it ranks below all of them
	static int rankOf(int score) {
		// Assumes the records are sorted highest first. A score equal to a stored one takes that
		// slot and pushes the stored one down.
		if (score >= readValue(rankThird) && score < readValue(rankSecond)) {
			return placeThird;
		}
		if (score >= readValue(rankSecond) && score < readValue(rankFirst)) {
			return placeSecond;
		}
		if (score >= readValue(rankFirst)) {
			return placeFirst;
		}
		return -1;
	}
	
	// Inserts the score at the given slot, shifting lower records down
	static void insertHighScore(int place, int score, String label) {
		if (place == -1) return;
		if (place == placeFirst) {
			// Second must move to third before second is overwritten, or it would be lost. The old
			// third is discarded.
			writeRecord(rankThird, readValue(rankSecond), readLabel(rankSecond));
			writeRecord(rankSecond, readValue(rankFirst), readLabel(rankFirst));
			writeRecord(rankFirst, score, label);
		} else if (place == placeSecond) {
			writeRecord(rankThird, readValue(rankSecond), readLabel(rankSecond));
			writeRecord(rankSecond, score, label);
		} else if (place == placeThird) {
			writeRecord(rankThird, score, label);
		}
	}
	
	public static int cosOf(int degree) {
		// Java's % keeps the sign, so -90 stays -90 here and becomes 270 below.
		degree %= 360;
		if (degree < 0) {
			degree = 360 + degree;
		}
		if (degree >= 0 && degree <= 180)
			return cosineTable[degree];
		// Uses cos(d) = cos(360 - d), so 270 reads index 90.
		return cosineTable[180 - (degree - 180)];
	}
	
	public static int sineOf(int degree) {
		// cos(90 - d) equals sin d, so sineOf(30) returns cosOf(60).
		return cosOf(90 - degree);
	}
}
