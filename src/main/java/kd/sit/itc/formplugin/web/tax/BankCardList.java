/*
 * Bank-card list for tax files that adds each card's bank province to the list. setFilter limits
 * rows to the tax file passed in the form's custom parameters. beforeCreateListDataProvider
 * installs a data provider whose getData runs one query per page and stores the card-to-province
 * records in depositMap. packageData then reads that map to format the province column. Because of
 * this, getData must run before packageData; until it does, depositMap is null and the column is
 * left as the framework formats it.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class BankCardList extends HRDataBaseList {

    /** 人员银行卡 */
    private static final String HRPI_PERBANKCARD = "hrpi_perbankcard";

    public static final String BILL_LIST_AP = "billlistap";

    private static final String BANK_PROVINCE_NAME = "provincename";
    /**
     * 存放银行卡和所属省份
     */
    private Map<Long, DynamicObject> depositMap;

    /**
     * 「列表界面」过滤条件设置
     *
     * @param setFilterEvent 设置过滤条件事件
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are built first, and the tax-file condition is appended to them, not
        // put in their place.
        super.setFilter(setFilterEvent);
        // 获取传入的自定义参数
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (null != map && null != map.get("taxfileid")) {
            // 传入TaxFile虚引用主键
            QFilter filter = new QFilter("taxfile_id", "=", BaseDataConverter.convert(map.get("taxfileid"), Long.class));
            setFilterEvent.getQFilters().add(filter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replacing the provider is what lets the inner getData override run on every page load.
        args.setListDataProvider(new BankCardList.DataProviderImpl());
    }

    /**
     * This is a non-static inner class, so getData can assign the enclosing plugin's depositMap,
     * which packageData reads later.
     */
    private class DataProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            // On an empty page there is no query, and depositMap keeps whatever the previous
            // getData call stored.
            if (CollectionUtils.isEmpty(data)) {
                return data;
            }
            List<ListField> listFields = getListFields();
            Set<String> keySet = Sets.newLinkedHashSetWithExpectedSize(listFields.size());
            listFields.forEach(listField -> {
                // 遍历列表所有列，组装需要查询字段
                String listFieldKey = listField.getListFieldKey();
                keySet.add(listFieldKey);
            });
            // Only rows whose entity type carries the perbankcard id property are kept, and the
            // card id of each is read through the perbankcard.id path.
            List<Long> depositIds = data.stream()
                    .filter(dataRow -> dataRow.getDataEntityType().getProperties().containsKey("perbankcard.id") ||
                            dataRow.getDataEntityType().getProperties().containsKey("perbankcard_id"))
                    .map(dataRow -> dataRow.getLong("perbankcard.id")).collect(Collectors.toList());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
            // A single query with an "in" filter covers the whole page, selecting the card id and
            // its bank's province name.
            DynamicObject[] query = serviceHelper.query("id,bankdeposit.province.name", new QFilter[]{new QFilter("id", "in", depositIds)});
            // The map is keyed by card id, and the merge function keeps the first record if an id
            // comes back twice, so toMap does not throw.
            depositMap = Arrays.stream(query).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject, (first, second) -> first));
            return data;
        }
    }

    /**
     * 列表数据组装事件
     *
     * @param event 数据组装事件
     */
    @Override
    public void packageData(PackageDataEvent event) {

        DynamicObject rowData = event.getRowData();
        ColumnDesc columnDesc = (ColumnDesc) event.getSource();
        // The map stays null until getData has run at least once.
        if (depositMap != null) {
            // 列表数据组装事件补充省份信息
            if (BANK_PROVINCE_NAME.equals(columnDesc.getFieldKey())) {
                // 获取明细银行卡信息
                Long perbankcardid = rowData.getLong("perbankcard.id");
                // Rows with no card, or whose card was not returned by the query, keep their
                // default formatted value.
                if (perbankcardid != null && depositMap.get(perbankcardid) != null) {
                    Object depositObject = depositMap.get(perbankcardid).get("bankdeposit.province.name");
                    // 省份
                    event.setFormatValue(depositObject == null ? "" : ((OrmLocaleValue) depositObject).getLocaleValue());
                }
            }
        }

    }
}
