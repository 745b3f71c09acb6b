// Stand-in for the host platform's Excel sheet handler (kd.bos): receives the rows ExcelReader reads.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    private int rowCount;

    /** One row of the sheet: its number (1 for the first line) and its cell texts by column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }

    /** The number of rows of the sheet being read. */
    public int getRowCount() {
        return rowCount;
    }

    void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public abstract void handleRow(ParsedRow row);
}
