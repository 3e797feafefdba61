package org.zkoss.pivot.util.poi;

import io.obrifen.model.SBook;
import io.obrifen.model.SCellStyle;
import io.obrifen.model.SFont;

/**
 * Creates the cell styles and fonts of an exported book, for a {@link CellStyleConfigurator}.
 */
public class StyleFactory {
	private final SBook _book;

	public StyleFactory(SBook book) {
		_book = book;
	}

	/**
	 * Creates a cell style like the book's default one.
	 */
	public SCellStyle createCellStyle() {
		return _book.createCellStyle();
	}

	/**
	 * Creates a cell style with the given data format, such as "#,##0.00".
	 */
	public SCellStyle createCellStyle(String dataFormat) {
		SCellStyle style = createCellStyle();
		style.setDataFormat(dataFormat);
		return style;
	}

	/**
	 * Returns a builder of a new style that starts as a copy of the given one.
	 */
	public StyleBuilder styleBuilder(SCellStyle style) {
		return new StyleBuilder(style);
	}

	/**
	 * Returns a font of the book with the given weight (700 or more is bold), made if none.
	 */
	public SFont getOrCreateFontWithBoldWeight(short weight) {
		SFont.Boldweight bw = weight >= 700 ? SFont.Boldweight.BOLD : SFont.Boldweight.NORMAL;
		for (SFont font : _book.getFonts())
			if (font.getBoldweight() == bw && !font.isItalic())
				return font;
		SFont font = _book.createFont();
		font.setBoldweight(bw);
		return font;
	}

	/**
	 * Returns a font of the book that is italic or not, made if none.
	 */
	public SFont getOrCreateFontWithItalic(boolean italic) {
		for (SFont font : _book.getFonts())
			if (font.isItalic() == italic && font.getBoldweight() == SFont.Boldweight.NORMAL)
				return font;
		SFont font = _book.createFont();
		font.setItalic(italic);
		return font;
	}

	/**
	 * Builds a cell style from a copy of another one.
	 */
	public static class StyleBuilder {
		private final SCellStyle _style;

		private StyleBuilder(SCellStyle src) {
			_style = new SCellStyle(src);
		}

		/**
		 * Sets whether the text wraps.
		 */
		public StyleBuilder wrapText(boolean wrap) {
			_style.setWrapText(wrap);
			return this;
		}

		/**
		 * Returns the built style.
		 */
		public SCellStyle build() {
			return _style;
		}
	}
}
