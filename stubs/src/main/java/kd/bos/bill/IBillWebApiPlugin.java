// Stand-in for the Kingdee Cosmic platform (not the platform's code): marker for a bill Web API plug-in.
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
