// Stand-in for the SIT base platform's export workbook (kd.sit.sitbp): a POI workbook with one sheet, its file
// name, its columns (data key and header text) and the header row.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkbookInfo {
    private final String name;
    private final Workbook workbook = new XSSFWorkbook();
    private final Sheet sheet;
    private final List<String[]> columns = new ArrayList<>();
    private final int headerRow;
    private int nextRow;

    public WorkbookInfo(String name, int headerRow) {
        this.name = name;
        this.headerRow = Math.max(0, headerRow);
        this.sheet = workbook.createSheet(name == null || name.isEmpty() ? "Sheet1" : name);
        this.nextRow = this.headerRow + 1;
    }

    public void addColumn(String key, String header) {
        columns.add(new String[] {key, header});
    }

    public String fullName() {
        return name + ".xlsx";
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public List<String[]> getColumns() {
        return columns;
    }

    public int getHeaderRow() {
        return headerRow;
    }

    /** The next free data row (taken). */
    public synchronized int takeRow() {
        return nextRow++;
    }
}
