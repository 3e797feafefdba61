/* Stand-in (stubs/): a formatted cell's text; see the README. */
package io.obrifen.model.sys.format;

/**
 * The text a cell shows in its format.
 */
public class FormatResult {
	private final String _text;

	public FormatResult(String text) {
		_text = text;
	}

	public String getText() {
		return _text;
	}
}
