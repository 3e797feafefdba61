package org.zkoss.pivot.util;

/**
 * A configuration of the sheets in the exported workbook.
 */
public class PivotExportSheetConfig {


	/**
	 * Indicate the sheet order of exported workbook
	 */
	public enum SheetOrder{
		/**
		 * The data sheet will be the first one, then pivot sheet.
		 */
		DATA_FIRST,
		/**
		 * The pivot sheet will be the first one, then data sheet.
		 */
		PIVOT_FIRST
	}

	public static PivotExportSheetConfig DEFAULT_SHEET_CONFIG = new PivotExportSheetConfig(
			"Sheet0", "Sheet1", SheetOrder.DATA_FIRST, false, false
	);
	
	private String dataSheetName, pivotSheetName;
	private SheetOrder sheetOrder;
	private boolean dataSheetHidden, columnAutoSize;
	public PivotExportSheetConfig(String dataSheetName, String pivotSheetName, SheetOrder sheetOrder, boolean dataSheetHidden, boolean columnAutoSize) {

		checkSheetName(dataSheetName);
		checkSheetName(pivotSheetName);
		if (dataSheetName.equalsIgnoreCase(pivotSheetName)) {
			throw invalidSheetName(pivotSheetName, "the data sheet and the pivot sheet must have different names");
		}

		this.dataSheetName = dataSheetName;
		this.pivotSheetName = pivotSheetName;
		this.sheetOrder = sheetOrder;
		this.dataSheetHidden = dataSheetHidden;
		this.columnAutoSize = columnAutoSize;
	}
	private static final int MAX_SHEET_NAME_LENGTH = 31;
	private static final String FORBIDDEN_SHEET_NAME_CHARS = ":\\/?*[]\u0000\u0003";
	private static final String RESERVED_SHEET_NAME = "History";
    /**
     * Validates a sheet name against the rules of Excel.
     */
    private static void checkSheetName(String name) {
    	if(name == null || name.isEmpty()){
    		throw invalidSheetName(name, "it must not be empty");
    	}
    	if(name.length() > MAX_SHEET_NAME_LENGTH){
    		throw invalidSheetName(name, "it must not be longer than " + MAX_SHEET_NAME_LENGTH + " characters");
    	}
    	for(int i = 0; i < name.length(); i++) {
    		if(FORBIDDEN_SHEET_NAME_CHARS.indexOf(name.charAt(i)) >= 0) {
    			throw invalidSheetName(name, "it must not contain any of : \\ / ? * [ ], U+0000 or U+0003");
    		}
    	}
        if (name.startsWith("'") || name.endsWith("'"))
            throw invalidSheetName(name, "it must not start or end with an apostrophe");
        if (RESERVED_SHEET_NAME.equalsIgnoreCase(name))
            throw invalidSheetName(name, "it is reserved by Excel");
    }
    private static IllegalArgumentException invalidSheetName(String name, String reason) {
        return new IllegalArgumentException("Invalid sheet name: " +
        		(name == null ? null : ("\"" + name + "\"")) + ", " + reason);
    }
    
    /**
     * Returns the pivot sheet name in the excel workbook.
     */
	public String getPivotSheetName() {
		return pivotSheetName;
	}
	/**
	 * Returns the data sheet in the excel workbook.
	 */
	public String getDataSheetName() {
		return dataSheetName;
	}
	/**
	 * Returns how the sheets are arranged in the workbook
	 */
	public SheetOrder getSheetOrder() {
		return sheetOrder;
	}
	/**
	 * Returns if the data sheet is hidden in the excel workbook
	 */
	public boolean isDataSheetHidden() {
		return dataSheetHidden;
	}
	/**
	 * Returns if you want to auto-size the column width of the pivot/data
	 * sheet in exported xlsx
	 */
	public boolean isColumnAutoSize() {
		return columnAutoSize;
	}
	
}
