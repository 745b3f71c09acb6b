// Stand-in for the host platform's Excel reader (kd.bos): reads the first sheet of an .xlsx with POI and
// hands each row to the handler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.exception.KDException;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) {
        try (Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            handler.setRowCount(sheet.getPhysicalNumberOfRows());
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = fmt.formatCellValue(cell).trim();
                    if (!text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum() + 1, data));
            }
        } catch (IOException e) {
            throw new KDException("cannot read the Excel file: " + e.getMessage());
        }
    }
}
