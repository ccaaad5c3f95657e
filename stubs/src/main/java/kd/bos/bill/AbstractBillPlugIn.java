// Stand-in for the Kingdee Cosmic platform (not the platform's code): base class of a bill form plug-in (PC).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
