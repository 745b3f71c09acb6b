// Stand-in for the HR base platform's licence prompt types (kd.hr.hbp).
package kd.hr.hbp.bussiness.cert;

public enum HRCertPromptInfoTypeEnum {
    WARNING("warning"),
    EXCEED("exceed");

    private final String name;

    HRCertPromptInfoTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
