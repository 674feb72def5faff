/*
 * Stand-in for the host platform's HR query property marker.
 */
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {
}
