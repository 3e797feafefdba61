/*
 * Builds an xlsx workbook that holds a data sheet and a native pivot table matching a pivot grid
 * already laid out by a PivotExportContext. export first checks the data sheet name and the string
 * values. It then creates both sheets, and writeSourceData copies the raw columns onto the data
 * sheet and keeps them in _rawData, with numbers widened to double and grouped fields replaced by
 * their group keys. Each grid cell is then written to the pivot sheet while a Helper records where
 * header items, subtotals, grand totals and the first data cell sit. Finally the pivot table
 * definition is filled: sorted item sets from prepareItemsInfo back the axis fields, and the
 * recorded headers become layout items whose indexes point into those sets.
 */
package org.zkoss.pivot.util;

import io.obrifen.model.CellRegion;
import io.obrifen.model.SBook;
import io.obrifen.model.SCell;
import io.obrifen.model.SCellStyle;
import io.obrifen.model.SPivotDataField;
import io.obrifen.model.SPivotField;
import io.obrifen.model.SPivotLayoutItem;
import io.obrifen.model.SPivotTable;
import io.obrifen.model.SSheet;
import io.obrifen.model.SubtotalFunction;
import io.obrifen.model.impl.PivotDataFieldImpl;
import io.obrifen.model.impl.PivotFieldImpl;
import io.obrifen.model.impl.PivotItemImpl;
import io.obrifen.model.impl.PivotTableImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.GroupHandler;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.impl.StandardCalculator;
import org.zkoss.pivot.impl.TabularPivotField;
import org.zkoss.pivot.util.poi.CellStyleConfigurator;
import org.zkoss.pivot.util.poi.StyleFactory;

/**
 * The actual xlsx file exporter, not exposed to outside
 */
class XSSFExporter {
    private final SBook _book;
    private final PivotExportContext _context;
    private final CellStyleConfigurator _styleConfig;
    /**
     * Maps each data format string to the one cell style made for it, so cells with the same
     * format share a style; it stays null when no style config is given.
     */
    private HashMap<String, SCellStyle> _dataFormatStyleCache = null;
    /**
     * Source columns keyed by field name in column order, after number widening and grouping;
     * writeSourceData fills it, and prepareItemsInfo reads it later, so export must call them in
     * that order.
     */
    private LinkedHashMap<String, List<Object>> _rawData;
    private StyleFactory _styleFactory;

    /**
     * The style cache and StyleFactory exist only when a style config is given;
     * uniqueDataFormatCellStyle is reached only through setDataFormat, which needs a non-null
     * format and so a non-null _styleConfig.
     */
    XSSFExporter(SBook book, PivotExportContext context, CellStyleConfigurator styleConfig) {
        _book = book;
        _context = context;
        _styleConfig = styleConfig;
        if(_styleConfig != null) {
            _dataFormatStyleCache = new HashMap<>();
            _styleFactory = new StyleFactory(_book);
        }
    }

    /**
     * Turns the row-major source data into one list per column, keyed in the order of columns.
     * Every Number becomes a Double, so later equality checks such as itemIndex compare values of
     * one type: Integer 3 and Long 3 both end up as 3.0. A row must not hold more values than
     * there are columns, or iter.next() throws NoSuchElementException; a shorter row leaves the
     * trailing columns shorter.
     */
    private static LinkedHashMap<String, List<Object>> cloneRawData(Iterable<? extends List<?>> srcData,
                                                      Iterable<String> columns) {
        LinkedHashMap<String, List<Object>> cache = new LinkedHashMap<>();
        for(String c : columns) {
            cache.put(c, new ArrayList<>());
        }
        for(List<?> row : srcData) {
            // A fresh iterator per row pairs the row's values with column names by position.
            Iterator<String> iter = cache.keySet().iterator();
            for(Object o : row) {
                String column = iter.next();
                if(o instanceof Number) {
                    cache.get(column).add(((Number) o).doubleValue());
                } else {
                    cache.get(column).add(o);
                }
            }
        }
        return cache;
    }

    /**
     * Fills _rawData, swaps grouped values in, writes everything to the data sheet and returns the
     * region it covers, which the pivot table uses as its source reference.
     */
    private CellRegion writeSourceData(SSheet sheet) {
        _rawData = cloneRawData(_context.getRawData(), _context.getRawColumns());

        // convert actual data to groups
        PivotField[] fields = _context.getAllFields();
        for(PivotField field : fields) {
            // DATA fields keep their raw values; row and column fields that have a GroupHandler
            // are replaced by group keys, so the data sheet and the item sets hold the same
            // grouped values as the pivot grid.
            if(field.getType() != PivotField.Type.DATA) {
                GroupHandler groupHandler = field.getGroupHandler();
                if(groupHandler != null) {
                    List<Object> column = _rawData.get(field.getFieldName());
                    List<Object> newColumn = new ArrayList<>(column.size());
                    for(Object data : column) {
                        newColumn.add(groupHandler.getGroup(data));
                    }
                    _rawData.put(field.getFieldName(), newColumn);
                }
            }
        }

        // write data
        int[] bound = writeRawData(_rawData, sheet);
        // The bound is {last column, row count}, and CellRegion takes rows before columns, so the
        // arguments are swapped: 3 columns of 5 values give {2, 5} and a region of rows 0 to 5
        // (header plus data) and columns 0 to 2.
        return new CellRegion(0, 0, bound[1], bound[0]);
    }

