// Stand-in for the host platform's list model (kd.bos): the rows a list view shows, as data.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListColumn;

public class ListModel {
    private final ListView view;

    public ListModel(ListView view) {
        this.view = view;
    }

    public int getBillDataCount() {
        return view.getRows().size();
    }

    /**
     * The rows from start (at most limit of them): "dataindex" gives each list field's position in a row
     * (the primary key under "<entity>_id"), "rows" the values as the list shows them; a number no plug-in
     * formatted comes as {value, text with grouping}.
     */
    public Map<String, Object> getQingData(int start, int limit) {
        Map<String, Integer> index = new LinkedHashMap<>();
        index.put(view.getEntityId() + "_id", 0);
        for (IListColumn c : view.getColumns()) {
            index.putIfAbsent(c.getListFieldKey(), index.size());
        }
        List<List<Object>> rows = new ArrayList<>();
        for (int i = start; i < view.getRows().size() && rows.size() < limit; i++) {
            DynamicObject row = view.getRows().get(i);
            List<Object> values = new ArrayList<>();
            for (String key : index.keySet()) {
                Object raw = row.containsProperty(key) ? row.get(key) : null;
                Object shown = i < view.getShownRows().size() ? view.getShownRows().get(i).get(key) : null;
                values.add(values.isEmpty() ? row.getPkValue() : raw instanceof Number && !(shown instanceof String)
                        ? new Object[] {raw, new java.text.DecimalFormat("#,##0.##########").format(raw)}
                        : shown != null ? shown : raw);
            }
            rows.add(values);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("dataindex", index);
        data.put("rows", rows);
        return data;
    }
}
