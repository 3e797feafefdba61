package org.zkoss.pivot.util;

import io.obrifen.model.CellRegion;
import io.obrifen.model.SBook;
import io.obrifen.model.SBooks;
import io.obrifen.model.SCell;
import io.obrifen.model.SCell.CellType;
import io.obrifen.model.SCellStyle;
import io.obrifen.model.SColumn;
import io.obrifen.model.SFont;
import io.obrifen.model.SSheet;
import io.obrifen.model.sys.EngineFactory;
import io.obrifen.model.sys.format.FormatContext;
import io.obrifen.model.sys.format.FormatEngine;
import io.obrifen.model.sys.format.FormatResult;
import io.obrifen.range.SExporters;
import io.obrifen.range.impl.imexp.AbstractImporter;

import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zkoss.lang.Library;
import org.zkoss.lang.Strings;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.PivotModel;
import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.impl.SimplePivotRenderer;
import org.zkoss.pivot.impl.TabularPivotModel;
import org.zkoss.pivot.impl.util.DataCellTraverser;
import org.zkoss.pivot.impl.util.ExportDataCellFiller;
import org.zkoss.pivot.impl.util.ExportHeaderCellFiller;
import org.zkoss.pivot.impl.util.HeaderSizeInfo;
import org.zkoss.pivot.impl.util.HeaderTraverser;
import org.zkoss.pivot.impl.util.HeaderTraverser.Filler;
import org.zkoss.pivot.impl.util.PagingInfo;
import org.zkoss.pivot.util.PivotExportCell.Type;
import org.zkoss.pivot.util.poi.CellStyleConfigurator;
import org.zkoss.pivot.util.poi.StyleFactory;

/**
 * Provides a set of export utilities.
 *
 */
public class Exports {
	/**
	 * File format of export excel format (Office format)
	 */
    public static final String XLSX = "xlsx";
	/**
	 * File format of export excel format (No Office formulas just for static
	 * value)
	 */
    public static final String XLSX_STATIC = "xlsx.static";
	/**
	 * File format of export excel format (Office format)
	 */
    public static final String XLS = "xls";
	/**
	 * the default file format for exporting excel
	 */
    public static final String DEFAULT_FORMAT = Library.getProperty("org.zkoss.pivot.export.format", XLSX);
    
	/**
	 * These are the xls sheet limits enforced by checkXlsLimits.
	 */
	private static final int XLS_MAX_COLUMNS = 256;
	private static final int XLS_MAX_ROWS = 65536;

	/**
	 * Exports the specified ExportContext into an Excel file based on the
	 * default file format.
	 *
	 * @param out
	 *            the stream target for data written to
	 * @param eCtx
	 *            the export Context
	 * @throws IOException
	 *             In a case of input/output exception
	 */
    public static void exportExcel(OutputStream out, PivotExportContext eCtx) throws IOException {
    	//use DEFAULT format
    	exportExcel(out, DEFAULT_FORMAT, eCtx);
    }
    
	/**
	 * Exports the specified ExportContext into an Excel file with the specified
	 * file format.
	 *
	 * @param out
	 *            the stream target for data written to
	 * @param fileFormat
	 *            the file format, {@link #XLS} or {@link #XLSX}.
	 * @param eCtx
	 *            the export Context
	 * @throws IOException
	 *             In a case of input/output exception
	 */
    public static void exportExcel(OutputStream out, String fileFormat, PivotExportContext eCtx) throws IOException {
    	// The default configurator wraps multi-line header labels.
    	exportExcel(out, fileFormat, eCtx, new DefaultCellStyleConfigurator());
    }

	/**
	 * Exports the specified ExportContext into an Excel file with the specified
	 * SBook.
	 * 
	 * @param out
	 *            the stream target for data written to
	 * @param book
	 *            the SBook
	 * @param eCtx
	 *            the export Context
	 * @throws IOException
	 *             In a case of input/output exception
	 */
    public static void exportExcel(OutputStream out, SBook book, PivotExportContext eCtx) throws IOException {
    	exportExcel(out, book, eCtx, new DefaultCellStyleConfigurator());
    }

