// Stand-in for the SIT base platform's tax file sub-information service (kd.sit.sitbp): the key information
// of one sub-information entity of a tax file.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface TaxFileInfoService {
    Map<String, Object> findKeyInfoByFileBoId(DynamicObject taxFile);

    String fullPropKey(String key);
}
