// Stand-in for the Kingdee Cosmic platform (not the platform's code): base class of an operation plug-in; the hooks are empty.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class AbstractOperationServicePlugIn {

    /** Called before the records are loaded, to name the fields the plug-in needs. */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    /** Called before the operation's transaction begins. */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /** Called after the operation's transaction has ended. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