	/**
	 * Exports the specified ExportContext into an Excel file with the specified
	 * file format and CellStyleConfigurator.
	 *
	 * @param out
	 *            the stream target for data written to
	 * @param fileFormat
	 *            the file format, {@link #XLS} or {@link #XLSX}.
	 * @param eCtx
	 *            the export Context
	 * @throws IOException
	 *             In a case of input/output exception
	 */
	public static void exportExcel(OutputStream out, String fileFormat, PivotExportContext eCtx,
			CellStyleConfigurator configurator) throws IOException {
		// An empty format falls back to the default, and the comparison ignores case, so "XLS" and
		// "xls" both match.
		fileFormat = Strings.isEmpty(fileFormat) ? DEFAULT_FORMAT.toLowerCase() : fileFormat.toLowerCase();
		// Limits are checked before a book is created, so an oversized table fails without
		// allocating anything.
		if (XLS.equals(fileFormat)) {
			checkXlsLimits(eCtx);
		}
		SBook book = SBooks.createBook("pivottable");
		try {
			if (XLS.equals(fileFormat)) {
				writeWorkbook(book, eCtx, configurator);
			} else if (XLSX_STATIC.equals(fileFormat)) {
				writeWorkbook(book, eCtx, configurator);
			} else if (XLSX.equals(fileFormat)) {
				new XSSFExporter(book, eCtx, configurator).export(eCtx.isOpen());
			} else {
				throw new IllegalArgumentException("Illegal file format: "+fileFormat);
			}
			write(book, XLS.equals(fileFormat), out);
		} finally {
			// The book is destroyed even when filling or writing fails.
			book.destroy();
		}
    }

	/**
	 * Exports the specified ExportContext into an Excel file with the specified
	 * SBook and CellStyleConfigurator.
	 * 
	 * @param out
	 *            the stream target for data written to
	 * @param book
	 *            the SBook
	 * @param eCtx
	 *            the export Context
	 * @param configurator
	 *            the CellStyleConfigurator
	 * @throws IOException
	 *             In a case of input/output exception
	 */
	public static void exportExcel(OutputStream out, SBook book, PivotExportContext eCtx, CellStyleConfigurator configurator) throws IOException {
		if (book == null) {
			// A null book gets a fresh book in the default format.
			exportExcel(out, DEFAULT_FORMAT, eCtx, configurator);
			return;
		}

		// A missing type attribute or any type other than "xls" takes the xlsx path. A non-String
		// attribute fails the cast.
		boolean xls = XLS.equalsIgnoreCase((String) book.getAttribute(AbstractImporter.BOOK_TYPE_KEY));
		if (xls) {
			checkXlsLimits(eCtx);
			writeWorkbook(book, eCtx, configurator);
		} else {
			new XSSFExporter(book, eCtx, configurator).export(eCtx.isOpen());
		}
		// A null stream only fills the given book, which then stays with the caller.
		if (out != null) {
			write(book, xls, out);
		}
	}

	/**
	 * The xls format allows at most 256 columns and 65536 rows; rejects larger
	 * tables with a clear message.
	 */
	private static void checkXlsLimits(PivotExportContext eCtx) {
		int columns = eCtx.getSheetWidth();
		if (columns > XLS_MAX_COLUMNS) {
			throw new IllegalArgumentException("The xls format holds at most "+XLS_MAX_COLUMNS
					+" columns, but the table has "+columns+". Export to xlsx instead.");
		}
		int rows = eCtx.getSheetHeight();
		if (rows > XLS_MAX_ROWS) {
			throw new IllegalArgumentException("The xls format holds at most "+XLS_MAX_ROWS
					+" rows, but the table has "+rows+". Export to xlsx instead.");
		}
	}

	/** Writes the prepared book in the desired (xls/xlsx) format. */
	private static void write(SBook book, boolean xls, OutputStream out) throws IOException {
		SExporters.getExporter(xls ? XLS : XLSX).export(book, out);
		// The stream is flushed but not closed, so the caller keeps ownership of it.
		out.flush();
	}
	
