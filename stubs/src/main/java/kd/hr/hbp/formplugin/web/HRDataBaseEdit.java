// Stand-in for the HR base platform's data edit plug-in base (kd.hr.hbp): the host's form plug-in.
package kd.hr.hbp.formplugin.web;

public class HRDataBaseEdit extends HRCoreBaseBillEdit {
}
