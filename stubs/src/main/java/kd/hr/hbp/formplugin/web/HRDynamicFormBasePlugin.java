// Stand-in for the HR base platform's dynamic form plug-in base (kd.hr.hbp): the host's form plug-in.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
