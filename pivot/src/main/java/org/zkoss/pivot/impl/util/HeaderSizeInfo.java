/*
 * Reads the data, row and column fields from the model and works out how many leading header slots
 * come before the paged data on each axis. It then builds one size filler per header tree, each
 * asking the given renderer for row or column sizes. Only the filler on the side named by the
 * orientation treats the data fields as its own headers.
 */
package org.zkoss.pivot.impl.util;

import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotField.Type;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotModel;
import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.Pivottable;

/**
 * <dl>
 * <dt>Responsible for:</dt>
 * <dd>Compute the display offsets for rows and columns</dd>
 * <dd>Hold one {@code HeaderSizeFiller} for the row tree and one for the column tree</dd>
 * </dl>
 */
public class HeaderSizeInfo {
  private final int _rowDispOffset;
  private final int _colDispOffset;
  private final HeaderSizeFiller _rowFiller;
  private final HeaderSizeFiller _colFiller;
  
  public HeaderSizeInfo(
      Pivottable table, PivotRenderer renderer,
      PivotModel model, boolean isColumnOrient) {
    PivotField[] dataPF = model.getFields(Type.DATA);
    PivotField[] rowPF = model.getFields(Type.ROW);
    PivotField[] colPF = model.getFields(Type.COLUMN);
    
    // display offsets are at least 1, plus one for the data field headers
    int rowDispOffset = Math.max(colPF.length, 1);
    int colDispOffset = Math.max(rowPF.length, 1);
    // With more than one data field, their header labels need an extra slot on the oriented side.
    // For example, column orientation with 3 column fields and 2 data fields gives a row offset of
    // 4.
    if (dataPF.length > 1) {
      if (isColumnOrient && colPF.length > 0) {
        ++rowDispOffset;
      } else if (!isColumnOrient && rowPF.length > 0) {
        ++colDispOffset;
      }
    }
    _rowDispOffset = rowDispOffset;
    _colDispOffset = colDispOffset;
    
    // The row filler reserves one slot more than the row offset, and it uses data-field sizes only
    // when the table is not column oriented.
    _rowFiller =
        new HeaderSizeFiller(dataPF, !isColumnOrient, rowDispOffset + 1, model.getRowHeaderTree()) {
      @Override
      protected int getRenderSize(PivotHeaderContext headerCtx, PivotField dataField) {
        return renderer.getRowSize(table, headerCtx, dataField);
      }

      @Override
      protected PivotField getOffsetField(int offsetIndex) {
        // index 0 has no field; the following indices map to column fields
        return offsetIndex == 0
            || offsetIndex > colPF.length ?
                null :
                  colPF[offsetIndex - 1];
      }
    };
    _colFiller = 
        new HeaderSizeFiller(dataPF, isColumnOrient, colDispOffset, model.getColumnHeaderTree()) {
      @Override
      protected int getRenderSize(PivotHeaderContext headerCtx, PivotField dataField) {
        return renderer.getColumnSize(table, headerCtx, dataField);
      }

      // Any index past the last row field, such as the extra slot added for data-field headers,
      // has no field.
      @Override
      protected PivotField getOffsetField(int offsetIndex) {
        return offsetIndex >= rowPF.length ?
            null :
              rowPF[offsetIndex];
      }
    };
  }

  public HeaderSizeFiller getRowFiller() {
    return _rowFiller;
  }

  public HeaderSizeFiller getColumnFiller() {
    return _colFiller;
  }
  
  public int getRowDisplayOffset() {
    return _rowDispOffset;
  }

  public int getColumnDisplayOffset() {
    return _colDispOffset;
  }
}
