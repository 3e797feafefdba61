/* Stand-in (stubs/): writes a pivot table with Apache POI; see the README. */
package io.obrifen.range.impl.imexp;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCacheField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataFields;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTI;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTItems;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTLocation;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotTableDefinition;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotTableStyle;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSharedItems;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STAxis;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STDataConsolidateFunction;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STItemType;

import io.obrifen.model.CellRegion;
import io.obrifen.model.SPivotField;
import io.obrifen.model.SPivotLayoutItem;
import io.obrifen.model.SubtotalFunction;
import io.obrifen.model.impl.PivotDataFieldImpl;
import io.obrifen.model.impl.PivotFieldImpl;
import io.obrifen.model.impl.PivotItemImpl;
import io.obrifen.model.impl.PivotTableImpl;

/**
 * Writes a pivot table into an xlsx sheet: POI's {@link XSSFSheet#createPivotTable} makes the
 * table and its cache, then its definition gets the fields with their axis, items and subtotals,
 * the cache the fields' shared items, and the table its data fields, row and column items,
 * location, grand totals and style.
 */
class PivotTableWriter {
	static void write(XSSFWorkbook wb, XSSFSheet sheet, PivotTableImpl p) {
		CellRegion src = p.getSourceRegion(), loc = p.getLocation();
		XSSFPivotTable table = sheet.createPivotTable(
				new AreaReference(new CellReference(src.getRow(), src.getColumn()),
						new CellReference(src.getLastRow(), src.getLastColumn()), SpreadsheetVersion.EXCEL2007),
				new CellReference(loc.getRow(), loc.getColumn()), wb.getSheet(p.getSourceSheetName()));
		CTPivotTableDefinition def = table.getCTPivotTableDefinition();
		def.setName(p.getName());
		CTCacheField[] cacheFields = table.getPivotCacheDefinition().getCTPivotCacheDefinition()
				.getCacheFields().getCacheFieldArray();

		for (PivotFieldImpl f : p.getFields()) {
			CTPivotField pf = def.getPivotFields().getPivotFieldArray(f.getSourceIndex());
			boolean row = f.getAxis() == SPivotField.Axis.ROW;
			pf.setAxis(row ? STAxis.AXIS_ROW : STAxis.AXIS_COL);
			pf.setShowAll(false);
			pf.setOutline(f.isOutline());
			if (f.getNumberFormat() != null)
				pf.setNumFmtId(wb.createDataFormat().getFormat(f.getNumberFormat()));
			CTSharedItems shared = cacheFields[f.getSourceIndex()].getSharedItems();
			CTItems items = pf.isSetItems() ? pf.getItems() : pf.addNewItems();
			for (PivotItemImpl item : f.getItems()) {
				addSharedItem(shared, item.getValue());
				items.addNewItem().setX(item.getIndex());
				if (!f.isShowDetail())
					items.getItemArray(items.sizeOfItemArray() - 1).setSd(false);
			}
			setSharedItemsTypes(shared, f.getItems());
			boolean defaultSubtotal = f.isShowSubtotals() && f.getSubtotals().isEmpty();
			pf.setDefaultSubtotal(defaultSubtotal);
			if (defaultSubtotal)
				items.addNewItem().setT(STItemType.DEFAULT);
			else if (f.isShowSubtotals())
				for (SubtotalFunction fn : f.getSubtotals()) {
					setSubtotal(pf, fn);
					items.addNewItem().setT(STItemType.Enum.forString(fn.getItemType()));
				}
			items.setCount(items.sizeOfItemArray());
			addAxisField(def, row, f.getSourceIndex());
		}

		CTDataFields dataFields = def.isSetDataFields() ? def.getDataFields() : def.addNewDataFields();
		for (PivotDataFieldImpl f : p.getDataFields()) {
			CTDataField df = dataFields.addNewDataField();
			df.setFld(f.getSourceIndex());
			df.setName(f.getSubtotal().getCaption() + " of " + f.getName());
			df.setSubtotal(STDataConsolidateFunction.Enum.forString(f.getSubtotal().getFileName()));
			if (f.getNumberFormat() != null)
				df.setNumFmtId(wb.createDataFormat().getFormat(f.getNumberFormat()));
			def.getPivotFields().getPivotFieldArray(f.getSourceIndex()).setDataField(true);
		}
		dataFields.setCount(dataFields.sizeOfDataFieldArray());
		// the data fields take a place of their own on their axis
		if (p.getDataFields().size() > 1)
			addAxisField(def, p.isDataOnRows(), -2);
		if (def.isSetRowFields())
			def.getRowFields().setCount(def.getRowFields().sizeOfFieldArray());
		if (def.isSetColFields())
			def.getColFields().setCount(def.getColFields().sizeOfFieldArray());

		def.addNewRowItems().setCount(addItems(p.getRowItems(), def.getRowItems()::addNewI));
		def.addNewColItems().setCount(addItems(p.getColumnItems(), def.getColItems()::addNewI));

		CTLocation location = def.getLocation();
		location.setRef(new CellRangeAddress(loc.getRow(), loc.getLastRow(), loc.getColumn(), loc.getLastColumn()).formatAsString());
		int[] offsets = p.getLocationOffsets();
		location.setFirstHeaderRow(offsets[0]);
		location.setFirstDataRow(offsets[1]);
		location.setFirstDataCol(offsets[2]);

		def.setRowGrandTotals(p.isShowGrandTotalColumn());
		def.setColGrandTotals(p.isShowGrandTotalRow());
		def.setDataOnRows(p.isDataOnRows());
		if (p.getStyleName() != null) {
			CTPivotTableStyle style = def.isSetPivotTableStyleInfo() ? def.getPivotTableStyleInfo() : def.addNewPivotTableStyleInfo();
			boolean[] flags = p.getStyleFlags();
			style.setName(p.getStyleName());
			style.setShowRowHeaders(flags[0]);
			style.setShowColHeaders(flags[1]);
			style.setShowRowStripes(flags[2]);
			style.setShowColStripes(flags[3]);
			style.setShowLastColumn(flags[4]);
		}
	}

