// Stand-in for the SIT base platform's multi-thread task runner (kd.sit.sitbp): opens the task's progress, runs its
// before step, reads each batch on the prepare pool and handles it on the handle pool, merges the batch results
// and runs its after step; async runs in the background and answers at once.
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;

public final class MultiThreadTaskExecutor {
    private static final Log LOGGER = LogFactory.getLog(MultiThreadTaskExecutor.class);

    private MultiThreadTaskExecutor() {
    }

    public static <T> BatchResult<T> execute(MultiThreadTask<T> task, boolean async, ExecutorService preparePool,
            ExecutorService handlePool) {
        if (!async) {
            return run(task, preparePool, handlePool);
        }
        Thread thread = new Thread(standin.Background.track(() -> run(task, preparePool, handlePool)), "sit-task-" + task.getTaskKey());
        thread.setDaemon(true);
        thread.start();
        return new BatchResult<>(true, null);
    }

    private static <T> BatchResult<T> run(MultiThreadTask<T> task, ExecutorService preparePool, ExecutorService handlePool) {
        BatchResult<T> result = task.getFinalResult();
        int status = -1;
        try {
            task.processHandler = task.openProcessHandler();
            BaseResult<?> before = task.beforePrepareDataBatch();
            if (before != null && !before.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(before.getMessage());
                return result;
            }
            for (DataItem<T> item : new ArrayList<>(task.getDataItemMap().values())) {
                for (int start = 0; start < item.batchCount(); start += item.getParallel()) {
                    List<CompletableFuture<BatchResult<T>>> wave = new ArrayList<>();
                    for (int i = start; i < Math.min(start + item.getParallel(), item.batchCount()); i++) {
                        int index = i;
                        wave.add(CompletableFuture.supplyAsync(() -> query(task, item, index), preparePool)
                                .thenApplyAsync(data -> handle(task, item, data), handlePool));
                    }
                    for (CompletableFuture<BatchResult<T>> f : wave) {
                        result.merge(f.join());
                    }
                }
            }
            status = result.isSuccess() ? 0 : 1;
        } catch (RuntimeException e) {
            LOGGER.error("multi-thread task failed", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        } finally {
            try {
                task.afterHandleDataBatch(status);
            } catch (RuntimeException e) {
                LOGGER.error("multi-thread task end failed", e);
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    private static <T> List<T> query(MultiThreadTask<T> task, DataItem<T> item, int index) {
        try {
            List<T> data = task.queryBatch(item, index);
            return data == null ? Collections.emptyList() : data;
        } finally {
            GlobalParam.remove();
        }
    }

    private static <T> BatchResult<T> handle(MultiThreadTask<T> task, DataItem<T> item, List<T> data) {
        try {
            BatchResult<T> r = data.isEmpty() ? null : task.handleData(new DataBatch<>(item.getKey(), data));
            task.addHandled(data.size());
            return r;
        } catch (RuntimeException e) {
            LOGGER.error("batch failed", e);
            return new BatchResult<T>(false, null).ofMessage(e.getMessage());
        } finally {
            GlobalParam.remove();
        }
    }
}
