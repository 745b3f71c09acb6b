// Stand-in for the host platform's ORM string helper (kd.bos): the checks of kd.bos.dataentity.utils.StringUtils.
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
