// Stand-in for the HR base platform's import start page of history-versioned data (kd.hr.hbp): the host's
// import start page.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import kd.bos.form.plugin.ImportStartPlugin;

public class HisImportStartPlugin extends ImportStartPlugin {
}
