// Stand-in for the host platform's combo list column (kd.bos).
package kd.bos.list;

public class ComboListColumn extends ListColumn {
}
