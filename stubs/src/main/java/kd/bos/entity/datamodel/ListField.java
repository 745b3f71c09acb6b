// Stand-in for the host platform's list field (kd.bos): a field the list selects.
package kd.bos.entity.datamodel;

public class ListField {
    private final String listFieldKey;

    public ListField(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