    //{column, row} bound
    private int[] writeRawData(LinkedHashMap<String, List<Object>> srcData, SSheet sheet) {
        int row = -1;
        int colIdx = 0;
        for(String field : srcData.keySet()) {
            sheet.getCell(0, colIdx).setStringValue(field);
            List<Object> column = srcData.get(field);
            row = column.size();
            for(int r = 0; r < column.size(); r++) {
                Object data = column.get(r);
                SCell cell = null;
                // Only numbers, strings, dates and calendars are written; null or any other value
                // leaves the cell empty and gets no data format.
                if(data instanceof Number) {
                    cell = sheet.getCell(r + 1, colIdx);
                    cell.setNumberValue(((Number) data).doubleValue());
                } else if(data instanceof String) {
                    cell = sheet.getCell(r + 1, colIdx);
                    cell.setStringValue((String) data);
                } else if(data instanceof Date) {
                    cell = sheet.getCell(r + 1, colIdx);
                    cell.setDateValue((Date) data);
                } else if(data instanceof Calendar) {
                    cell = sheet.getCell(r + 1, colIdx);
                    cell.setDateValue(((Calendar)data).getTime());
                }
                if(cell != null) {
                    setDataFormat(cell, field);
                }
            }
            colIdx++;
        }
        // colIdx has been incremented past the last column here, so it equals the number of
        // columns written.
        if(_context.getSheetConfig().isColumnAutoSize()) {
            Exports.autoSizeColumns(sheet, colIdx);
        }
        colIdx--;
        return new int[]{colIdx, row};
    }

    /**
     * Returns the data format as the field name parameter
     * @param fieldName the field name of the data format
     * @return the data format of the field name;
     *         or null if there is no data format returned by the {@link CellStyleConfigurator#getDataFormat(String)}
     *         or if the style config is not given
     */
    private String dataFormatOf(String fieldName) {
        // An empty format string counts as no format, the same as null.
        if(_styleConfig == null || fieldName == null) return null;
        String dataFormat = _styleConfig.getDataFormat(fieldName);
        return dataFormat == null || dataFormat.isEmpty() ? null : dataFormat;
    }

    /**
     * Sets the data format to cell as given fieldName,
     * provided that {@link #dataFormatOf} returns non-null value for the fieldName
     * @param cell a cell object to apply the data format
     * @param fieldName the field name of the cell object for the data format
     */
    private void setDataFormat(SCell cell, String fieldName) {
        String dataFormat = dataFormatOf(fieldName);
        if(dataFormat != null)
            cell.setCellStyle(uniqueDataFormatCellStyle(dataFormat));
    }

    /**
     * Returns a unique cell style for the dataFormat in the book, cached per data format
     * @param dataFormat a data format
     * @return a cell style with the data format
     */
    private SCellStyle uniqueDataFormatCellStyle(String dataFormat) {
        // Style lookup is keyed by the format string alone.
        SCellStyle dataFormatCellStyle = _dataFormatStyleCache.get(dataFormat);
        if(dataFormatCellStyle == null) {
            dataFormatCellStyle = _styleFactory.createCellStyle(dataFormat);
            _dataFormatStyleCache.put(dataFormat, dataFormatCellStyle);
        }
        return dataFormatCellStyle;
    }

    /**
     * A null label leaves the cell untouched instead of writing an empty value.
     */
    private static void setString(SCell cell, String label) {
        if(label != null) {
            cell.setStringValue(label);
        }
    }

    /**
     * For each field's source column, compares string values ignoring case and throws
     * ExcelUnreadableException on the first pair that match ignoring case but differ exactly, such
     * as "Apple" and "APPLE". The map keeps the first spelling seen for each upper-cased key.
     * Non-string values are skipped, and every field must be a TabularPivotField or the cast
     * fails.
     */
    private void checkIfExcelUnreadable(PivotField[] pfs) throws ExcelUnreadableException {
        Iterable<? extends List<?>> rawdata = _context.getRawData();
        for (PivotField pf: pfs) {
            TabularPivotField tpf = (TabularPivotField) pf;
            int idx = tpf.getSourceDataIndex();
            Map<String, String> map = new HashMap<>();
            for(List<?> row : rawdata) {
                Object obj = row.get(idx);
                if(!(obj instanceof String s)) continue;
                String key = s.toUpperCase();
                if(!map.keySet().contains(key)) {
                    map.put(key, s);
                } else {
                    if(!map.get(key).equals(s)) {
                        throw new ExcelUnreadableException(
                                pf, map.get(key), s);
                    }
                }
            }
        }
    }

