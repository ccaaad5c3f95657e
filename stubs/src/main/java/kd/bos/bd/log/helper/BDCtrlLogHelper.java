// Stand-in for the Kingdee Cosmic platform (not the platform's code): remembers the source recorded with the base data
// assignments that follow.
package kd.bos.bd.log.helper;

import kd.bos.bd.log.enums.BDCtrlOperateSource;

public class BDCtrlLogHelper {

    private static volatile BDCtrlOperateSource logSourceType;

    public static void setLogSourceType(BDCtrlOperateSource source) {
        logSourceType = source;
    }

    /** Stand-in only: the source set last, or null. */
    public static BDCtrlOperateSource getLogSourceType() {
        return logSourceType;
    }
}
