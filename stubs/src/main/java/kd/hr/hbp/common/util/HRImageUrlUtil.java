// Stand-in for the HR base platform's image address helper (kd.hr.hbp): the stand-in serves images from its
// own root, so an image's path is its full address.
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {
    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        return path;
    }
}
