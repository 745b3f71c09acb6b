// Stand-in for the SIT base platform's multi-thread task cases (kd.sit.sitbp): whether the task's data items
// are added by the action that starts it or by the task itself (its provider).
package kd.sit.sitbp.common.util.async.enums;

public enum MultiThreadCase {
    BY_ACTION,
    BY_PROVIDER
}