	private static void writeWorkbook(SBook book, PivotExportContext eCtx, CellStyleConfigurator configurator) {
		SSheet sheet = book.createSheet(eCtx.getSheetConfig().getDataSheetName());
		// The active sheet changes only when the new sheet is the book's only sheet, so an
		// existing book keeps its active sheet.
		if (book.getNumOfSheet() == 1) {
			book.setActiveSheetIndex(0);
		}
		int rbnd = eCtx.getSheetHeight();
		int cbnd = eCtx.getSheetWidth();
		StyleFactory styleFactory = configurator != null ? new StyleFactory(book) : null;
		for (int r = 0; r < rbnd; r++) {
			for (int c = 0; c < cbnd; c++) {
				PivotExportCell pec = eCtx.getCell(r, c);
				if (pec != null) {
					SCell eCell = sheet.getCell(r, c);
					Type pecType = pec.getType();
					switch (pecType) {
						case DATA:
							Number value = pec.getValue();
							// A numeric value wins over the label. A data cell with neither value
							// nor label is left empty.
							if (value != null) {
								eCell.setNumberValue(value.doubleValue());
								break;
							} else if (pec.getLabel() != null) {
								eCell.setStringValue(pec.getLabel());
								break;
							}
							break;
						default:
							String label = pec.getLabel();
							if (label != null) {
								eCell.setStringValue(label);
							}
							int rspan = pec.getRowSpan();
							int cspan = pec.getColumnSpan();
							// Only non-data cells merge. For example, spans 2 and 3 at (1, 4)
							// merge rows 1 to 2 and columns 4 to 6.
							if (rspan > 1 || cspan > 1) {
								sheet.addMergedRegion(new CellRegion(r, c, r + rspan - 1, c + cspan - 1));
							}
							break;
					}
					// The configurator sees every non-null cell, even one left without a value.
					if (configurator != null && styleFactory != null) {
						configurator.config(pecType, eCell, styleFactory);
					}
				}
			}
		}
		// Sizing runs last, because widths depend on the styles the configurator applied.
		if (eCtx.getSheetConfig().isColumnAutoSize()) {
			autoSizeColumns(sheet, cbnd);
		}
	}

	private static final int CHAR_WIDTH_PX = 7; // px per character of a column width value
	private static final int MAX_COLUMN_WIDTH_CHARS = 255; // Excel's maximum column width
	private static final char DEFAULT_CHAR = '0'; // Excel's auto width using the digit width of the default font
	private static final double FONT_HEIGHT_MULTIPLE = 2.0;

