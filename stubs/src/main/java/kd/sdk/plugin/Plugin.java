// Stand-in for the Kingdee Cosmic platform (not the platform's code): marker for an SDK plug-in.
package kd.sdk.plugin;

public interface Plugin {
}
