// Stand-in for the host platform's import task (kd.bos): the key of one page's import of an entity.
package kd.bos.form.plugin.impt;

public class ImportDataTask {
    public static String getCacheKey(String entityId, String pageId) {
        return "IMPT_" + entityId + "_" + pageId;
    }
}
