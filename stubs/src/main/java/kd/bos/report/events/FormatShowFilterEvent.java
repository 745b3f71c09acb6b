// Stand-in for the host platform's report filter summary event (kd.bos): the text summing up the filter.
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.FilterInfo;

public class FormatShowFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterInfo filter;
    private String formatedFilterString;

    public FormatShowFilterEvent(Object source, FilterInfo filter) {
        super(source);
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String text) {
        this.formatedFilterString = text;
    }
}
