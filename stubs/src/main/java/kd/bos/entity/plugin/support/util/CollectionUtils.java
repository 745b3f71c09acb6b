// Stand-in for the host platform's collection helper (kd.bos): the checks of kd.bos.orm.util.CollectionUtils.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
