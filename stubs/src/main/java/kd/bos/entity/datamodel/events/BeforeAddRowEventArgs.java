// Stand-in for the host platform's before-add-row event (kd.bos): the stand-in adds entry rows without
// asking the plug-ins (none acts on it).
package kd.bos.entity.datamodel.events;

public class BeforeAddRowEventArgs {
}
