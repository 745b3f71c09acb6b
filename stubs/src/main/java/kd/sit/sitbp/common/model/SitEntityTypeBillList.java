// Stand-in for the SIT base platform's bill list over a given entity type (kd.sit.sitbp): a list control whose
// entity type is built by the plug-in, with selection by row index and a state map.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

/**
 * Selection here rests on row indexes into the list view's rows; outside a ListView there are no
 * rows, so selecting selects nothing.
 */
public class SitEntityTypeBillList extends BillList {
    private final EntityType entityType;
    private final Map<String, Object> entryState = new HashMap<>();

    public SitEntityTypeBillList(EntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        return entityType;
    }

    public Map<String, Object> getEntryState() {
        return entryState;
    }

    /** The selection posted by the client: "selRows" (row indexes) and "selDatas" (rows, primary key first). */
    @SuppressWarnings("unchecked")
    public void postBack(Object value) {
        if (!(value instanceof Map)) {
            return;
        }
        Map<String, Object> param = (Map<String, Object>) value;
        List<Integer> rows = (List<Integer>) param.get("selRows");
        List<List<String>> datas = (List<List<String>>) param.get("selDatas");
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        // Pairs selRows with selDatas by position; either missing leaves an empty selection, and
        // the key is parsed from each row's first value.
        for (int i = 0; rows != null && datas != null && i < rows.size(); i++) {
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(datas.get(i).get(0)));
            row.setRowKey(rows.get(i));
            selection.add(row);
        }
        setSelectedRows(selection);
    }

    public void entryRowClick(Integer rowIndex) {
        DynamicObjectCollection rows = rows();
        if (rowIndex != null && rowIndex >= 0 && rowIndex < rows.size()) {
            setFocusRowPkId(rows.get(rowIndex).getPkValue());
        }
    }

    public void selectAllRows() {
        int[] keys = new int[rows().size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = i;
        }
        selectRows(keys);
    }

    public void selectRows(int[] rowKeys) {
        DynamicObjectCollection rows = rows();
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (int key : rowKeys) {
            if (key >= 0 && key < rows.size()) {
                DynamicObject data = rows.get(key);
                ListSelectedRow row = new ListSelectedRow(data.getPkValue());
                row.setRowKey(key);
                selection.add(row);
            }
        }
        setSelectedRows(selection);
    }

    private DynamicObjectCollection rows() {
        return view instanceof ListView ? ((ListView) view).getRows() : new DynamicObjectCollection();
    }
}
