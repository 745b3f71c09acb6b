/*
 * Filters the selection a list posts back so that rows whose key is negative are dropped before
 * the base list handles them, then re-applies the selection on the next row click. When the posted
 * value is a map whose "selRows" and "selDatas" lists have the same length, the two lists are
 * walked together and both are edited in place. A "needNest" flag in the entry state records
 * whether any row was removed. entryRowClick reads that flag, reselects the rows the list now
 * reports as selected, and clears the flag.
 */
package kd.sit.itc.formplugin.web.taskguide.model;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxDataGuideBillList extends SitEntityTypeBillList {

    public TaxDataGuideBillList(EntityType entityType) {
        super(entityType);
    }

    @Override
    public void postBack(Object value) {
        // Values that are not a map, that lack either list, or whose lists differ in length go to
        // the base class unchanged.
        if (!(value instanceof  Map)) {
            super.postBack(value);
            return;
        }
        Map<String, Object> param = (Map<String, Object>) value;
        Object selRowsValue = param.get("selRows");
        Object selDatasValue = param.get("selDatas");
        if( (! (selRowsValue instanceof List)) || (! (selDatasValue instanceof  List))) {
            super.postBack(value);
            return;
        }
        List<Integer> selRows = (List<Integer>) selRowsValue;
        List<List<String>> selDatas = (List<List<String>>) selDatasValue;
        // The two iterators are advanced in step, so each selDatas entry must line up with the
        // selRows entry at the same index.
        if(selRows.size() != selDatas.size()) {
            super.postBack(value);
            return;
        }

        int oldSize = selRows.size();
        Iterator<Integer> selRowsIterator = selRows.iterator();
        Iterator<List<String>> selDatasIterator = selDatas.iterator();
        // Removing through the iterators changes the lists inside param, so super.postBack
        // receives the filtered map. Example: selRows [0,1,2] with keys "5","-1","7" becomes
        // [0,2], and the size goes from 3 to 2.
        while(selDatasIterator.hasNext()) {
            List<String> rowData = selDatasIterator.next();
            selRowsIterator.next();
            // The first value of each row's data is taken as its id, and a negative id removes
            // that row from both lists.
            String key = rowData.get(0);
            Long id = BaseDataConverter.convert(key, Long.class);
            if(id < 0) {
                selDatasIterator.remove();
                selRowsIterator.remove();
            }
        }
        int newSize = selRows.size();
        this.getEntryState().put("needNest", oldSize != newSize);
        super.postBack(value);

    }

    @Override
    public void entryRowClick(Integer rowindex) {
        super.entryRowClick(rowindex);
        // A flag that is missing or cannot be converted counts as false.
        Boolean needNest = BaseDataConverter.convert(this.getEntryState().get("needNest"), Boolean.class, Boolean.FALSE);
        if(needNest) {
            // Reselects using the row keys of the currently selected rows, then resets the flag so
            // this happens once per filtered postback.
            selectRows(selectedRowKeys());
            this.getEntryState().put("needNest", Boolean.FALSE);
        }
    }

    @Override
    public void selectAllRows() {
        super.selectAllRows();
    }

    /**
     * Returns each selected row's row key in selection order, or an empty array when nothing is
     * selected.
     */
    private int[] selectedRowKeys() {
        ListSelectedRowCollection selectedRowCollection = getSelectedRows();
        int[] rowKeys = new int[selectedRowCollection.size()];
        for (int i = 0; i < selectedRowCollection.size(); i++) {
            rowKeys[i] = selectedRowCollection.get(i).getRowKey();
        }
        return rowKeys;
    }
}
