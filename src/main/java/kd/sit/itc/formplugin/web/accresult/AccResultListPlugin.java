/*
 * Supports the accumulation result list. packageData formats the result value column with a
 * precision chosen by data type and with the accumulator's rounding mode. Hyperlink clicks and the
 * new operation open itc_accresult in a new tab. beforeDoOperation checks the new, modify, import
 * and delete operations before they run. Closing the import dialog refreshes the list.
 * afterExportFile reopens the exported workbook and writes the list's instance count and result
 * value into it.
 */
package kd.sit.itc.formplugin.web.accresult;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.accresult.AccResultHelper;
import kd.sit.itc.business.taxtaskguide.task.SitLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.DataPrecisionEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AccResultListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(AccResultListPlugin.class);

    /**
     * Action id that links the import dialog's close callback to the refresh in closedCallBack.
     */
    private static final String CALLBACK_IMPORT = "callBack_import";

    @Override
    public void packageData(PackageDataEvent event) {
        ColumnDesc columnDesc = (ColumnDesc) event.getSource();
        // Only the resultvalue column is reformatted; all other columns keep the platform
        // formatting.
        if ("resultvalue".equals(columnDesc.getFieldKey())) {
            // Two decimals is the default. It stays when the data type is neither amount nor
            // number, or when an amount row has no currency.
            int precision = 2;
            DynamicObject rowData = event.getRowData();

            long dataTypeId = rowData.getLong("accumulator.datatype.id");
            if (SitDataTypeEnum.AMOUNT == SitDataTypeEnum.getEnumById(dataTypeId)){
                DynamicObject currency = rowData.getDynamicObject("currency");
                if (Objects.nonNull(currency)){
                    // Amounts use the currency's amtprecision. For example, with precision 0, a
                    // value of 12.5 is shown as a whole number, rounded by the accumulator's mode.
                    precision = currency.getInt("amtprecision");
                }
            } else if (SitDataTypeEnum.NUMBER == SitDataTypeEnum.getEnumById(dataTypeId)){
                long dataPrecisionId = rowData.getLong("accumulator.dataprecision.id");
                // Plain numbers take their scale from the accumulator's data precision setting.
                precision = DataPrecisionEnum.scaleById(dataPrecisionId);
            }
            BigDecimal resultValue = rowData.getBigDecimal("resultvalue");
            // Rounding only changes the displayed text. The stored value is not modified, because
            // the result goes only to setFormatValue.
            BigDecimal roundedValue = resultValue.setScale(precision,
                    RoundingMode.valueOf(DataRoundEnum.roundById(rowData.getLong("accumulator.dataround.id"))));
            // toPlainString avoids exponent notation, so a value scaled to 1E+3 is shown as
            // "1000".
            event.setFormatValue(roundedValue.toPlainString());
        }
    }

    // 以新增状态打开累加结果页面
    private void openAddNewAccResultPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("itc_accresult");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The op custom param tells the opened form how it was reached: "addnewaccresult" here,
        // "hyper" from the hyperlink.
        formShowParameter.setCustomParam("op", "addnewaccresult");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        // Reached only from beforeDoOperation, after hasPerm has returned true.
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // ”累加器编号“超链接以编辑态打开点击的那条累加结果
        if ("accumulator_number".equals(fieldName)) {
            // Cancelling the default link handling means only the edit form below opens.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();

            // The focused row's primary key identifies the record. It is cast straight to Long.
            Long pkId = (Long) billList.getFocusRowPkId();
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("itc_accresult");
            baseShowParameter.setPkId(pkId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setCustomParam("op", "hyper");
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
            this.getView().showForm(baseShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("new".equals(operateKey)) {
            // The standard new operation is always cancelled. With permission, a log entry is
            // written and the add-new form opens; otherwise an error notification is shown.
            args.setCancel(true);
            final long userId = RequestContext.get().getCurrUserId();
            BillList list = this.getControl("billlistap");
            String entityName = list.getEntityType().getName();
            // Permission is checked for the current user against the list's entity.
            boolean hasPerm = SITPermissionServiceHelper.hasPerm(userId, "17/+CT1QBPNP", entityName, "2YNU1A=ZE69+");
            if(hasPerm) {
                SitLogServiceHelper.addLog(this.getView(), formOperate.getOperateName().getLocaleValue(), ResManager.loadKDString("创建累加实例",
                    "AccResultListPlugin_2", "sit-itc-formplugin", new Object[0]));
                this.openAddNewAccResultPage();
            }else {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“累加结果”的“创建累加实例”操作的功能权限。",
                    "AccResultListPlugin_3",
                    "sit-itc-formplugin",
                    new Object[0]
                ));
            }
            return;
        }
        // Modify is cancelled unless exactly one row is selected and checkSingleTaxStatus accepts
        // it. If both checks pass, the operation goes on.
        if("modify".equals(operateKey)){
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (listSelectedData.size()!=1){
                // 修改操作选择除一条以外的数据
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。",
                        "AccResultListPlugin_0",
                        "sit-itc-formplugin",
                        new Object[0]));
                return;
            }
            if (!AccResultHelper.checkSingleTaxStatus(listSelectedData)){
                // 个税档案停止算税时不允许修改
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("个税档案的算税状态为停止算税，不能修改累加结果。",
                        "AccResultListPlugin_1",
                        "sit-itc-formplugin",
                        new Object[0]));
                return;
            }
        }
        // Opens the import page as a modal dialog. It carries the caller's app ids, the target
        // bill, the batch import plugin class and the permission entity. The close callback under
        // CALLBACK_IMPORT triggers the refresh.
        if ("import_data".equals(operateKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("itc_accresultimport");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
            showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
            showParameter.setCustomParam("BillFormId", "itc_accresult");
            showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getCaption());
            showParameter.setCustomParam("ImportPlugin", "kd.sit.itc.business.accresult.AccResultBatchImportPlugin");
            showParameter.setCustomParam("RealPermissionEntityId", "itc_accresult");
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT));
            this.getView().showForm(showParameter);
            return;
        }else if ("delete".equals(operateKey)) {
            // Passes itc_accdetail to the delete operation under the ignorerefentityids option
            // variable.
            formOperate.getOption().setVariableValue("ignorerefentityids", "itc_accdetail");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Callbacks with any other action id are ignored.
        if (CALLBACK_IMPORT.equals(actionId)) {
            // 刷新列表
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterExportFile(ExportFileEvent event) {
        // 将累计次数和累计值的列表展示值写回导出的excel，新建的累计值单元格右对齐
        BillList billList = this.getControl("billlistap");
        // Reads every row of the list model, not just the visible page. In this data, dataindex
        // maps a field key to its position inside each row list.
        int billDataCount = billList.getListModel().getBillDataCount();
        Map<String, Object> qingData = billList.getListModel().getQingData(0, billDataCount);
        Map<String, Integer> dataIndex = (Map<String, Integer>) qingData.get("dataindex");
        // Stops only when neither column is present; if just one is present, processing continues.
        if (!dataIndex.containsKey("instancenum") && !dataIndex.containsKey("resultvalue")) {
            return;
        }
        // 全部的数据
        List<List<Object>> rowsLists = (List<List<Object>>) qingData.get("rows");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With a selection, rows are rebuilt in selection order by looking up each selected
        // primary key. Sheet row n is later paired with rowsLists entry n-1, so this order must
        // match the exported rows.
        if (selectedRows.size() != 0) {
            List<List<Object>> selectedRowsLists = Lists.newArrayListWithExpectedSize(rowsLists.size());
            Map<Long, List<Object>> rowsById = Maps.newHashMapWithExpectedSize(rowsLists.size());
            Integer idIndex = dataIndex.get("itc_accresult_id");
            for (List<Object> rowsList : rowsLists) {
                Long id = BaseDataConverter.convert(rowsList.get(idIndex), Long.class);
                rowsById.put(id, rowsList);
            }
            for (ListSelectedRow selectedRow : selectedRows) {
                Long id = BaseDataConverter.convert(selectedRow.getPrimaryKeyValue(), Long.class);
                selectedRowsLists.add(rowsById.get(id));
            }
            // 当选择部分数据时，且最终结果不为空，则处理此结果否则使用全部的数据
            if (!CollectionUtils.isEmpty(selectedRowsLists)) {
                rowsLists = selectedRowsLists;
            }
        }
        // 控件的相关数据
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        Map<String, Map<String, Object>> listColumnData = Maps.newHashMapWithExpectedSize(listFieldsControlColumns.size());
        // index counts visible columns up to and including the current one. For example, with
        // visible flags 11, 0, 11, the third column records index 2. That number is used directly
        // as the sheet cell index.
        int index = 0;
        for (Map<String, Object> listFieldsControlColumn : listFieldsControlColumns) {
            int visible = (int) listFieldsControlColumn.get("visible");
            // Only the value 11 counts as shown. The same test later decides whether a column is
            // rewritten.
            if (11 == visible) {
                index++;
            }
            String listFieldKey = (String) listFieldsControlColumn.get("listFieldKey");
            if ("instancenum".equals(listFieldKey) || "resultvalue".equals(listFieldKey)) {
                Map<String, Object> columnInfo = Maps.newHashMapWithExpectedSize(2);
                columnInfo.put("visible", visible);
                columnInfo.put("columnIndex", index);
                listColumnData.put(listFieldKey, columnInfo);
            }
        }

        //用file，获取sheet。
        File file = event.getFile();
        // With no exported file there is nothing to patch.
        if (file == null) {
            return;
        }
        Workbook wb = null;
        FileOutputStream out = null;
        try {
            // The input stream stays open until after the workbook has been written back to the
            // same file.
            try (FileInputStream fis = new FileInputStream(file)) {
                wb = new XSSFWorkbook(fis);
                // Only the first sheet is patched.
                Sheet sheet = wb.getSheetAt(0);
                Iterator<Row> rowIterator = sheet.rowIterator();
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    int rowNum = row.getRowNum();
                    // Row 0 is the header, so the data for sheet row n is rowsLists.get(n - 1).
                    if (rowNum == 0) {
                        //表头
                        continue;
                    }
                    // 累计次数
                    Integer instanceNumIndex = dataIndex.get("instancenum");
                    if (Objects.nonNull(instanceNumIndex) &&
                            11 == (int) listColumnData.get("instancenum").get("visible")) {
                        // The instance count is written only into cells that already exist. Its
                        // value is the first element of the array held for that field, written as
                        // text.
                        int columnIndex = (int) listColumnData.get("instancenum").get("columnIndex");
                        Cell cell = row.getCell(columnIndex);
                        if (cell != null) {
                            List<Object> rowData = rowsLists.get(rowNum - 1);
                            Object[] instanceNumArr = (Object[]) rowData.get(instanceNumIndex);
                            String instanceNumStr = BaseDataConverter.convert(instanceNumArr[0], String.class);
                            cell.setCellValue(instanceNumStr);
                        }
                    }
                    // 累计值
                    Integer resultValueIndex = dataIndex.get("resultvalue");
                    if (Objects.nonNull(resultValueIndex) &&
                            11 == (int) listColumnData.get("resultvalue").get("visible")) {
                        int columnIndex = (int) listColumnData.get("resultvalue").get("columnIndex");
                        // The result value is converted to text. If the cell is missing, a new one
                        // is created with right and vertical-centre alignment.
                        Cell cell = row.getCell(columnIndex);
                        List<Object> rowData = rowsLists.get(rowNum - 1);
                        String resultValueStr = BaseDataConverter.convert(rowData.get(resultValueIndex), String.class);
                        if (cell != null) {
                            cell.setCellValue(resultValueStr);
                        } else {
                            Cell newCell = row.createCell(columnIndex);
                            CellStyle cellStyle = wb.createCellStyle();
                            cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                            newCell.setCellValue(resultValueStr);
                            newCell.setCellStyle(cellStyle);
                        }
                    }
                }
                // The output stream is opened on the same file only after reading is done, and it
                // overwrites the export.
                out = new FileOutputStream(file);
                wb.write(out);
            }
        } catch (Throwable ex) {
            // Any failure is logged and not rethrown. If it happens during the write, the file may
            // already have been truncated.
            logger.error(ex);
        } finally {
            try {
                // The workbook is closed before the output stream, and a failure in either close
                // is only logged.
                if (wb != null) {
                    wb.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }
}