    /**
     * Runs the whole export; open is passed to every axis field as its show-detail flag. The order
     * matters: writeSourceData must run before prepareItemsInfo, and the grid walk must finish
     * before the Helper builds layout items.
     */
    void export(boolean open) throws IOException {
        PivotExportSheetConfig sheetConfig = _context.getSheetConfig();
        // A '!' in the data sheet name is rejected before any sheet is created, so a failed call
        // leaves the book unchanged.
        if (sheetConfig.getDataSheetName().indexOf('!') >= 0) {
            throw new IllegalArgumentException("Invalid sheet name: \"" + sheetConfig.getDataSheetName() + "\", "+
                    "the xlsx export does not support '!' in the data sheet name yet; use another name or the xlsx.static format");
        }

        // Runs before any sheet is created, so a case clash also leaves the book unchanged.
        checkIfExcelUnreadable(_context.getAllFields());



        final SSheet dataSheet = _book.createSheet(sheetConfig.getDataSheetName());
        final SSheet pivotSheet = _book.createSheet(sheetConfig.getPivotSheetName());

        // createSheet appends, so the data sheet comes first unless the pivot sheet is moved to
        // index 0.
        if (sheetConfig.getSheetOrder() == PivotExportSheetConfig.SheetOrder.PIVOT_FIRST) {
            _book.moveSheetTo(pivotSheet, 0);
        }
        if(sheetConfig.isDataSheetHidden()) {
            dataSheet.setSheetVisible(SSheet.SheetVisible.HIDDEN);
        }
        // The pivot sheet's index is looked up after any move, so it is the sheet that ends up
        // active.
        _book.setActiveSheetIndex(_book.getSheetIndex(pivotSheet));

        CellRegion sourceDataRef = writeSourceData(dataSheet);

        // convert context data to cell values
        final Helper helper = new Helper();
        int rbnd = _context.getSheetHeight(), cbnd = _context.getSheetWidth();
        for (int r = 0; r < rbnd; ++r) {
            for (int c = 0; c < cbnd; ++c) {
                final PivotExportCell pc = _context.getCell(r, c);
                if (pc == null)
                    continue;
                // key and type are reset for every cell, because only some cell types set them.
                Object key = null;
                SCell cell = pivotSheet.getCell(r, c);
                String type = null;
                switch (pc.getType()) {
                    case TITLE_DATA:
                    case TITLE_COLUMN:
                    case TITLE_ROW:
                        setString(cell, pc.getLabel());
                        break;
                    case DATA:
                        // The grid is walked row by row, so the first DATA cell met is the
                        // top-left data cell; its position becomes the location offsets set at the
                        // end.
                        if (!helper.hasFirstDataCell())
                            helper.setFirstDataCell(r, c);

                        Number value = pc.getValue();
                        if (value != null) {
                            cell.setNumberValue(value.doubleValue());
                            setDataFormat(cell, pc.getFieldName());
                        }
                        break;
                    case COLUMN:
                        key = pc.getKey();
                        // Dates are recorded as Date and numbers as Double, so itemIndex can find
                        // them by equals in the item sets built from _rawData, where numbers are
                        // Doubles too.
                        if (key instanceof Date d) {
                            helper.putColumnItem(r, c, d);
                            cell.setDateValue(d);
                            setDataFormat(cell, pc.getFieldName());
                        } else if (key instanceof Number) {
                            Double val = ((Number) key).doubleValue();
                            helper.putColumnItem(r, c, val);
                            cell.setNumberValue(val);
                        } else {
                            // For other keys the label, not the key, is recorded as the item
                            // value; a null key is recorded as null, so it matches a null entry in
                            // the item set.
                            helper.putColumnItem(r, c, key == null ? null : pc.getLabel());
                            setString(cell, pc.getLabel());
                        }
                        break;
                    case COLUMN_SUBTOTAL:
                        // The calculator sets the subtotal type string, such as "sum" or "countA";
                        // a calculator with no mapping stops the export.
                        type = subtotalItemType(pc.getCalcuator());
                        if (type == null)
                            throw new IllegalArgumentException("Expecting a subtotal item type");

                        setString(cell, pc.getLabel());
                        // A number key is looked up as a Double, like the COLUMN items.
                        key = pc.getKey();
                        helper.putColumnItem(r, c, key instanceof Number n ? n.doubleValue() : key, type);
                        break;
                    case COLUMN_DATA:
                        // Marks that the column axis carries data field labels, which makes
                        // buildColumnItems read its last header row as data items.
                        helper.setContainsColumnData(true);
                        helper.putColumnItem(r, c, pc.getLabel());
                        setString(cell, pc.getLabel());
                        break;
                    case COLUMN_GRAND_TOTAL:
                        // Grand total labels are counted in order; each becomes its own layout
                        // line with a "grand" type and its position as index.
                        helper.addColumnGrandTotal(pc.getLabel());
                        setString(cell, pc.getLabel());
                        break;
                    case ROW:
                        key = pc.getKey();
                        if (key instanceof Date d) {
                            helper.putRowItem(r, c, d);
                            cell.setDateValue(d);
                            setDataFormat(cell, pc.getFieldName());
                        } else if (key instanceof Number) {
                            Double val = ((Number) key).doubleValue();
                            helper.putRowItem(r, c, val);
                            cell.setNumberValue(val);
                        } else {
                            helper.putRowItem(r, c, key == null ? null : pc.getLabel());
                            setString(cell, pc.getLabel());
                        }
                        break;
                    case ROW_SUBTOTAL:
                        type = subtotalItemType(pc.getCalcuator());
                        if (type == null)
                            throw new IllegalArgumentException("Expecting a subtotal item type");

                        setString(cell, pc.getLabel());
                        key = pc.getKey();
                        helper.putRowItem(r, c, key instanceof Number n ? n.doubleValue() : key, type);
                        break;
                    case ROW_DATA:
                        helper.setContainsRowData(true);
                        helper.putRowItem(r, c, pc.getLabel());
                        setString(cell, pc.getLabel());
                        break;
                    case ROW_GRAND_TOTAL:
                        helper.addRowGrandTotal(pc.getLabel());
                        setString(cell, pc.getLabel());
                        break;
                }

                // Runs after the value and any data format are set, so the configurator sees the
                // cell as written and can restyle it by cell type.
                if (_styleConfig != null) {
                    if (_styleFactory != null) {
                        _styleConfig.config(pc.getType(), cell, _styleFactory);
                    }
                }
            }
        }

        // write the row field names as headers when data fields are on rows
        if (!_context.isDataFieldColumnOrient()) {
            PivotField[] rowFields = _context.getRowFields();
            // The header row index equals the number of column fields, and names go one column
            // right of each row field's position: with 2 column fields and 2 row fields the names
            // land in cells (2,1) and (2,2).
            int r = _context.getColumnFields().length;
            for (int i = 0; i < rowFields.length; i++) {
                pivotSheet.getCell(r, i + 1).setStringValue(rowFields[i].getFieldName());
            }
        }

        if (sheetConfig.isColumnAutoSize()) {
            Exports.autoSizeColumns(pivotSheet, _context.getSheetWidth());
        }

        // The pivot table spans the whole exported grid, from (0,0) to the last row and column the
        // context reports.
        CellRegion location = new CellRegion(0, 0, _context.getSheetHeight() - 1, _context.getSheetWidth() - 1);

        // The returned table must be a PivotTableImpl because the setters below exist only there.
        SPivotTable pivotTable = pivotSheet.addPivotTable("PivotTable1", dataSheet.getSheetName(), sourceDataRef, location);
        if (!(pivotTable instanceof PivotTableImpl impl))
            throw new IllegalStateException("Expecting PivotTableImpl, got " + pivotTable.getClass().getName());

        // Grand totals are shown only if the grid actually had grand total cells for that axis.
        impl.setShowGrandTotalRow(helper.hasRowGrandTotal());
        impl.setShowGrandTotalColumn(helper.hasColumnGrandTotal());
        impl.setStyle("PivotStyleLight16", true, true, false, false, true);
        impl.setDataOnRows(!_context.isDataFieldColumnOrient());

        // The item sets are built once and shared by the axis fields and the layout items, so the
        // item indexes in both agree.
        LinkedHashMap<PivotField, TreeSet<Object>> itemsInfo = prepareItemsInfo();
        setupAxisFields(impl, _context.getRowFields(), SPivotField.Axis.ROW, itemsInfo, open);
        setupAxisFields(impl, _context.getColumnFields(), SPivotField.Axis.COLUMN, itemsInfo, open);

        setupDataFields(impl);

        // Data field labels sit on the row axis when the data fields are not column-oriented, and
        // on the column axis otherwise; the flag tells toLayoutItems which axis may hold data
        // items.
        impl.setLayoutItems(
                toLayoutItems(helper.buildRowItems(), _context.getRowFields(), itemsInfo, !_context.isDataFieldColumnOrient()),
                toLayoutItems(helper.buildColumnItems(), _context.getColumnFields(), itemsInfo, _context.isDataFieldColumnOrient()));

        // Offsets are set only when the grid had at least one DATA cell.
        if (helper.hasFirstDataCell())
            impl.setLocationOffsets(1, helper.getFirstDataRow(), helper.getFirstDataColumn());
    }

