// Stand-in for the Kingdee Cosmic platform (not the platform's code): base class of a bill form plug-in (mobile).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractMobBillPlugIn extends AbstractFormPlugin {
}
