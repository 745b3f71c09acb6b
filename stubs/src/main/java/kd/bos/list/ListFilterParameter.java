// Stand-in for the host platform's list filter parameter (kd.bos): the filters and order of a list.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> filters, String orderBy) {
        if (filters != null) {
            qFilters = filters;
        }
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters == null ? new ArrayList<>() : filters;
    }

    /** Sets the one filter of the parameter; a later call replaces it. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Every filter that applies: the one set, then the list's filters. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(qFilters);
        return all;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
