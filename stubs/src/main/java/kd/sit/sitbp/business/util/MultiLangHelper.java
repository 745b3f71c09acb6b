// Stand-in for the SIT base platform's language helper (kd.sit.sitbp): the list delimiter of the language.
package kd.sit.sitbp.business.util;

public final class MultiLangHelper {
    private MultiLangHelper() {
    }

    public static String getMultiLangCommaDelimiter() {
        return "，";
    }
}
