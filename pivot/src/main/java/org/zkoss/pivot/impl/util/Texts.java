package org.zkoss.pivot.impl.util;

/**
 * Text helpers for the pivot table: the rank keys that address header nodes and calculators,
 * and label formatting.
 * <p>A rank key is the base-36 rank followed by {@link #RANK_END}. A node key joins one rank key
 * per tree level, each led by its depth and {@link #DEPTH_END}, so that
 * {@link #getRankIndices(String)} can place every rank at its depth. Keys travel to the browser
 * and back, and never hold the {@code %} that parts a node key from a calculator key.
 */
public class Texts {
	private static final char RANK_END = '.';
	private static final char DEPTH_END = ':';

	/**
	 * Returns the rank key of the given index, such as a calculator index.
	 */
	public static String getRankKey(int index) {
		return Integer.toString(index, Character.MAX_RADIX) + RANK_END;
	}

	/**
	 * Returns the rank key of a child at the given index under a node of the given depth.
	 */
	public static String getRankKey(int index, int depth) {
		return Integer.toString(depth, Character.MAX_RADIX) + DEPTH_END + getRankKey(index);
	}

	/**
	 * Returns the rank indices of a node key, one per depth; a depth the key does not name gets
	 * -1. The root's empty key gives an empty array.
	 */
	public static int[] getRankIndices(String key) {
		String[] parts = key.isEmpty() ? new String[0] : key.split("\\" + RANK_END);
		int[] depths = new int[parts.length];
		int[] ranks = new int[parts.length];
		int len = 0;
		for (int i = 0; i < parts.length; i++) {
			int j = parts[i].indexOf(DEPTH_END);
			depths[i] = Integer.parseInt(parts[i].substring(0, j), Character.MAX_RADIX);
			ranks[i] = Integer.parseInt(parts[i].substring(j + 1), Character.MAX_RADIX);
			len = Math.max(len, depths[i] + 1);
		}
		int[] indices = new int[len];
		java.util.Arrays.fill(indices, -1);
		for (int i = 0; i < parts.length; i++)
			indices[depths[i]] = ranks[i];
		return indices;
	}

	/**
	 * Returns the index that {@link #getRankKey(int)} turned into the given key.
	 */
	public static int getRankIndex(String key) {
		int end = key.indexOf(RANK_END);
		return Integer.parseInt(end < 0 ? key : key.substring(0, end), Character.MAX_RADIX);
	}

	/**
	 * Returns the text with its first letter in upper case, or the text itself if null or empty.
	 */
	public static String capitalize(String text) {
		return text == null || text.isEmpty() ? text
				: Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
