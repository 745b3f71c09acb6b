// Stand-in for the host platform's import start page plug-in (kd.bos): the user uploads an Excel file
// (button btnupload) and confirms (btnok); the rows under the title line are imported into the entity of
// the custom param BillFormId through the import plug-in named by ImportPlugin, and the page closes.
package kd.bos.form.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.mvc.form.FormView;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        ((FormView) getView()).control("btnupload", Button.class).addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        getPageCache().put("importurl", (String) evt.getUrls()[0]);
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String url = getPageCache().get("importurl");
        if (url == null) {
            getView().showTipNotification(ResManager.loadKDString("请上传引入文件。", "ImportStartPlugin_0", "bos-import"));
            return;
        }
        String cls = getView().getFormShowParameter().getCustomParam("ImportPlugin");
        BatchImportPlugin plugin;
        try {
            plugin = cls == null ? new BatchImportPlugin()
                    : (BatchImportPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new KDBizException("import plug-in cannot be made: " + cls);
        }
        plugin.setEntityId(getView().getFormShowParameter().getCustomParam("BillFormId"));
        ImportLogger logger = new ImportLogger();
        plugin.save(readRows(url), logger);
        getView().showMessage(ResManager.loadKDString("引入完成：成功{0}条，失败{1}条。", "ImportStartPlugin_1", "bos-import",
                logger.getTotal() - logger.getFailed(), logger.getFailed()) + (logger.getFailed() > 0 ? "\n" + logger.toString().trim() : ""));
        getView().close();
    }

    /** The rows under the title line (line 1), each as column title (without "*") -> cell text. */
    private static List<Map<String, Object>> readRows(String url) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<Integer, String> titles = new LinkedHashMap<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    if (row.getRowNum() == 1) {
                        row.getData().forEach((col, title) -> titles.put(col, title.replace("*", "").trim()));
                    } else if (!row.isEmpty()) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        row.getData().forEach((col, text) -> {
                            if (titles.containsKey(col)) {
                                values.put(titles.get(col), text);
                            }
                        });
                        rows.add(values);
                    }
                }
            });
        } catch (IOException e) {
            throw new KDBizException("cannot read " + url);
        }
        return rows;
    }
}
