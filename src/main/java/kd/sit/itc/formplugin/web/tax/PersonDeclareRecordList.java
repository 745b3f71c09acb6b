/*
 * List of a person's declaration records. It hides the logical-delete toggle and drops any filter
 * on iscurrentversion so every version is listed. When opened with a taxfileid parameter, it keeps
 * only rows whose changetype is not a single space. Every call also excludes rows whose
 * taxdatabasicid status is "E".
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class PersonDeclareRecordList extends HRDataBaseList {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.getView().setVisible(Boolean.FALSE, "isshowlogicdelete");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Filters are removed through the iterator, so editing the list during the loop does not
        // throw ConcurrentModificationException.
        Iterator<QFilter> iterator = setFilterEvent.getQFilters().iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (qFilter.getProperty().contains("iscurrentversion")) {
                iterator.remove();
            }
        }

        // 获取传入的自定义参数
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Only the presence of taxfileid matters here; its value is not used in the filter.
        if (null != map && null != map.get("taxfileid")) {
            // 只查询变更类型不为" "的数据
            QFilter filter = new QFilter("changetype", "!=", " ");
            // 增加条件
            setFilterEvent.getQFilters().add(filter);
        }
        // This exclusion is added every time, whatever parameters were passed.
        setFilterEvent.getQFilters().add(new QFilter("taxdatabasicid.status", "!=", "E"));
    }

}
