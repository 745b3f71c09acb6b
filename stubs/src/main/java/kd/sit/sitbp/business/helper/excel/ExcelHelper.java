// Stand-in for the SIT base platform's Excel helper (kd.sit.sitbp): writes rows (maps by column key) into an
// export workbook with POI and stores workbooks (or a zip of them) through the file service.
package kd.sit.sitbp.business.helper.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;
import standin.Values;

public final class ExcelHelper {
    private ExcelHelper() {
    }

    public static Workbook writeData(WorkbookInfo info, DataBatch<Map<String, Object>> batch, ExportResult result) {
        return writeData(info, batch.getDataList(), result);
    }

    /** Writes the header (once) and one row per datum; a datum that is not a map is an error. */
    public static Workbook writeData(WorkbookInfo info, List<?> data, ExportResult result) {
        synchronized (info) {
            Sheet sheet = info.getSheet();
            List<String[]> columns = info.getColumns();
            if (sheet.getRow(info.getHeaderRow()) == null) {
                Row header = sheet.createRow(info.getHeaderRow());
                for (int i = 0; i < columns.size(); i++) {
                    header.createCell(i).setCellValue(columns.get(i)[1]);
                }
            }
            for (Object datum : data) {
                if (!(datum instanceof Map)) {
                    result.addError("not a row: " + datum);
                    continue;
                }
                Row row = sheet.createRow(info.takeRow());
                for (int i = 0; i < columns.size(); i++) {
                    Object v = ((Map<?, ?>) datum).get(columns.get(i)[0]);
                    if (v instanceof Number) {
                        row.createCell(i).setCellValue(((Number) v).doubleValue());
                    } else if (v != null) {
                        row.createCell(i).setCellValue(Values.format(v));
                    }
                }
            }
            return info.getWorkbook();
        }
    }

    /** Stores the workbook under the file name and returns its url. */
    public static String storeFile(Workbook workbook, String fileName) {
        return upload(fileName, bytes(workbook));
    }

    /** Stores the workbooks (by file name) as one zip and returns its url. */
    public static String storeZipFile(Map<String, Workbook> workbooks, String zipName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, Workbook> e : workbooks.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(bytes(e.getValue()));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new KDBizException("zip failed: " + e.getMessage());
        }
        return upload(zipName, out.toByteArray());
    }

    private static byte[] bytes(Workbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
        } catch (IOException e) {
            throw new KDBizException("workbook write failed: " + e.getMessage());
        }
        return out.toByteArray();
    }

    private static String upload(String fileName, byte[] content) {
        return FileServiceFactory.getAttachmentFileService().upload("export/" + fileName, new ByteArrayInputStream(content));
    }
}
