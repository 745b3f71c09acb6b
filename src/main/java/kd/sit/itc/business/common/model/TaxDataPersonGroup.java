/*
 * Pairs one tax file id with the tax data rows belonging to it.
 */
package kd.sit.itc.business.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个人（个税档案）的个税数据
 */
public class TaxDataPersonGroup {

    private Long taxFileId;

    private List<DynamicObject> taxDatas;

    public TaxDataPersonGroup(Long taxFileId, List<DynamicObject> taxDatas) {
        this.taxFileId = taxFileId;
        // A null list becomes an empty one, so getTaxDatas never returns null; a list that is
        // given is kept as is, not copied.
        this.taxDatas = taxDatas == null ? new ArrayList<>() : taxDatas;
    }

    public Long getTaxFileId() {
        return taxFileId;
    }

    public List<DynamicObject> getTaxDatas() {
        return taxDatas;
    }
}
