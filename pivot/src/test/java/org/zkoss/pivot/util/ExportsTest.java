package org.zkoss.pivot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTI;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotTableDefinition;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STItemType;
import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.Samples;
import org.zkoss.pivot.impl.SimplePivotRenderer;
import org.zkoss.pivot.impl.StandardCalculator;
import org.zkoss.pivot.impl.TabularPivotModel;
import org.zkoss.pivot.util.poi.CellStyleConfigurator;
import org.zkoss.pivot.util.poi.StyleFactory;

import io.obrifen.model.SBook;
import io.obrifen.model.SBooks;
import io.obrifen.model.SCell;
import io.obrifen.model.SCellStyle;
import io.obrifen.range.impl.imexp.AbstractImporter;

public class ExportsTest {
	private static final String[] TITLES = {"Data", "Columns", "Rows"};

	/** The sample table with East open, as a user sees it. */
	private static Pivottable table() {
		TabularPivotModel model = Samples.model();
		Pivottable table = new Pivottable();
		table.setModel(model);
		Trees.getNode(model.getRowHeaderTree(), new Object[] {"East"}).setOpen(true);
		return table;
	}

	private static Workbook excel(String format, PivotExportContext ctx, CellStyleConfigurator conf) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (conf == null)
			Exports.exportExcel(out, format, ctx);
		else
			Exports.exportExcel(out, format, ctx, conf);
		return WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()));
	}

	private static List<String> csv(PivotExportContext ctx) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Exports.exportCSV(out, ctx);
		return Arrays.asList(out.toString().split("\\R"));
	}

	private static Object value(Sheet sheet, int row, int col) {
		Cell cell = sheet.getRow(row).getCell(col);
		return cell == null ? null : cell.getCellType() == CellType.NUMERIC ? (Object) cell.getNumericCellValue() : cell.getStringCellValue();
	}

	@Test
	public void exportsCsvFromTheTableAndFromTheModel() throws Exception {
		List<String> expected = List.of(
				"Data,,Columns,,,,,",
				"Rows,,2020,,2021,,Grand Total of Sales,Grand Total of Units",
				",,Sales,Units,Sales,Units,,",
				"East,Boston,10.0,1.0,,,10.0,1.0",
				",NYC,20.0,2.0,30.0,3.0,50.0,5.0",
				"East Sum,,30.0,3.0,30.0,3.0,60.0,6.0",
				"West,,,,40.0,4.0,40.0,4.0",
				"Grand Total,,30.0,3.0,70.0,7.0,100.0,10.0");
		Pivottable table = table();
		assertEquals(expected, csv(Exports.getExportContext(table, false, TITLES)));
		assertEquals(expected, csv(Exports.getExportContext(table.getModel(), null, "column", false, TITLES)));
		// without titles the title row is left out
		assertEquals(expected.subList(1, 8), csv(Exports.getExportContext(table, false, null)).stream()
				.map(l -> l.startsWith(",,2020") ? "Rows" + l : l).toList());

		// a label holding the separator and quotes stays one cell
		TabularPivotModel model = new TabularPivotModel(List.of(List.of("Boston, \"MA\"", 1)), List.of("City", "Sales"));
		model.setFieldType("City", PivotField.Type.ROW);
		model.setFieldType("Sales", PivotField.Type.DATA);
		assertTrue(csv(Exports.getExportContext(model, null, "column", false, null)).contains("\"Boston, \"\"MA\"\"\",1.0"));
	}

	@Test
	public void exportsStaticWorkbooksWithMergesAndStyles() throws Exception {
		PivotExportContext ctx = Exports.getExportContext(table(), false, TITLES);
		for (String format : new String[] {Exports.XLS, Exports.XLSX_STATIC}) {
			try (Workbook wb = excel(format, ctx, new TitleStyles())) {
				assertEquals(1, wb.getNumberOfSheets());
				Sheet sheet = wb.getSheetAt(0);
				assertEquals("East", value(sheet, 3, 0));
				assertEquals(20.0, value(sheet, 4, 2));
				assertEquals("East Sum", value(sheet, 5, 0));
				assertEquals(100.0, value(sheet, 7, 6));
				List<String> merges = new ArrayList<>();
				for (CellRangeAddress r : sheet.getMergedRegions())
					merges.add(r.formatAsString());
				// the column title over all columns, the row title, East over its cities and
				// its subtotal over both row header columns
				assertTrue(merges.containsAll(List.of("C1:H1", "A2:B3", "A4:A5", "A6:B6")), merges.toString());
				assertTrue(wb.getFontAt(sheet.getRow(0).getCell(0).getCellStyle().getFontIndex()).getBold());
				assertEquals("#,##0.00", sheet.getRow(4).getCell(2).getCellStyle().getDataFormatString());
			}
		}
	}

	@Test
	public void exportsXlsxWithAPivotTable() throws Exception {
		PivotExportContext ctx = Exports.getExportContext(table(), false, TITLES);
		try (Workbook wb = excel(Exports.XLSX, ctx, null)) {
			Sheet data = wb.getSheet("Sheet0");
			assertEquals(List.of("Region", "City", "Year", "Sales", "Units"), List.of(value(data, 0, 0), value(data, 0, 1),
					value(data, 0, 2), value(data, 0, 3), value(data, 0, 4)));
			assertEquals(40.0, value(data, 4, 3));
			XSSFSheet pivot = (XSSFSheet) wb.getSheet("Sheet1");
			assertEquals(1, wb.getActiveSheetIndex());
			assertEquals("East Sum", value(pivot, 5, 0));
			CTPivotTableDefinition def = pivot.getPivotTables().get(0).getCTPivotTableDefinition();
			assertEquals("A1:H8", def.getLocation().getRef());
			assertEquals(3, def.getLocation().getFirstDataRow());
			assertEquals(2, def.getLocation().getFirstDataCol());
			assertEquals(0, def.getRowFields().getFieldArray(0).getX());
			assertEquals(1, def.getRowFields().getFieldArray(1).getX());
			assertEquals(2, def.getColFields().getFieldArray(0).getX());
			assertEquals(-2, def.getColFields().getFieldArray(1).getX());
			assertTrue(def.getPivotFields().getPivotFieldArray(0).getSumSubtotal());
			// Boston, NYC, the East subtotal, West and the grand total
			assertEquals(5, def.getRowItems().getCount());
			assertEquals("sum", def.getRowItems().getIArray(2).getT().toString());
			assertEquals(6, def.getColItems().getCount());
			assertEquals("Sum of Units", def.getDataFields().getDataFieldArray(1).getName());
			assertEquals(List.of("Boston", "LA", "NYC"), Arrays.stream(pivot.getPivotTables().get(0).getPivotCacheDefinition()
					.getCTPivotCacheDefinition().getCacheFields().getCacheFieldArray(1).getSharedItems().getSArray())
					.map(s -> s.getV()).toList());
		}

		// Year's subtotals over a second column field: each names its own year, at the first level
		TabularPivotModel model = Samples.model();
		model.setFieldType(model.getField("Region"), PivotField.Type.COLUMN);
		model.setFieldSubtotals("Year", new Calculator[] {StandardCalculator.SUM});
		try (Workbook wb = excel(Exports.XLSX, Exports.getExportContext(model, null, "column", true, TITLES), null)) {
			List<CTI> sums = Arrays.stream(((XSSFSheet) wb.getSheet("Sheet1")).getPivotTables().get(0)
					.getCTPivotTableDefinition().getColItems().getIArray()).filter(i -> i.getT() == STItemType.SUM).toList();
			assertEquals(List.of(0, 1), sums.stream().map(i -> i.getXArray(0).getV()).toList());
			assertFalse(sums.get(1).isSetR());
		}
	}

	@Test
	public void followsTheSheetConfigAndTheRenderer() throws Exception {
		PivotExportSheetConfig config = new PivotExportSheetConfig("Data", "Pivot",
				PivotExportSheetConfig.SheetOrder.PIVOT_FIRST, true, true);
		Pivottable table = table();
		table.setPivotRenderer(new SimplePivotRenderer() {
			@Override
			public String renderCell(Number value, Pivottable t, PivotHeaderContext row, PivotHeaderContext col, PivotField field) {
				return value == null ? "" : "$" + value;
			}
		});
		PivotExportContext ctx = Exports.getExportContext(table, false, TITLES, true, config);
		try (Workbook wb = excel(Exports.XLSX_STATIC, ctx, null)) {
			// the renderer's text stands in the data cells
			assertEquals("$20", value(wb.getSheet("Data"), 4, 2));
		}
		try (Workbook wb = excel(Exports.XLSX, ctx, new TitleStyles())) {
			assertEquals("Pivot", wb.getSheetName(0));
			assertEquals(SheetVisibility.HIDDEN, wb.getSheetVisibility(1));
			assertEquals(0, wb.getActiveSheetIndex());
			// auto-sized: the long grand-total label widens its column
			assertTrue(wb.getSheet("Pivot").getColumnWidth(6) > wb.getSheet("Pivot").getDefaultColumnWidth() * 256);
			assertEquals("#,##0.00", wb.getSheet("Data").getRow(1).getCell(3).getCellStyle().getDataFormatString());
		}
	}

	@Test
	public void exportsIntoAGivenBook() throws Exception {
		SBook book = SBooks.createBook("given");
		book.setAttribute(AbstractImporter.BOOK_TYPE_KEY, "xls");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Exports.exportExcel(out, book, Exports.getExportContext(table(), false, TITLES));
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()))) {
			assertEquals("org.apache.poi.hssf.usermodel.HSSFWorkbook", wb.getClass().getName());
			assertEquals("Grand Total", value(wb.getSheetAt(0), 7, 0));
		}
	}

	@Test
	public void refusesWhatExcelCannotRead() {
		for (String name : new String[] {"a:b", "a\\b", "a/b", "a?b", "a*b", "a[b", "a]b", "a\u0000", "", "'a", "History"})
			assertThrows(IllegalArgumentException.class, () -> new PivotExportSheetConfig(name, "Pivot",
					PivotExportSheetConfig.SheetOrder.DATA_FIRST, false, false), name);

		// values that differ only in case
		List<List<?>> rows = List.of(List.of("East", 1), List.of("east", 2));
		TabularPivotModel model = new TabularPivotModel(rows, List.of("Region", "Sales"));
		model.setFieldType("Region", PivotField.Type.ROW);
		model.setFieldType("Sales", PivotField.Type.DATA);
		ExcelUnreadableException e = assertThrows(ExcelUnreadableException.class,
				() -> excel(Exports.XLSX, Exports.getExportContext(model, null, "column", false, null), null));
		assertEquals("east", e.getNewValue());

		// 300 column keys are past the xls limits
		List<List<?>> wide = new ArrayList<>();
		for (int i = 0; i < 300; i++)
			wide.add(List.of("k" + i, i));
		TabularPivotModel wideModel = new TabularPivotModel(wide, List.of("Key", "Sales"));
		wideModel.setFieldType("Key", PivotField.Type.COLUMN);
		wideModel.setFieldType("Sales", PivotField.Type.DATA);
		IllegalArgumentException limit = assertThrows(IllegalArgumentException.class,
				() -> excel(Exports.XLS, Exports.getExportContext(wideModel, null, "column", false, null), null));
		assertTrue(limit.getMessage().contains("at most 256 columns"), limit.getMessage());
		assertFalse(limit.getMessage().contains("rows"));
	}

	/** Bold titles and a number format for Sales. */
	private static class TitleStyles implements CellStyleConfigurator {
		@Override
		public void config(PivotExportCell.Type type, SCell cell, StyleFactory styleFactory) {
			if (PivotExportCell.Type.isTitle(type)) {
				SCellStyle style = styleFactory.createCellStyle();
				style.setFont(styleFactory.getOrCreateFontWithBoldWeight((short) 700));
				cell.setCellStyle(style);
			} else if (type == PivotExportCell.Type.DATA && cell.getType() == SCell.CellType.NUMBER)
				cell.setCellStyle(styleFactory.createCellStyle(getDataFormat("Sales")));
		}

		@Override
		public String getDataFormat(String field) {
			return "Sales".equals(field) ? "#,##0.00" : null;
		}
	}
}