	/** Puts a field (its source index, or -2 for the data fields) last on the row or column axis. */
	private static void addAxisField(CTPivotTableDefinition def, boolean row, int x) {
		if (row)
			(def.isSetRowFields() ? def.getRowFields() : def.addNewRowFields()).addNewField().setX(x);
		else
			(def.isSetColFields() ? def.getColFields() : def.addNewColFields()).addNewField().setX(x);
	}

	private static int addItems(List<SPivotLayoutItem> lines, Supplier<CTI> newLine) {
		for (SPivotLayoutItem line : lines) {
			CTI i = newLine.get();
			if (line.getType() != null)
				i.setT(STItemType.Enum.forString(line.getType()));
			if (line.getRepeat() != null)
				i.setR(line.getRepeat());
			if (line.getDataFieldIndex() != null)
				i.setI(line.getDataFieldIndex());
			for (Integer index : line.getIndexes()) {
				if (index == null)
					i.addNewX();
				else
					i.addNewX().setV(index);
			}
		}
		return lines.size();
	}

	private static void addSharedItem(CTSharedItems shared, Object value) {
		if (value == null) {
			shared.addNewM();
		} else if (value instanceof Number) {
			shared.addNewN().setV(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			shared.addNewD().setV(cal);
		} else {
			shared.addNewS().setV(String.valueOf(value));
		}
	}

	/** Tells the cache which types of values a field's shared items hold. */
	private static void setSharedItemsTypes(CTSharedItems shared, List<PivotItemImpl> items) {
		boolean strings = false, numbers = false, dates = false, blank = false;
		for (PivotItemImpl item : items) {
			Object v = item.getValue();
			blank |= v == null;
			numbers |= v instanceof Number;
			dates |= v instanceof Date;
			strings |= v != null && !(v instanceof Number) && !(v instanceof Date);
		}
		if (!strings) {
			shared.setContainsString(false);
			shared.setContainsSemiMixedTypes(blank);
		}
		if (numbers)
			shared.setContainsNumber(true);
		if (dates) {
			shared.setContainsDate(true);
			shared.setContainsNonDate(strings || numbers);
		}
		if (blank)
			shared.setContainsBlank(true);
		if ((strings ? 1 : 0) + (numbers ? 1 : 0) + (dates ? 1 : 0) > 1)
			shared.setContainsMixedTypes(true);
		shared.setCount(shared.sizeOfSArray() + shared.sizeOfNArray() + shared.sizeOfDArray() + shared.sizeOfMArray());
	}

	private static void setSubtotal(CTPivotField pf, SubtotalFunction fn) {
		switch (fn) {
		case SUM -> pf.setSumSubtotal(true);
		case COUNTA -> pf.setCountASubtotal(true);
		case AVERAGE -> pf.setAvgSubtotal(true);
		case MAX -> pf.setMaxSubtotal(true);
		case MIN -> pf.setMinSubtotal(true);
		case COUNT -> pf.setCountSubtotal(true);
		case STDEV -> pf.setStdDevSubtotal(true);
		case STDEVP -> pf.setStdDevPSubtotal(true);
		case VAR -> pf.setVarSubtotal(true);
		case VARP -> pf.setVarPSubtotal(true);
		}
	}
}
