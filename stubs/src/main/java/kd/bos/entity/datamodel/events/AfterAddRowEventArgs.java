// Stand-in for the host platform's after-add-row event (kd.bos): the stand-in does not fire it (no plug-in
// acts on it).
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
