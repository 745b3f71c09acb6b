// Stand-in for the SIT base platform's property filter (kd.sit.sitbp): which properties a query leaves out.
package kd.sit.sitbp.common.api;

@FunctionalInterface
public interface DataFilter {
    boolean accept(String property);
}