	private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, true);

	/**
	 * Best-fits the width of the first {@code columnCount} columns against the
	 * display text of every cell, measured with {@link TextLayout}.
	 */
	static void autoSizeColumns(SSheet sheet, int columnCount) {
		int lastRow = sheet.getEndRowIndex();
		int defaultCharWidth = defaultCharWidth(sheet);
		DisplayText displayText = new DisplayText(Locale.getDefault());
		for (int c = 0; c < columnCount; c++) {
			// Starting at -1 leaves columns whose cells show no text at their current width.
			double widthChars = -1;
			for (int r = 0; r <= lastRow; r++) {
				SCell cell = sheet.getCell(r, c);
				if (!cell.isNull()) {
					widthChars = Math.max(widthChars,
							columnWidth(sheet, cell, r, c, defaultCharWidth, displayText));
				}
			}
			if (widthChars > 0) {
				SColumn column = sheet.getColumn(c);
				// The width is capped at 255 characters and then given in pixels. For example,
				// 12.4 characters become round(86.8) = 87.
				column.setWidth((int)Math.round(Math.min(MAX_COLUMN_WIDTH_CHARS, widthChars) * CHAR_WIDTH_PX));
				column.setCustomWidth(true);
				column.setBestFit(true);
			}
		}
	}

	private static double columnWidth(SSheet sheet, SCell cell, int row, int column,
	                                  int defaultCharWidth, DisplayText displayText) { // in characters
		String text = displayText.of(cell); // the spreadsheet engine renders the display text (formats included)
		if (text == null || text.isEmpty()) {
			return -1;
		}

		SCellStyle style = cell.getCellStyle();
		SFont font = style == null ? null : style.getFont();

		// number of columns spanned if this cell is part of a merged region
		CellRegion merged = sheet.getMergedRegion(row, column);
		int colspan = merged == null ? 1 : (merged.getLastColumn() - merged.getColumn() + 1);
		double indention = style == null ? 0 : style.getIndention();

		double width = -1;
		// Each line is measured separately and the widest one sets the width.
		for (String line : text.split("\n")) {
			// append one additional character to the string
			String measured = line + DEFAULT_CHAR;
			AttributedString str = new AttributedString(measured);
			applyFont(font, str, measured.length());
			TextLayout layout = new TextLayout(str.getIterator(), FONT_RENDER_CONTEXT);
			double inkWidth = textBounds(layout, style).getWidth();
			// convert the pixel width measured by TextLayout object to number of characters
			width = Math.max(width, (inkWidth / colspan / defaultCharWidth) + indention);
		}
		return width;
	}

	/** The ink bounds of {@code layout}, honouring the cell rotation. */
	private static Rectangle2D textBounds(TextLayout layout, SCellStyle style) {
		int rotation = style == null ? 0 : style.getRotation();
		if (rotation == 0) {
			return layout.getBounds();
		}
		AffineTransform trans = new AffineTransform();
		// Converts the rotation in degrees to radians. The outline bounds then take the rotated
		// shape, so 90 degrees makes the width follow the text height.
		trans.concatenate(AffineTransform.getRotateInstance(rotation * 2. * Math.PI / 360));
		trans.concatenate(AffineTransform.getScaleInstance(1, 2));
		return layout.getOutline(trans).getBounds();
	}

	private static void applyFont(SFont font, AttributedString str, int length) {
		// AttributedString rejects attributes on zero-length text, and a missing font leaves the
		// default font in place.
		if (font == null || length == 0) {
			return;
		}
		// the attributes are applied for the whole text
		str.addAttribute(TextAttribute.FAMILY, font.getName(), 0, length);
		// Without a range this applies to the whole string.
		str.addAttribute(TextAttribute.SIZE, Float.valueOf(font.getHeightPoints()));

		if (font.getBoldweight() == SFont.Boldweight.BOLD) {
			str.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, length);
		}
		if (font.isItalic()) {
			str.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, 0, length);
		}
		if (font.getUnderline() == SFont.Underline.SINGLE) {
			str.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, length);
		}
	}

	private static int defaultCharWidth(SSheet sheet) {
		SCellStyle defaultStyle = sheet.getBook().getDefaultCellStyle();
		String text = String.valueOf(DEFAULT_CHAR);
		AttributedString str = new AttributedString(text);
		applyFont(defaultStyle == null ? null : defaultStyle.getFont(), str, text.length());
		TextLayout layout = new TextLayout(str.getIterator(), FONT_RENDER_CONTEXT);
		// At least 1, because columnWidth divides by this value.
		return Math.max(1, (int)layout.getAdvance());
	}

	/** True if the format of {@code style} is General (or none), that is reproduced with its own logic. */
	private static boolean isGeneral(SCellStyle style) {
		String format = style == null ? null : style.getDataFormat();
		// A missing or empty format counts as General, and the name is compared
		// case-insensitively.
		return format == null || format.isEmpty() || "General".equalsIgnoreCase(format);
	}

	/**
	 * Resolves the display text of a cell from the spreadsheet core
	 * ({@link FormatEngine}). General-formatted numbers keep their own
	 * rendering.
	 */
	private static final class DisplayText {
		private final DecimalFormat _whole;   //to format a double without its decimal
		private final DecimalFormat _decimal; //to format a double keeping its decimals
		private final FormatEngine _formatEngine = EngineFactory.getInstance().createFormatEngine();
		private final FormatContext _formatContext;

		DisplayText(Locale locale) {
			DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
			_whole = new DecimalFormat("#", symbols);
			_decimal = new DecimalFormat("#.##########", symbols); //at most 10 fraction digits
			_formatContext = new FormatContext(locale);
		}

		/** @return the display text of {@code cell}, or {@code null} if it displays as empty. */
		String of(SCell cell) {
			switch (cell.getType()) {
				case STRING:
					return cell.getStringValue();
				case BLANK:
					return null;
				case NUMBER:
					// Numbers with General format skip the format engine. Every other type and
					// format is rendered by the engine.
					if (isGeneral(cell.getCellStyle())) {
						Double value = cell.getNumberValue();
						return value == null ? null : general(value);
					}
					break;
				default:
					break;
			}
			FormatResult result = _formatEngine.format(cell, _formatContext);
			return result == null ? null : result.getText();
		}

		/** Reproduces Excel's built-in "General" rendering for a numeric {@code value}. */
		private String general(double value) {
			// Infinity is kept out of the whole branch, because floor(Infinity) equals Infinity.
			// NaN fails the comparison and uses the decimal format.
			boolean whole = !Double.isInfinite(value) && value == Math.floor(value);
			// For example, 3.0 gives "3", and 1/3 gives "0.3333333333", which is cut to 10
			// fraction digits. Separators follow the locale given to the constructor.
			return (whole ? _whole : _decimal).format(value);
		}
	}

	/**
	 * Export the specified context into a CSV file with all of the operation
	 * using the default separator.
	 *
	 * @param out
	 *            the stream target for data written to
	 * @param eCtx
	 *            the export context
	 * @throws IOException
	 *             In a case of input/output exception
	 */
	public static void exportCSV(OutputStream out, PivotExportContext eCtx)
	throws IOException {
		exportCSV(out, eCtx, ",");
	}

	/**
	 * Export the specified context into a CSV file with all of the operation.
	 *
	 * @param out
	 *            the stream target for data written to
	 * @param eCtx
	 *            the export context
	 * @param separator
	 *            the separator
	 * @throws IOException
	 *             In a case of input/output exception
	 */
	public static void exportCSV(OutputStream out, PivotExportContext eCtx, String separator)
	throws IOException {

		// No charset is given, so text is encoded with the platform default.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));

		int rbnd = eCtx.getSheetHeight();
		int cbnd = eCtx.getSheetWidth();

		// skip the first row if neither the data title nor the column title is set
		PivotExportCell dt = eCtx.getTitleCell(Type.TITLE_DATA);
		PivotExportCell ct = eCtx.getTitleCell(Type.TITLE_COLUMN);
		// The first row is dropped only when both titles are missing or blank.
		boolean skipFirstRow = ((dt == null || Strings.isBlank(dt.getLabel())) &&
				(ct == null || Strings.isBlank(ct.getLabel())));

		try {
			for (int r = (skipFirstRow) ? 1 : 0; r < rbnd; r++) {
				for (int c = 0; c < cbnd; c++) {
					PivotExportCell cell = eCtx.getCell(r, c);
					if (cell != null) {
						if (cell.getType() == Type.DATA) {
							Number n = cell.getValue();
							if (n != null) {
								// Numbers are written through Double.toString, so 3 becomes "3.0"
								// and ten million becomes "1.0E7".
								writer.append(""+n.doubleValue());
							}
						} else {
							String v = cell.getLabel();
							if (!Strings.isEmpty(v)) {
								// A label holding the separator, a quote or a line break is quoted,
								// its quotes doubled, so it stays one cell.
								if (v.contains(separator) || v.contains("\"") || v.contains("\n") || v.contains("\r"))
									v = '"' + v.replace("\"", "\"\"") + '"';
								writer.append(v);
							}
						}
					}
					// A separator follows every cell but the last, and empty cells still get one,
					// so columns stay aligned.
					if (c != cbnd - 1) {
						writer.append(separator);
					}
				}
				writer.newLine();
			}
			writer.flush();
		} catch(IOException e) {
			throw e;
		} finally {
			try {
				// Closing the writer also closes the caller's stream. An error while closing is
				// ignored.
				writer.close();
			} catch(IOException e) {}
		}
	}

	/**
	 * Gets the PivotExportContext based on the information of the given
	 * pivottable.
	 *
	 * @param table
	 *            the table
	 * @param open
	 *            the open flag
	 * @param titles
	 *            the titles
	 * @return the pivot export context
	 */
	public static PivotExportContext getExportContext(Pivottable table, boolean open, String[] titles) {
		return getExportContext(table, open, titles, false);
	}

	/**
	 * Gets the PivotExportContext based on the information of the given
	 * pivottable.
	 *
	 * @param table
	 *            the table
	 * @param open
	 *            the open flag
	 * @param titles
	 *            the titles
	 * @param useRendererForDataCells
	 *            whether the data cells of exported excel hold the value
	 *            rendered by the renderer (not the raw one).
	 * @return the pivot export context
	 */
	public static PivotExportContext getExportContext(Pivottable table, boolean open, String[] titles, boolean useRendererForDataCells) {
		return getExportContext(table, table.getModel(), table.getPivotRenderer(),
				table.getDataFieldOrient(), open, titles, useRendererForDataCells, PivotExportSheetConfig.DEFAULT_SHEET_CONFIG);
	}

	/**
	 * Gets the PivotExportContext based on the information of the given
	 * pivottable.
	 *
	 * @param table
	 *            the table
	 * @param open
	 *            the open flag
	 * @param titles
	 *            the titles
	 * @param useRendererForDataCells
	 *            whether the data cells of exported excel hold the value
	 *            rendered by the renderer (not the raw one).
	 * @param sheetConfig
	 *            the sheet configuration
	 * @return the pivot export context
	 */
	public static PivotExportContext getExportContext(Pivottable table, boolean open, String[] titles, boolean useRendererForDataCells, PivotExportSheetConfig sheetConfig) {
		return getExportContext(table, table.getModel(), table.getPivotRenderer(), 
				table.getDataFieldOrient(), open, titles, useRendererForDataCells, sheetConfig);
	}

	/**
	 * Gets the PivotExportContext based on the information from the pivot
	 * model, pivot renderer and the orientation of the data fields.
	 *
	 * @param model
	 *            the PivotModel representing the table
	 * @param renderer
	 *            the PivotRenderer to get label information
	 * @param dataFieldOrient
	 *            the orientation of the data fields
	 * @param open
	 *            the open flag
	 * @param titles
	 *            the titles
	 * @return the pivot export context
	 */
	public static PivotExportContext getExportContext(PivotModel model, PivotRenderer renderer, String dataFieldOrient, boolean open, String[] titles) {
		return getExportContext(model, renderer, dataFieldOrient, open, titles, false);
	}

	/**
	 * Gets the PivotExportContext based on the information from the pivot
	 * model, pivot renderer and the orientation of the data fields.
	 *
	 * @param model
	 *            the PivotModel representing the table
	 * @param renderer
	 *            the PivotRenderer to get label information
	 * @param dataFieldOrient
	 *            the orientation of the data fields
	 * @param open
	 *            the open flag
	 * @param titles
	 *            the titles
	 * @param useRendererForDataCells
	 *            whether the data cells of exported excel hold the value
	 *            rendered by the renderer (not the raw one).
	 * @return the pivot export context
	 */
	public static PivotExportContext getExportContext(PivotModel model, PivotRenderer renderer, String dataFieldOrient, boolean open, String[] titles, boolean useRendererForDataCells) {
		return getExportContext(null, model, renderer, dataFieldOrient, open, titles, useRendererForDataCells, PivotExportSheetConfig.DEFAULT_SHEET_CONFIG);
	}

	private static PivotExportContext getExportContext(Pivottable table, PivotModel model, PivotRenderer renderer, String dataFieldOrient, boolean open, String[] titles, boolean useRendererForDataCells, PivotExportSheetConfig sheetConfig) {
		// A null renderer falls back to the simple renderer, so labels are still produced.
		if (renderer == null)
			renderer = new SimplePivotRenderer();

		//get the data field orientation
		boolean isColOrient = (dataFieldOrient == null ? false : "column".equals(dataFieldOrient.toLowerCase()));

		//get the basic information from the model
		PivotField[] dataPF = model.getFields(PivotField.Type.DATA);
		int dataFieldSize = dataPF.length;
		// Only one axis is multiplied by the data field count. The other axis counts 1 per header.
		int rowDFSize = isColOrient ? 1 : dataFieldSize;
		int colDFSize = isColOrient ? dataFieldSize : 1;

		PagingInfo rowPagingInfo = new PagingInfo(rowDFSize);
		PagingInfo colPagingInfo = new PagingInfo(colDFSize);

		//set up traversers
		PivotHeaderTree rowTree = model.getRowHeaderTree();
		PivotHeaderTree colTree = model.getColumnHeaderTree();

		HeaderTraverser rowHeaderTrav = new HeaderTraverser(rowTree, rowPagingInfo, open);
		HeaderTraverser colHeaderTrav = new HeaderTraverser(colTree, colPagingInfo, open);

		//get the grandTotal labels
		String[] rowGtLBs = getGrandTotalLabels(table, renderer, isColOrient ? null : dataPF);
		String[] colGtLBs = getGrandTotalLabels(table, renderer, isColOrient ? dataPF : null);

		//construct the filler to fill header values
		ExportHeaderCellFiller rowEIF = new ExportHeaderCellFiller(table, renderer, false, rowDFSize);
		ExportHeaderCellFiller colEIF = new ExportHeaderCellFiller(table, renderer, true, colDFSize);

		//Calculates the size of the excel range
		HeaderSizeInfo headerSizeInfo = new HeaderSizeInfo(table, renderer, model, isColOrient);
		int rowOffset = headerSizeInfo.getRowDisplayOffset();
		int colOffset = headerSizeInfo.getColumnDisplayOffset();
		int colSize = colHeaderTrav.getSize();
		int rowSize = rowHeaderTrav.getSize();

		//fill headers
		colHeaderTrav.run(new Filler[] {colEIF});
		rowHeaderTrav.run(new Filler[] {rowEIF});
		PivotExportCell[][] colCells = colEIF.getExportCells();
		PivotExportCell[][] rowCells = rowEIF.getExportCells();

		//set up a cells traverser to calculate the export cells content
		DataCellTraverser cellTrav = new DataCellTraverser(model, isColOrient, 
				rowHeaderTrav.getRealSize(), colHeaderTrav.getRealSize(),
				rowPagingInfo, open);
		ExportDataCellFiller filler = new ExportDataCellFiller(cellTrav, renderer, table, useRendererForDataCells);
		cellTrav.addCellFiller(filler);

		//run the traverser
		cellTrav.fill();
		PivotExportCell[][] dataCells = filler.getCells();

		//construct additional exportCells
		int tLen = (titles == null) ? 0 : titles.length;
		final PivotExportCell dataTitle = new PivotExportCell(Type.TITLE_DATA, tLen < 1 ? null : titles[0], new int[] {colOffset, 1});
		// The column title spans every data column, including one grand total per data field. For
		// example, 4 header columns and 2 data fields give 2 * (4 + 1) = 10.
		final PivotExportCell colTitle = new PivotExportCell(Type.TITLE_COLUMN, tLen < 2 ? null : titles[1], new int[] {colDFSize * (colSize + 1), 1});
		final PivotExportCell rowTitle = new PivotExportCell(Type.TITLE_ROW, tLen < 3 ? null : titles[2], new int[] {colOffset, rowOffset});

		// A context built without a table always reserves and fills both grand totals.
		boolean grandTotalForColumns = table == null ? true : table.isGrandTotalForColumns();
		boolean grandTotalForRows = table == null ? true : table.isGrandTotalForRows();

		final PivotExportCell[] colGTs = new PivotExportCell[colDFSize];
		for (int i = 0; i < colDFSize; ++i) {
			colGTs[i] = grandTotalForColumns ? new PivotExportCell(Type.COLUMN_GRAND_TOTAL, colGtLBs[i], new int[] {1, rowOffset}) : null;
		}

		final PivotExportCell[] rowGTs = new PivotExportCell[rowDFSize];
		for (int i = 0; i < rowDFSize; ++i) {
			rowGTs[i] = grandTotalForRows ? new PivotExportCell(Type.ROW_GRAND_TOTAL, rowGtLBs[i], new int[] {colOffset, 1}) : null;
		}

		final PivotExportCell[] dfCells = new PivotExportCell[dataFieldSize];
		Type dt = isColOrient ? Type.COLUMN_DATA : Type.ROW_DATA;
		for (int i = 0; i < dataFieldSize; ++i) {
			dfCells[i] = new PivotExportCell(dt, renderer.renderDataField(dataPF[i]), null);
		}

		//returns the export context
		return new PivotExportContext() {
			@Override
			public int getColumnOffset() {
				return colOffset;
			}
			@Override
			public int getRowOffset() {
				return rowOffset;
			}
			@Override
			public int getColumnCount(boolean withDataField, boolean withGrandTotal) {
				return (withDataField ? colDFSize : 1) * (colSize + (withGrandTotal ? 1 : 0));
			}
			@Override
			public int getRowCount(boolean withDataField, boolean withGrandTotal) {
				return (withDataField ? rowDFSize : 1) * (rowSize + (withGrandTotal ? 1 : 0));
			}
			@Override
			public int getSheetHeight() {
				// title exists, therefore plus one row
				return getRowOffset() + getRowCount(true, true) + 1;
			}
			@Override
			public int getSheetWidth() {
				return getColumnOffset() + getColumnCount(true, true);
			}
			@Override
			public PivotExportCell getCell(int rowIndex, int columnIndex) {
				// Bounds use the grand total flags. When a grand total is turned off, its rows or
				// columns still count in getSheetHeight/getSheetWidth but return null here.
				int rbnd = rowOffset + getRowCount(true, grandTotalForRows) + 1;
				int cbnd = colOffset + getColumnCount(true, grandTotalForColumns);

				if (rowIndex >= 0 && rowIndex < rbnd && columnIndex >= 0 && columnIndex < cbnd) {
					// Row 0 is the title row. The data title sits at column 0 and the column title
					// at colOffset, and every other cell in the row is null.
					if (rowIndex == 0) {
						return (columnIndex == 0 ? dataTitle : (columnIndex == colOffset ? colTitle : null));
					} else if (rowIndex == 1 && columnIndex == 0) {
						return rowTitle;
					} else if (rowIndex < rowOffset + 1 && columnIndex < colOffset) {
						return null;
					} else if (rowIndex < rowOffset + 1 && columnIndex >= colOffset) {
						// Column header area: the column index splits into a header column and a
						// data field. For example, with colOffset 3 and colDFSize 2, columnIndex 8
						// gives c = 5, then d = 1 and header column 2, so it is the second data
						// field under the third header.
						int c = columnIndex - colOffset;
						int d = c % colDFSize;
						c /= colDFSize;
						// The slot after the last header column holds the grand total, and its
						// label sits only on row 1.
						if (c == getColumnCount(false, false)) {
							return (rowIndex == 1 ? colGTs[d] : null);
						} else {
							// With several data fields, the last header row names the field.
							// Otherwise only the first slot (d == 0) carries the header cell and
							// the other slots return null.
							if (colDFSize > 1 && rowIndex == rowOffset) {
								return dfCells[d];
							} else {
								return d > 0 ? null : colCells[c][rowIndex - 1];
							}
						}
					} else if (columnIndex < colOffset) {
						// The extra minus one skips the title row. Rows then split into header row
						// and data field, the same way as the columns above.
						int r = rowIndex - rowOffset - 1;
						int d = r % rowDFSize;
						r /= rowDFSize;
						if (r == getRowCount(false, false)) {
							return (columnIndex == 0 ? rowGTs[d] : null);
						} else {
							if (rowDFSize > 1 && columnIndex == colOffset - 1) {
								return dfCells[d];
							} else {
								return d > 0 ? null : rowCells[r][columnIndex];
							}
						}
					} else {
						// Both indexes are shifted past the headers, and the row index also past
						// the title row.
						return dataCells[rowIndex - rowOffset - 1][columnIndex - colOffset];
					}
				} else {
					return null;
				}
			}
			@Override
			public PivotExportCell getTitleCell(Type type) {
				switch (type) {
					case TITLE_DATA:
						return dataTitle;
					case TITLE_COLUMN:
						return colTitle;
					case TITLE_ROW:
						return rowTitle;
					default:
						throw new IllegalArgumentException("Expecting title types: TITLE_DATA, TITLE_COLUMN or TITLE_ROW");
				}
			}
			@Override
			public Iterable<? extends List<?>> getRawData() {
				// Raw rows exist only for a tabular model. Any other model throws.
				if (model instanceof TabularPivotModel) {
					return ((TabularPivotModel)model).getRawData();
				}

				throw new IllegalArgumentException("Expecting TabularPivotModel");
			}
			@Override
			public Iterable<String> getRawColumns() {
				PivotField[] fields = model.getFields();

				ArrayList<String> cols = new ArrayList<String>(fields.length);
				for (PivotField f : fields) {
					cols.add(f.getFieldName());
				}

				return cols;
			}
			@Override
			public PivotField[] getRowFields() {
				return model.getFields(PivotField.Type.ROW);
			}
			@Override
			public PivotField[] getColumnFields() {
				return model.getFields(PivotField.Type.COLUMN);
			}
			@Override
			public PivotField[] getDataFields() {
				return model.getFields(PivotField.Type.DATA);
			}
			@Override
			public PivotField[] getAllFields() {
				return model.getFields();
			}
			@Override
			public boolean isDataFieldColumnOrient() {
				return isColOrient;
			}
			@Override
			public boolean isOpen() {
				return open;
			}
			@Override
			public PivotExportSheetConfig getSheetConfig() {
				return sheetConfig;
			}
		};
	}

	private static String[] getGrandTotalLabels(Pivottable table, PivotRenderer renderer, PivotField[] fields) {
		if (fields == null) {
			return new String[] {renderer.renderGrandTotalField(table, null)};
		} else {
			int len = fields.length;
			String[] result = new String[len];
			for (int i = 0; i < len; ++i) {
				result[i] = renderer.renderGrandTotalField(table, fields[i]);
			}
			return result;
		}
	}

	private static class DefaultCellStyleConfigurator implements CellStyleConfigurator {
		@Override
		public void config(Type type, SCell cell, StyleFactory styleFactory) {
			// need to wrap text for multi-line cell's value
			if (type != Type.DATA && cell.getType() == CellType.STRING && cell.getStringValue().contains("\n")) {
				cell.setCellStyle(styleFactory.styleBuilder(cell.getCellStyle())
						.wrapText(true).build());
			}
		}
		
		@Override
		public String getDataFormat(String field) {
			// A null result leaves the data format unchanged.
			return null; // no custom data format
		}
	}
}
