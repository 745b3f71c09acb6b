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
        // Only a map carrying selRows and selDatas lists of equal size is filtered. Anything else
        // goes to the base class unchanged.
        if (!(value instanceof  Map)) {
            super.postBack(value);
            return;
        }
        Map<String, Object> param = (Map<String, Object>) value;
        Object oselRows = param.get("selRows");
        Object oselDatas = param.get("selDatas");
        if( (! (oselRows instanceof List)) || (! (oselDatas instanceof  List))) {
            super.postBack(value);
            return;
        }
        List<Integer> sr = (List<Integer>) oselRows;
        List<List<String>> sd = (List<List<String>>) oselDatas;
        if(sr.size() != sd.size()) {
            super.postBack(value);
            return;
        }

        // Rows whose first data value converts to a negative id are removed from both lists at the
        // same position. The lists are changed in place, so the base class receives the filtered
        // selection.
        int oSize = sr.size();
        Iterator<Integer> srIterator = sr.iterator();
        Iterator<List<String>> sdIterator = sd.iterator();
        while(sdIterator.hasNext()) {
            List<String> next = sdIterator.next();
            srIterator.next();
            String key = next.get(0);
            Long id = BaseDataConverter.convert(key, Long.class);
            if(id < 0) {
                sdIterator.remove();
                srIterator.remove();
            }
        }
        int nSize = sr.size();
        // Remembered so that the next row click can resync the displayed selection.
        this.getEntryState().put("needNest", oSize != nSize);
        super.postBack(value);

    }

    @Override
    public void entryRowClick(Integer rowindex) {
        super.entryRowClick(rowindex);
        // A missing flag counts as false. When rows were dropped, the current selection is
        // reselected once by row key and the flag is cleared.
        Boolean needNest = BaseDataConverter.convert(this.getEntryState().get("needNest"), Boolean.class, Boolean.FALSE);
        if(needNest) {
            selectRows(netRows());
            this.getEntryState().put("needNest", Boolean.FALSE);
        }
    }

    @Override
    public void selectAllRows() {
        super.selectAllRows();
    }

    private int[] netRows() {
        ListSelectedRowCollection selectedRowCollection = getSelectedRows();
        int[] rowKeys = new int[selectedRowCollection.size()];
        for (int i = 0; i < selectedRowCollection.size(); i++) {
            rowKeys[i] = selectedRowCollection.get(i).getRowKey();
        }
        return rowKeys;
    }
}