    /**
     * Converts each header line from the Helper into one layout item. A line holding a typed item
     * (subtotal or grand total) yields a typed layout item with a single index. Otherwise each
     * position yields an item index for its depth, or a data field index for a data label, and
     * index 0 is stored as null. The third argument is the first non-null position when the line
     * has any null position, otherwise null.
     */
    private List<SPivotLayoutItem> toLayoutItems(List<List<PivotItemInfo>> lines, PivotField[] axisFields, LinkedHashMap<PivotField, TreeSet<Object>> itemsInfo, boolean dataOnThisAxis) {
        final PivotField[] dataFields = _context.getDataFields();
        Map<String, Integer> dataIndexes = null; // data field name -> index of dataFields
        // Data field indexes are needed only when this axis carries data labels and there is more
        // than one data field; with a single data field the axis has no data label level.
        if (dataOnThisAxis && dataFields.length > 1) { // place data fields on this axis
            dataIndexes = new HashMap<>(); // data field name -> index of dataFields
            for (int i = 0; i < dataFields.length; ++i)
                dataIndexes.put(dataFields[i].getFieldName(), i);
        }

        List<SPivotLayoutItem> out = new ArrayList<>();
        for (List<PivotItemInfo> line: lines) {
            // check if sum / count row / column
            PivotItemInfo nonData = getNonDataTypeItem(line);
            if (nonData != null) {
                // A grand total uses its own position among grand totals; a subtotal uses the
                // sorted index of its value at its depth. Depth 0 is passed as null, as is index
                // 0.
                int index = "grand".equals(nonData.getType()) ? nonData.getIndex()
                        : itemIndex(axisFields, itemsInfo, nonData.getDepth(), nonData.getValue());
                out.add(new SPivotLayoutItem(nonData.getType(), null, nonData.getDepth() > 0 ? nonData.getDepth() : null, Collections.singletonList(index > 0 ? (Integer) index: null)));
                continue;
            }

            // A null position means the header cell at that depth was left blank for this line;
            // any null sets repeats, and firstIndex becomes the first position with an item.
            boolean repeats = false;
            Integer firstIndex = null;
            Integer dataFieldIndex = null;
            List<Integer> xs = new ArrayList<>();
            for (int i = 0; i < line.size(); ++i) {
                final PivotItemInfo item = line.get(i);
                if (item == null) {
                    repeats = true;
                    continue;
                }

                if (firstIndex == null)
                    firstIndex = i;

                // An ordinary item's position in the line equals its depth, so i selects the axis
                // field whose item set is searched.
                if (item.getDepth() >= 0) { // ordinary item
                    int idx = itemIndex(axisFields, itemsInfo, i, item.getValue());
                    if (idx < 0)
                        throw new IllegalArgumentException("can\'t find item: " + item.getValue());

                    xs.add(idx > 0 ? (Integer) idx : null); // index 0 is written as null
                } else { // depth = -2 (data)
                    // A data label on an axis not chosen for data fields, or with only one data
                    // field, fails here.
                    if (dataIndexes == null)
                        throw new IllegalStateException("No data field axis for item: " + item.getValue());

                    Integer idx = dataIndexes.get(String.valueOf(item.getValue()));
                    if (idx == null)
                        throw new IllegalArgumentException("can\'t find item: " + item.getValue());

                    // dataFieldIndex keeps the last nonzero data index in the line; a line whose
                    // data label is the first data field leaves it null.
                    if (idx > 0) { // idx = 0 means omitting itemInfo
                        dataFieldIndex = idx;
                        xs.add(idx);
                    } else {
                        xs.add(null);
                    }
                }
            }

            // Example: line [null, B] with B at sorted index 2 gives xs [2], repeats true,
            // firstIndex 1, so the item carries 1; line [A, B] gives null there.
            out.add(new SPivotLayoutItem(null, dataFieldIndex, repeats && firstIndex != null ? firstIndex : null, xs));
        }
        return out;
    }

