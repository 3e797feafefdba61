/* Stand-in (stubs/): the importers' shared key; see the README. */
package io.obrifen.range.impl.imexp;

/**
 * What importers share: the book attribute that names the type ("xls" or "xlsx") of the file a
 * book was read from.
 */
public abstract class AbstractImporter {
	public static final String BOOK_TYPE_KEY = "bookType";
}
