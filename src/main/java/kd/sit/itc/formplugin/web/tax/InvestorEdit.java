/*
 * Investor edit plugin; its only override passes beforeDoOperation straight to the base plugin.
 */
package kd.sit.itc.formplugin.web.tax;

import kd.bos.form.events.BeforeDoOperationEventArgs;

public class InvestorEdit extends AbstractTaxFileBasePlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