    /**
     * Returns the position of value in the sorted item set of the axis field at depth, matched by
     * equals, or -1 when the depth is out of range, the field has no set or the value is absent.
     * The scan is linear, so each call costs the size of that set.
     */
    private static int itemIndex(PivotField[] axisFields, LinkedHashMap<PivotField, TreeSet<Object>> itemsInfo, int depth, Object value) {
        if (depth < 0 || depth >= axisFields.length)
            return -1;

        final TreeSet<Object> items = itemsInfo.get(axisFields[depth]);
        if (items == null)
            return -1;

        int i = 0;
        for (Object o: items) {
            if ((o == null) ? value == null : o.equals(value))
                return i;

            ++i;
        }
        return -1;
    }

    /**
     * Returns the first non-null item that carries a type; builders stop a line at its first typed
     * item, so a line holds at most one.
     */
    private static PivotItemInfo getNonDataTypeItem(List<PivotItemInfo> items) {
        for (PivotItemInfo info: items) {
            if (info != null && info.getType() != null)
                return info;
        }
        return null;
    }

    /**
     * Every field reaching here must be a TabularPivotField; other kinds fail the cast.
     */
    private static int sourceIndex(PivotField field) {
        return ((TabularPivotField) field).getSourceDataIndex();
    }

    /**
     * Adds one pivot field per given field in array order, bound to its source column index. Items
     * come from the shared sorted sets, and each field gets the data format of its name as its
     * number format.
     */
    private void setupAxisFields(PivotTableImpl pivotTable, PivotField[] fields, SPivotField.Axis axis, LinkedHashMap<PivotField, TreeSet<Object>> itemsInfo, boolean open) {
        for (PivotField tf: fields) {
            PivotFieldImpl field = new PivotFieldImpl(tf.getFieldName(), sourceIndex(tf));
            field.setAxis(axis);
            // Row fields are set to non-outline form; column fields keep the default.
            if (axis == SPivotField.Axis.ROW)
                field.setOutline(false);

            setupSubtotals(tf.getSubtotals(), field);
            setupItems(itemsInfo.get(tf), field, open);
            field.setNumberFormat(dataFormatOf(tf.getFieldName()));

            pivotTable.addField(field);
        }
    }

