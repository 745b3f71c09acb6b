// Stand-in for the host platform's date property (kd.bos).
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
