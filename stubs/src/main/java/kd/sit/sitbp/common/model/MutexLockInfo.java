// Stand-in for the SIT base platform's mutex lock info (kd.sit.sitbp): who holds a lock on which data, for
// which operation.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

public class MutexLockInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityNumber;
    private final String opKey;
    private final long userId;

    public MutexLockInfo(String entityNumber, String opKey, long userId) {
        this.entityNumber = entityNumber;
        this.opKey = opKey;
        this.userId = userId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOpKey() {
        return opKey;
    }

    public long getUserId() {
        return userId;
    }
}