    /**
     * Adds one data field per context data field, in order; the summary must be a
     * StandardCalculator, and its mapping in toSubtotal decides the aggregate.
     */
    private void setupDataFields(PivotTableImpl pivotTable) {
        for (PivotField pf: _context.getDataFields()) {
            Calculator summary = pf.getSummary();
            if (!(summary instanceof StandardCalculator))
                throw new IllegalArgumentException("Expecting StandardCalculator");

            PivotDataFieldImpl dataField = new PivotDataFieldImpl(pf.getFieldName(), sourceIndex(pf));
            dataField.setSubtotal(toSubtotal((StandardCalculator) summary));
            dataField.setNumberFormat(dataFormatOf(pf.getFieldName()));

            pivotTable.addDataField(dataField);
        }
    }

    /**
     * Maps a calculator to a data field aggregate. COUNT maps to COUNT while COUNT_NUMBER maps to
     * COUNT_NUMS, and SUM_OR_COUNT becomes SUM. Any other constant throws.
     */
    private static SPivotDataField.Subtotal toSubtotal(StandardCalculator calculator) {
        return switch (calculator) {
            case SUM, SUM_OR_COUNT -> SPivotDataField.Subtotal.SUM;
            case COUNT -> SPivotDataField.Subtotal.COUNT;
            case AVERAGE -> SPivotDataField.Subtotal.AVERAGE;
            case MAX -> SPivotDataField.Subtotal.MAX;
            case MIN -> SPivotDataField.Subtotal.MIN;
            case COUNT_NUMBER -> SPivotDataField.Subtotal.COUNT_NUMS;
            case STD_DEV -> SPivotDataField.Subtotal.STDEV;
            case STD_DEV_P -> SPivotDataField.Subtotal.STDEVP;
            case VARIANCE -> SPivotDataField.Subtotal.VAR;
            case VARIANCE_P -> SPivotDataField.Subtotal.VARP;
            default -> throw new IllegalArgumentException("Unsupported calculator: " + calculator.getLabel());
        };
    }

    /**
     * Item indexes follow the set's comparator order, the same order itemIndex counts in, so
     * layout item indexes point at the matching items. Calendar values are stored as their Date.
     */
    private static void setupItems(TreeSet<Object> items, PivotFieldImpl field, boolean open) {
        int index = 0;
        for (Object item: items)
            field.addItem(new PivotItemImpl(index++, item instanceof Calendar ? ((Calendar) item).getTime() : item));

        field.setShowDetail(open);
    }

    /**
     * No calculators turns subtotals off. Otherwise each must be a StandardCalculator; constants
     * with no subtotal function are dropped, so subtotals can be turned on with an empty function
     * set.
     */
    private static void setupSubtotals(Calculator[] calculators, PivotFieldImpl field) {
        if (calculators == null || calculators.length == 0) {
            field.setShowSubtotals(false);
        } else {
            final Set<SubtotalFunction> functions = EnumSet.noneOf(SubtotalFunction.class);
            for (Calculator c: calculators) {
                if (!(c instanceof StandardCalculator))
                    throw new IllegalArgumentException("Expecting StandardCalculator");

                final SubtotalFunction function = toSubtotalFunction((StandardCalculator) c);
                if (function != null)
                    functions.add(function);
            }

            field.setShowSubtotals(true);
            field.setSubtotals(functions);
        }
    }

    /**
     * Unlike toSubtotal, COUNT becomes COUNTA and COUNT_NUMBER becomes COUNT, and unmapped
     * constants give null instead of throwing.
     */
    private static SubtotalFunction toSubtotalFunction(StandardCalculator calculator) {
        return switch (calculator) {
            case SUM, SUM_OR_COUNT -> SubtotalFunction.SUM;
            case COUNT -> SubtotalFunction.COUNTA;
            case AVERAGE -> SubtotalFunction.AVERAGE;
            case MAX -> SubtotalFunction.MAX;
            case MIN -> SubtotalFunction.MIN;
            case COUNT_NUMBER -> SubtotalFunction.COUNT;
            case STD_DEV -> SubtotalFunction.STDEV;
            case STD_DEV_P -> SubtotalFunction.STDEVP;
            case VARIANCE -> SubtotalFunction.VAR;
            case VARIANCE_P -> SubtotalFunction.VARP;
            default -> null;
        };
    }

    /**
     * Gives the type string stored with subtotal header items and written as the layout item type.
     * A calculator that is not a StandardCalculator, or a constant with no mapping, gives null,
     * and export then throws.
     */
    private static String subtotalItemType(Calculator calculator) {
        if (!(calculator instanceof StandardCalculator))
            return null;

        return switch ((StandardCalculator) calculator) {
            case SUM, SUM_OR_COUNT -> "sum";
            case COUNT -> "countA";
            case AVERAGE -> "avg";
            case MAX -> "max";
            case MIN -> "min";
            case COUNT_NUMBER -> "count";
            case STD_DEV -> "stdDev";
            case STD_DEV_P -> "stdDevP";
            case VARIANCE -> "var";
            case VARIANCE_P -> "varP";
            default -> null;
        };
    }

