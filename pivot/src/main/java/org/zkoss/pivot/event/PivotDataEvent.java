package org.zkoss.pivot.event;

import org.zkoss.pivot.PivotModel;

/**
 * Represent an update for a rectangle structured source data
 *
 */
public class PivotDataEvent {
	public static final int UPDATE = 0;
	public static final int DELETE=-1;
	public static final int INSERT=1;
	
	/**
	 * These share the int space with row and column numbers. The shorter constructors pass the
	 * literal 3, which equals ALL_COLUMNS, as the column.
	 */
	public static final int HEADER_ROW = 2;
	public static final int ALL_COLUMNS = 3;
	
	private final PivotModel _model;
	private final int _type;
		
	private final int _firstRow;
	private final int _lastRow;
	private final int _column;
	
	public PivotDataEvent(PivotModel model){
		// Covers every row from 0 to Integer.MAX_VALUE, in all columns, as an UPDATE.
		this(model,0,Integer.MAX_VALUE , ALL_COLUMNS , UPDATE);
	}
	
	public PivotDataEvent(PivotModel model,int row){
		this(model, row, row, ALL_COLUMNS , UPDATE);
	}
	
	public PivotDataEvent(PivotModel model,int firstRow,int lastRow){
		this(model, firstRow, lastRow, ALL_COLUMNS ,UPDATE);
	}
	
	public PivotDataEvent(PivotModel model, int firstRow, int lastRow, int column){
		this(model, firstRow, lastRow, column, UPDATE);
	}

	/**
	 * @param firstRow the row number of the beginning of available data 
	 * @param lastRow the row number of the end of available data
	 * @param column the changed column
	 * @param type the type of the change
	 */
	public PivotDataEvent(PivotModel model, int firstRow, int lastRow, int column, int type){
		_model = model;
		_firstRow = firstRow;
		_lastRow = lastRow;
		_column = column;
		_type = type;
	}
	
	public PivotModel getPivotModel(){
		return _model;
	}
	public int getFirstRow(){
		return _firstRow;
	}
	public int getLastRow(){
		return _lastRow;
	}
	public int getColumn(){
		return _column;
	}
	public int getType(){
		return _type;
	}
}
