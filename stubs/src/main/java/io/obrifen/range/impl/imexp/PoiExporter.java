/* Stand-in (stubs/): writes a book with Apache POI; see the README. */
package io.obrifen.range.impl.imexp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import io.obrifen.model.CellRegion;
import io.obrifen.model.SBook;
import io.obrifen.model.SCell;
import io.obrifen.model.SCellStyle;
import io.obrifen.model.SColumn;
import io.obrifen.model.SFont;
import io.obrifen.model.SPivotTable;
import io.obrifen.model.SSheet;
import io.obrifen.model.impl.PivotTableImpl;
import io.obrifen.range.SExporter;

/**
 * Writes a book as xls (POI's HSSF) or xlsx (POI's XSSF, with its pivot tables): sheets in
 * order, cells, styles, merged regions, column widths, hidden sheets and the active sheet.
 */
public class PoiExporter implements SExporter {
	/** The pixels of one character of a column width. */
	private static final int PX_PER_CHAR = 7;
	private final boolean _xls;

	public PoiExporter(boolean xls) {
		_xls = xls;
	}

	@Override
	public void export(SBook book, OutputStream out) throws IOException {
		try (Workbook wb = _xls ? new HSSFWorkbook() : new XSSFWorkbook()) {
			final Map<SCellStyle, CellStyle> styles = new IdentityHashMap<>();
			final Map<SFont, Font> fonts = new IdentityHashMap<>();
			for (int i = 0; i < book.getNumOfSheet(); i++) {
				SSheet src = book.getSheet(i);
				Sheet sheet = wb.createSheet(src.getSheetName());
				for (Map.Entry<Integer, TreeMap<Integer, SCell>> row : src.getRows().entrySet()) {
					Row r = sheet.createRow(row.getKey());
					for (Map.Entry<Integer, SCell> e : row.getValue().entrySet()) {
						SCell c = e.getValue();
						Cell cell = r.createCell(e.getKey());
						if (c.getType() == SCell.CellType.STRING)
							cell.setCellValue(c.getStringValue());
						else if (c.getType() == SCell.CellType.NUMBER)
							cell.setCellValue(c.getNumberValue());
						if (c.hasOwnStyle())
							cell.setCellStyle(styles.computeIfAbsent(c.getCellStyle(), s -> toStyle(wb, s, fonts)));
					}
				}
				for (CellRegion m : src.getMergedRegions())
					sheet.addMergedRegion(new CellRangeAddress(m.getRow(), m.getLastRow(), m.getColumn(), m.getLastColumn()));
				for (Map.Entry<Integer, SColumn> e : src.getColumns().entrySet())
					if (e.getValue().getWidth() > 0)
						sheet.setColumnWidth(e.getKey(), Math.min(255 * 256, e.getValue().getWidth() * 256 / PX_PER_CHAR));
				if (src.getSheetVisible() == SSheet.SheetVisible.HIDDEN)
					wb.setSheetVisibility(i, SheetVisibility.HIDDEN);
			}
			if (book.getNumOfSheet() > 0) {
				wb.setActiveSheet(book.getActiveSheetIndex());
				wb.setSelectedTab(book.getActiveSheetIndex());
			}
			if (!_xls)
				for (int i = 0; i < book.getNumOfSheet(); i++)
					for (SPivotTable table : book.getSheet(i).getPivotTables())
						PivotTableWriter.write((XSSFWorkbook) wb, (XSSFSheet) wb.getSheetAt(i), (PivotTableImpl) table);
			wb.write(out);
		}
	}

	private static CellStyle toStyle(Workbook wb, SCellStyle src, Map<SFont, Font> fonts) {
		CellStyle style = wb.createCellStyle();
		if (src.getFont() != null)
			style.setFont(fonts.computeIfAbsent(src.getFont(), f -> toFont(wb, f)));
		if (!SCellStyle.GENERAL.equals(src.getDataFormat()))
			style.setDataFormat(wb.createDataFormat().getFormat(src.getDataFormat()));
		style.setWrapText(src.isWrapText());
		style.setIndention((short) src.getIndention());
		style.setRotation((short) src.getRotation());
		return style;
	}

	private static Font toFont(Workbook wb, SFont src) {
		Font font = wb.createFont();
		font.setFontName(src.getName());
		font.setFontHeightInPoints((short) src.getHeightPoints());
		font.setBold(src.getBoldweight() == SFont.Boldweight.BOLD);
		font.setItalic(src.isItalic());
		font.setUnderline(src.getUnderline() == SFont.Underline.SINGLE ? Font.U_SINGLE : Font.U_NONE);
		return font;
	}
}
