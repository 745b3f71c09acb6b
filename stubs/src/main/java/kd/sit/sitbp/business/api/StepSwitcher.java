// Stand-in for the SIT base platform's tax task guide step switch (kd.sit.sitbp): what a guide step (by its code,
// e.g. "step40") does when the user enters it. Switchers are registered by code.
package kd.sit.sitbp.business.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.sit.sitbp.business.handler.DiffReportSwitcher;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public abstract class StepSwitcher {
    private static final Map<String, StepSwitcher> SWITCHERS = new ConcurrentHashMap<>();

    static {
        register("diffreport", new DiffReportSwitcher());
    }

    public static void register(String code, StepSwitcher switcher) {
        SWITCHERS.put(code, switcher);
    }

    public static StepSwitcher getInstanceBy(String code) {
        StepSwitcher switcher = SWITCHERS.get(code);
        if (switcher == null) {
            throw new KDBizException("no step switcher for " + code);
        }
        return switcher;
    }

    public abstract void stepSwitch(IFormView view, TaxTaskEntity taxTask, Boolean hasLock);
}
