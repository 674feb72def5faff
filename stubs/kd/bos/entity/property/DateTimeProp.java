/*
 * Stand-in for the host platform's property type of the same name.
 */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
