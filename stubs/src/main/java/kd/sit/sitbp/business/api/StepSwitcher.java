// Stand-in for the SIT base platform's tax task guide step switch (kd.sit.sitbp): what a guide step (by its code,
// e.g. "step40") does when the user enters it. Switchers are registered by code; each step of the guide shows
// its list form (step10 person declaration, step20 data preparation, step40 referring source data and
// calculation, step60 import and declaration, step70 confirmation, step80 end).
package kd.sit.sitbp.business.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.sit.sitbp.business.handler.DiffReportSwitcher;
import kd.sit.sitbp.business.handler.ListStepSwitcher;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public abstract class StepSwitcher {
    private static final Map<String, StepSwitcher> SWITCHERS = new ConcurrentHashMap<>();

    static {
        register("diffreport", new DiffReportSwitcher());
        register("step10", new ListStepSwitcher("step10", "itc_persondeclare"));
        register("step20", new ListStepSwitcher("step20", "itc_taxpreparedata"));
        register("step40", new ListStepSwitcher("step40", "itc_taxdatastep1"));
        register("step60", new ListStepSwitcher("step60", "itc_taxdatastep2"));
        register("step70", new ListStepSwitcher("step70", "itc_taxdatastep05"));
        register("step80", new ListStepSwitcher("step80", "itc_taxdatastep3"));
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
