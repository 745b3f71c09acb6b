// Stand-in for the host platform's list filter parameter (kd.bos): the filters and order of a list.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private QFilter filter;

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

    /** The one extra filter, kept beside the list of filters; a later call replaces it, as on the platform. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Every filter that applies: the list and the extra one. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
