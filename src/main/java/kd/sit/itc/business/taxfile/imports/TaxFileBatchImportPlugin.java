/*
 * Imports tax files from spreadsheet rows. Each row becomes a new tax file entity, and its cells
 * are copied into the matching properties. The row's person is then checked through the tax-person
 * service. The file is stamped with generated ids, the country served by the launching app and
 * fixed status values, then saved on its own. The app number is read from the app cache and turned
 * into a country id once, before the loop, so every row in one call shares the same tax region.
 * Rows are independent: a failing row is logged and the loop goes on.
 */
package kd.sit.itc.business.taxfile.imports;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 个税档案批量引入：每行按列（字段标识或名称）取值，人员须有完整的报税人信息；税务地区为发起引入的应用
 * （AppCache appcache_taxfileimport 的 taxfileimport_appnumber）所服务的国家；档案以暂存、算税的当前版本引入
 */
public class TaxFileBatchImportPlugin extends BatchImportPlugin {

    @Override
    public void save(List<Map<String, Object>> rows, ImportLogger logger) {
        String appNumber = AppCache.get("appcache_taxfileimport").get("taxfileimport_appnumber", String.class);
        Object countryId = SITMServiceUtils.invokeSITService("sitbs", "ISITBSService", "getCountryIdByServiceAppId",
                new Object[] {appNumber});
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
        for (int i = 0; i < rows.size(); i++) {
            try {
                DynamicObject file = (DynamicObject) EntityMetadataCache.getDataEntityType(entityId).createInstance();
                for (Map.Entry<String, Object> cell : rows.get(i).entrySet()) {
                    IDataEntityProperty p = property(file, cell.getKey());
                    // For base-data properties the cell value is passed through refId; every other
                    // property takes the cell value as read.
                    file.set(p.getName(), p instanceof BasedataProp ? refId((BasedataProp) p, cell.getValue()) : cell.getValue());
                }
                DynamicObject person = file.getDynamicObject("person");
                if (person == null) {
                    throw new KDBizException(ResManager.loadKDString("人员不能为空。", "TaxFileBatchImportPlugin_0", "sit-itc-business"));
                }
                DynamicObject iitPerson = (DynamicObject) SITMServiceUtils.invokeSITService("iit", "IitPersonService",
                        "findById", new Object[] {person.getLong("id"), null});
                // A non-null message means the tax person fails the required-field check, and that
                // message becomes this row's failure text.
                String failMsg = TaxFileServiceHelper.validatePersonMustInput(iitPerson, "0");
                if (failMsg != null) {
                    throw new KDBizException(failMsg);
                }
                // One generated id serves as both id and boid, so each imported file starts as its
                // own business object.
                long id = DB.genLongId("t_itc_taxfile");
                file.set("id", id);
                file.set("boid", id);
                file.set("taxperson", iitPerson);
                file.set("personversion", iitPerson.getLong("person.sourcevid"));
                file.set("taxregion", countryId);
                file.set("status", "A");
                file.set("taxstatus", "1");
                file.set("iscurrentversion", true);
                helper.saveOne(file);
                logger.success();
            } catch (RuntimeException e) {
                logger.fail(i + 2, e.getMessage());
            }
        }
    }
}
