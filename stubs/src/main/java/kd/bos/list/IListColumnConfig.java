// Stand-in for the host platform's list column configuration (kd.bos).
package kd.bos.list;

public interface IListColumnConfig {
    String getListFieldKey();
}
