// Stand-in for the SIT base platform's callback (kd.sit.sitbp): a step run by a service at its chosen point.
package kd.sit.sitbp.common.api;

@FunctionalInterface
public interface CustomFunction {
    void apply();
}
