// Stand-in for the SIT base platform's progress handler (kd.sit.sitbp): shows a task's progress to the user.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.form.IFormView;

public interface ProcessHandler {
    void open(IFormView view, String caption, Map<String, Object> cond);

    void close(Map<String, Object> params);
}
