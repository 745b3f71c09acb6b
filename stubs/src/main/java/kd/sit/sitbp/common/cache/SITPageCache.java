// Stand-in for the SIT base platform's typed page cache (kd.sit.sitbp): as the HR one.
package kd.sit.sitbp.common.cache;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRPageCache;

public class SITPageCache extends HRPageCache {
    public SITPageCache(IFormView view) {
        super(view);
    }
}
