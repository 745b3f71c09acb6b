package kd.sit.itc.business.taxtask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * 个税任务人员基础信息（itc_taxdatabasic）的初始化
 */
public class InitTaxDataBasicHelper {

    private InitTaxDataBasicHelper() {
    }

    public static void confirmVersion(TaxTaskEntity taxTaskEntity, IFormView view, boolean update) {
        throw new UnsupportedOperationException("not yet: InitTaxDataBasicHelper.confirmVersion");
    }

    /**
     * 需初始化的个税档案
     */
    public static Map<Long, Long> getInitedTaxFileIdMap(TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: InitTaxDataBasicHelper.getInitedTaxFileIdMap");
    }

    /**
     * 按最新个税档案更新所给的人员基础信息，返回更新后的数据（含 id、status）
     */
    public static List<DynamicObject> updateAssignTaxDataBasicDys(IFormView view, TaxTaskEntity taxTaskEntity,
        List<DynamicObject> taxDataBasics) {
        throw new UnsupportedOperationException("not yet: InitTaxDataBasicHelper.updateAssignTaxDataBasicDys");
    }
}