    /**
     * Builds, for every field, the set of distinct values in its processed source column, ordered
     * by the field's comparator. Values equal under the comparator collapse into one entry. It
     * reads _rawData, so writeSourceData must have run first.
     */
    private LinkedHashMap<PivotField, TreeSet<Object>> prepareItemsInfo() {
        final LinkedHashMap<PivotField, TreeSet<Object>> itemsInfo = new LinkedHashMap<>();
        PivotField[] fields = _context.getAllFields();
        for (PivotField tpf : fields) {
            if (!(tpf instanceof TabularPivotField))
                throw new IllegalArgumentException("Expecting TabularPivotField");

            TreeSet<Object> set = new TreeSet<>(((TabularPivotField) tpf).getComparator());
            set.addAll(_rawData.get(tpf.getFieldName()));
            itemsInfo.put(tpf, set);
        }
        return itemsInfo;
    }

    /**
     * Collects header positions from the grid walk and turns them into ordered header lines for
     * toLayoutItems; its state is valid only after export has visited every cell.
     */
    private class Helper {
        /**
         * -1 marks that no DATA cell has been seen yet.
         */
        int _firstDataRow = -1;
        int _firstDataCol = -1;
        /**
         * Row items are keyed by sheet row, then by column within the row; column items by sheet
         * column, then by row. TreeMap keeps the lines in sheet order.
         */
        TreeMap<Integer, HashMap<Integer, ItemWrapper>> rowItems = new TreeMap<Integer, HashMap<Integer, ItemWrapper>>();
        TreeMap<Integer, HashMap<Integer, ItemWrapper>> colItems = new TreeMap<Integer, HashMap<Integer, ItemWrapper>>();
        /**
         * Created on the first grand total label, so null and empty both mean none.
         */
        ArrayList<String> _rowGrandTotal, _columnGrandTotal;

        /**
         * Set when a ROW_DATA or COLUMN_DATA cell is seen; the last header level of that axis is
         * then read as data labels.
         */
        boolean _containsRowData, _containsColumnData;

        boolean hasFirstDataCell() {
            return _firstDataRow >= 0 && _firstDataCol >= 0;
        }

        int getFirstDataRow() {
            return _firstDataRow;
        }

        int getFirstDataColumn() {
            return _firstDataCol;
        }

        public void setContainsRowData(boolean b) {
            _containsRowData = b;
        }
        boolean isContainsRowData() {
            return _containsRowData;
        }

        public void setContainsColumnData(boolean b) {
            _containsColumnData = b;
        }
        boolean isContainsColumnData() {
            return _containsColumnData;
        }

        void setFirstDataCell(int row, int col) {
            _firstDataRow = row;
            _firstDataCol = col;
        }

        void putRowItem(int row, int col, Object val) {
            getRowItemMap(row).put(col, new ItemWrapper(val, null));
        }

        void putRowItem(int row, int col, Object val, String type) {
            getRowItemMap(row).put(col, new ItemWrapper(val, type));
        }

        private HashMap<Integer, ItemWrapper> getRowItemMap(int row) {
            HashMap<Integer, ItemWrapper> map = rowItems.get(row);
            if (map == null)
                rowItems.put(row, map = new HashMap<>());
            return map;
        }

        void putColumnItem(int row, int col, Object val) {
            getColumnItemMap(col).put(row, new ItemWrapper(val, null));
        }

        void putColumnItem(int row, int col, Object val, String type) {
            getColumnItemMap(col).put(row, new ItemWrapper(val, type));
        }

        private HashMap<Integer, ItemWrapper> getColumnItemMap(int col) {
            HashMap<Integer, ItemWrapper> map = colItems.get(col);
            if (map == null)
                colItems.put(col, map = new HashMap<>());
            return map;
        }

        public void addColumnGrandTotal(String label) {
            if(_columnGrandTotal == null)
                _columnGrandTotal = new ArrayList<>();
            _columnGrandTotal.add(label);
        }

