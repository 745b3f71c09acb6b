// Stand-in for the SIT base platform's thread pools (kd.sit.sitbp): fixed pools of daemon threads for reading
// (prepare) and handling data of tax task, import and export jobs.
package kd.sit.sitbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SITThreadPoolFactory {
    private static final ExecutorService TAXTASK_PREPARE = pool("sit-taxtask-prepare");
    private static final ExecutorService TAXTASK_HANDDATA = pool("sit-taxtask-handdata");
    private static final ExecutorService IMPORT_PREPARE = pool("sit-import-prepare");
    private static final ExecutorService IMPORT_HANDDATA = pool("sit-import-handdata");
    private static final ExecutorService EXPORT_PREPARE = pool("sit-export-prepare");
    private static final ExecutorService EXPORT_HANDDATA = pool("sit-export-handdata");

    private SITThreadPoolFactory() {
    }

    private static ExecutorService pool(String name) {
        AtomicInteger n = new AtomicInteger();
        return new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }) {
            @Override
            public void execute(Runnable command) {
                super.execute(standin.Background.track(command));
            }
        };
    }

    public static ExecutorService getTaxtaskPrepareThreadPool() {
        return TAXTASK_PREPARE;
    }

    public static ExecutorService getTaxtaskHanddataThreadPool() {
        return TAXTASK_HANDDATA;
    }

    public static ExecutorService getImportPrepareThreadPool() {
        return IMPORT_PREPARE;
    }

    public static ExecutorService getImportHanddataThreadPool() {
        return IMPORT_HANDDATA;
    }

    public static ExecutorService getExportPrepareThreadPool() {
        return EXPORT_PREPARE;
    }

    public static ExecutorService getExportHanddataThreadPool() {
        return EXPORT_HANDDATA;
    }
}
