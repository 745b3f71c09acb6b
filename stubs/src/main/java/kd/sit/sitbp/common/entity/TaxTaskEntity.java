// Stand-in for the SIT base platform's tax task model (kd.sit.sitbp): a tax task row of itc_taxtask with its
// period, tax units (taxtaskunitentry), categories (taxtaskcatgentry) and their items (taxtaskitemdetail),
// read from the store. Serialisable to JSON.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.enums.DataPrecisionEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.SitDateUtil;

public class TaxTaskEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long id;
    public String number;
    public String name;
    public String taskStatus;
    public String taxTaskType;
    public String endFlag;
    public String enableFlag;
    public String status;
    public Long countryId;
    public TaxPeriodEntity taxPeriodEntity;
    public List<TaxUnitEntity> taxUnits = new ArrayList<>();
    public List<TaxCategoryEntity> taxCategoryEntityList = new ArrayList<>();
    public List<TaxItemEntity> taxItemEntityList = new ArrayList<>();

    /** Reads the task, its units, categories and items. */
    public void initBy(DynamicObject task) {
        read(task, true);
    }

    /** Reads the task, its units and categories, without the items. */
    public void lightWeightInitBy(DynamicObject task) {
        read(task, false);
    }

    private void read(DynamicObject task, boolean withItems) {
        id = EntityReader.id(task, "id");
        number = EntityReader.str(task, "number");
        name = EntityReader.str(task, "name");
        taskStatus = EntityReader.str(task, "taskstatus");
        taxTaskType = EntityReader.str(task, "taxtasktype");
        endFlag = EntityReader.str(task, "endstatus");
        enableFlag = EntityReader.str(task, "enable");
        status = EntityReader.str(task, "status");
        countryId = EntityReader.id(task, "country");
        DynamicObject period = EntityReader.obj(task, "taxperiod");
        taxPeriodEntity = new TaxPeriodEntity();
        if (period != null) {
            taxPeriodEntity.id = EntityReader.id(period, "id");
            taxPeriodEntity.startDate = period.getDate("startdate");
            taxPeriodEntity.endDate = period.getDate("enddate");
            taxPeriodEntity.periodDate = period.getDate("perioddate");
        }
        taxUnits.clear();
        for (DynamicObject row : EntityReader.rows(task, "taxtaskunitentry")) {
            DynamicObject unit = EntityReader.obj(row, "taxunit");
            if (unit == null) {
                continue;
            }
            TaxUnitEntity u = new TaxUnitEntity();
            u.id = EntityReader.id(unit, "id");
            u.number = EntityReader.str(unit, "number");
            u.name = EntityReader.str(unit, "name");
            u.declareStatus = EntityReader.str(row, "declarestatus");
            Object num = EntityReader.get(row, "taxfilenum");
            u.taxFileNum = num == null ? 0 : Integer.parseInt(num.toString());
            taxUnits.add(u);
        }
        taxCategoryEntityList.clear();
        taxItemEntityList.clear();
        Map<Long, TaxItemEntity> items = new LinkedHashMap<>();
        for (DynamicObject row : EntityReader.rows(task, "taxtaskcatgentry")) {
            DynamicObject cat = EntityReader.obj(row, "taxcategory");
            if (cat == null) {
                continue;
            }
            TaxCategoryEntity c = new TaxCategoryEntity();
            c.id = EntityReader.id(cat, "id");
            c.name = EntityReader.str(cat, "name");
            c.groupId = EntityReader.id(cat, "group");
            c.groupName = EntityReader.str(cat, "group.name");
            c.incomeItemId = EntityReader.id(cat, "incomeitem");
            c.incomeItemName = EntityReader.str(cat, "incomeitem.name");
            c.taxpayerTypeId = EntityReader.id(cat, "taxpayertype");
            taxCategoryEntityList.add(c);
            if (!withItems) {
                continue;
            }
            for (DynamicObject detail : EntityReader.rows(row, "taxtaskitemdetail")) {
                DynamicObject item = EntityReader.obj(detail, "taxitem");
                if (item == null) {
                    continue;
                }
                TaxItemEntity i = items.computeIfAbsent(EntityReader.id(item, "id"), k -> newItem(item));
                i.categoryIds.add(c.id);
                i.incomeItem |= i.id.equals(c.incomeItemId);
            }
        }
        taxItemEntityList.addAll(items.values());
    }

    private static TaxItemEntity newItem(DynamicObject item) {
        TaxItemEntity i = new TaxItemEntity();
        i.id = EntityReader.id(item, "id");
        i.number = EntityReader.str(item, "number");
        i.itemName = EntityReader.str(item, "name");
        i.datatypeId = EntityReader.id(item, "datatype");
        i.caltaxtypeId = EntityReader.id(item, "caltaxtype");
        Long type = EntityReader.id(item, "taxitemtype");
        i.taxItemType = type == null ? 0L : type;
        Long precision = EntityReader.id(item, "dataprecision");
        if (precision != null) {
            i.scale = DataPrecisionEnum.scaleById(precision);
        }
        return i;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public String getTaxTaskType() {
        return taxTaskType;
    }

    public Long getCountryId() {
        return countryId;
    }

    public TaxPeriodEntity getTaxPeriodEntity() {
        return taxPeriodEntity;
    }

    public List<TaxCategoryEntity> getTaxCategoryEntityList() {
        return taxCategoryEntityList;
    }

    public boolean isEnable() {
        return YesOrNoEnum.isYes(enableFlag);
    }

    /** Enabled and audited. */
    public boolean isAvailable() {
        return isEnable() && "C".equals(status);
    }

    public boolean isEnd() {
        return YesOrNoEnum.isYes(endFlag);
    }

    public boolean isEndStatus() {
        return isEnd();
    }

    public boolean isLocalCal() {
        return TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType);
    }

    /** The period's year and month, e.g. 202401. */
    public Integer yearMonth() {
        return SitDateUtil.toYearMonth(taxPeriodEntity.periodDate);
    }

    public Long[] taxUnitIds() {
        Long[] ids = new Long[taxUnits.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = taxUnits.get(i).id;
        }
        return ids;
    }

    @JSONField(serialize = false, deserialize = false)
    public Map<Long, TaxUnitEntity> getTaxUnitMap() {
        Map<Long, TaxUnitEntity> map = new LinkedHashMap<>();
        taxUnits.forEach(u -> map.put(u.id, u));
        return map;
    }

    @JSONField(serialize = false, deserialize = false)
    public Map<Long, TaxItemEntity> getTaxItemMap() {
        Map<Long, TaxItemEntity> map = new LinkedHashMap<>();
        taxItemEntityList.forEach(i -> map.put(i.id, i));
        return map;
    }

    public TaxCategoryEntity getTaxCategory(Long categoryId) {
        return taxCategoryEntityList.stream().filter(c -> c.id.equals(categoryId)).findFirst().orElse(null);
    }

    public TaxGroupEntity getTaxGroup(Long groupId) {
        return taxCategoryEntityList.stream().filter(c -> groupId.equals(c.groupId)).findFirst()
                .map(c -> new TaxGroupEntity(c.groupId, c.groupName)).orElse(null);
    }

    public List<TaxItemEntity> getTaxItemOfCat(Long categoryId) {
        return filter(i -> i.isCategory(categoryId));
    }

    public List<TaxItemEntity> getTaxItemOfGroup(Long groupId) {
        return filter(i -> taxCategoryEntityList.stream().anyMatch(c -> groupId.equals(c.groupId) && i.isCategory(c.id)));
    }

    public TaxItemEntity[] getTaxItems(Predicate<TaxItemEntity> predicate) {
        return filter(predicate).toArray(new TaxItemEntity[0]);
    }

    private List<TaxItemEntity> filter(Predicate<TaxItemEntity> predicate) {
        List<TaxItemEntity> list = new ArrayList<>();
        for (TaxItemEntity i : taxItemEntityList) {
            if (predicate.test(i)) {
                list.add(i);
            }
        }
        return list;
    }
}