        /**
         * Builds one line per grid column that holds column items, reading header rows 1 to size,
         * and then adds one single-item "grand" line per column grand total label in order. The
         * last row becomes a data label with depth -2 when the column axis carries data labels. A
         * line stops at its first typed item, so a subtotal ends its line early.
         */
        List<List<PivotItemInfo>> buildColumnItems() {
            int size = getColumnItemSize();

            List<List<PivotItemInfo>> lists = new ArrayList<>();
            for(Integer col : colItems.keySet()) {
                ArrayList<PivotItemInfo> list = new ArrayList<>(size);
                lists.add(list);
                HashMap<Integer, ItemWrapper> map = colItems.get(col);
                // Example: 2 column fields with data labels on columns gives size 3; rows 1 and 2
                // become depths 0 and 1, and row 3 is the data label.
                for(int r = 1; r < size + 1; r++) {
                    ItemWrapper wrap = map.get(r);
                    if(isContainsColumnData() && r == size) {
                        list.add(new PivotItemInfo(wrap.type, wrap.val, -2));
                    } else if(wrap != null) {
                        // Header rows start at 1, depths at 0.
                        list.add(new PivotItemInfo(wrap.type, wrap.val, r - 1));
                    } else {
                        list.add(null);
                    }
                    // Stops the line at a subtotal; deeper rows under it are not added.
                    if(wrap != null && wrap.type != null)
                        break;
                }
            }

            if(_columnGrandTotal != null) {
                for (int i = 0; i < _columnGrandTotal.size(); i++) {
                    String str = _columnGrandTotal.get(i);
                    List<PivotItemInfo> infos = new ArrayList<>();
                    infos.add(new PivotItemInfo("grand", str, 0, i));
                    lists.add(infos);
                }
            }
            return lists;
        }

        public void addRowGrandTotal(String label) {
            if(_rowGrandTotal == null)
                _rowGrandTotal = new ArrayList<>();
            _rowGrandTotal.add(label);
        }

        boolean hasRowGrandTotal() {
            return _rowGrandTotal != null && !_rowGrandTotal.isEmpty();
        }

        boolean hasColumnGrandTotal() {
            return _columnGrandTotal != null && !_columnGrandTotal.isEmpty();
        }

        /**
         * Same as buildColumnItems, but reads header columns 0 to rowItemSize - 1 of each recorded
         * row, and the column index is the depth directly.
         */
        List<List<PivotItemInfo>> buildRowItems() {
            int rowItemSize = getRowItemSize();

            List<List<PivotItemInfo>> lists = new ArrayList<>();
            for(Integer row : rowItems.keySet()) {
                ArrayList<PivotItemInfo> list = new ArrayList<>(rowItemSize);
                lists.add(list);
                HashMap<Integer, ItemWrapper> map = rowItems.get(row);
                for(int c = 0; c < rowItemSize; c++) {
                    ItemWrapper wrap = map.get(c);
                    // The last header column becomes a data label with depth -2 when the row axis
                    // carries data labels.
                    if(isContainsRowData() && c == rowItemSize - 1) {
                        list.add(new PivotItemInfo(wrap.type, wrap.val, -2));
                    } else if(wrap != null) {
                        list.add(new PivotItemInfo(wrap.type, wrap.val, c));
                    } else {
                        list.add(null);
                    }
                    if(wrap != null && wrap.type != null)
                        break;
                }
            }

            if(_rowGrandTotal != null) {
                for (int i = 0; i < _rowGrandTotal.size(); i++) {
                    String str = _rowGrandTotal.get(i);
                    List<PivotItemInfo> infos = new ArrayList<>();
                    infos.add(new PivotItemInfo("grand", str, 0, i));
                    lists.add(infos);
                }
            }
            return lists;
        }

        /**
         * Header rows per column line: one per column field, plus one for data labels when data
         * fields are on columns and there are two or more; 2 column fields with 3 data fields
         * gives 3, with 1 data field gives 2.
         */
        private int getColumnItemSize() {
            PivotField[] columnFields = _context.getColumnFields();
            PivotField[] dataFields = _context.getDataFields();

            return _context.isDataFieldColumnOrient() ?
                    columnFields.length + (dataFields.length > 1 ? 1 : 0) : columnFields.length;
        }

        /**
         * Header columns per row line: one per row field, plus one for data labels when data
         * fields are on rows and there are two or more.
         */
        private int getRowItemSize() {
            PivotField[] rowFields = _context.getRowFields();
            PivotField[] dataFields = _context.getDataFields();

            return _context.isDataFieldColumnOrient() ?
                    rowFields.length : rowFields.length + (dataFields.length > 1 ? 1 : 0);
        }
    }

    /**
     * Holds a recorded header value and its type, which is null for ordinary and data items and a
     * subtotal type string for subtotals.
     */
    class ItemWrapper {
        Object val;
        String type;
        ItemWrapper(Object val, String type) {
            this.val = val;
            this.type = type;
        }
    }

    /**
     * One position in a header line: type is null, a subtotal type or "grand"; depth is the header
     * level, or -2 for a data label.
     */
    private static final class PivotItemInfo {
        private final String _type;
        private final Object _value;
        /**
         * index is set only for grand totals, as the label's position among them; it is 0 for
         * every other item.
         */
        private final int _depth, _index;

        PivotItemInfo(String type, Object value, int depth) {
            this(type, value, depth, 0);
        }
        PivotItemInfo(String type, Object value, int depth, int index) {
            _type = type;
            _value = value;
            _depth = depth;
            _index = index;
        }

        String getType() {
            return _type;
        }

        Object getValue() {
            return _value;
        }

        int getDepth() {
            return _depth;
        }

        int getIndex() {
            return _index;
        }
    }
}
