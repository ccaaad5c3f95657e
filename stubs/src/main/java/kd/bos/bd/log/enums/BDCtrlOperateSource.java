// Stand-in for the Kingdee Cosmic platform (not the platform's code): where a base data control operation came from.
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    INTERFACE_OP
}
