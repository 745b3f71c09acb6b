// Stand-in for the host platform's dynamic text list column (kd.bos): a text column added at run time.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
}
