/* Stand-in (stubs/): makes books of the spreadsheet model; see the README. */
package io.obrifen.model;

/**
 * Makes books.
 */
public class SBooks {
	/** Creates an empty book of the given name. */
	public static SBook createBook(String name) {
		return new SBook(name);
	}
}
