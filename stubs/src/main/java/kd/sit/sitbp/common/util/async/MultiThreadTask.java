// Stand-in for the SIT base platform's multi-thread task (kd.sit.sitbp): data items read and handled batch by
// batch on thread pools (MultiThreadTaskExecutor), the merged result, and an optional progress handler.
package kd.sit.sitbp.common.util.async;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;

public abstract class MultiThreadTask<T> {
    protected BatchResult<T> finalResult = new BatchResult<>(true, null);
    protected ProcessHandler processHandler;
    protected final Map<String, DataItem<T>> dataItemMap = new LinkedHashMap<>();
    protected String taskKey;
    private final AtomicLong dealNum = new AtomicLong();

    /** Items added by the action or by the task's before step: the runner reads them alike. */
    public void setHandleCase(MultiThreadCase handleCase) {
    }

    /** Names the task (e.g. by the request's trace id). */
    public MultiThreadTask<T> ofKey(String key) {
        this.taskKey = key;
        return this;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public Map<String, DataItem<T>> getDataItemMap() {
        return dataItemMap;
    }

    public BatchResult<T> getFinalResult() {
        return finalResult;
    }

    /** How many data have been handled so far. */
    public long dealNum() {
        return dealNum.get();
    }

    void addHandled(int n) {
        dealNum.addAndGet(n);
    }

    /** Runs once before any batch; a failed result stops the task. */
    protected BaseResult<?> beforePrepareDataBatch() {
        return BaseResult.success(null);
    }

    /** Reads batch number index (from 0) of the item. */
    protected abstract List<T> queryBatch(DataItem<T> item, int index);

    protected abstract BatchResult<T> handleData(DataBatch<T> dataBatch);

    /** Runs once after the batches (status 0: all handled, 1: some failed, -1: stopped by an error). */
    protected BaseResult<T> afterHandleDataBatch(int status) {
        if (processHandler != null) {
            processHandler.close(closeParams(status));
        }
        return BaseResult.success(null);
    }

    /** Opens the progress shown while the task runs; none by default. */
    protected ProcessHandler openProcessHandler() {
        return null;
    }

    /** What the closing progress hands back: the operation its parent view runs next. */
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("processCallbackOp", "afterprocessclose");
        params.put("status", status);
        return params;
    }
}
