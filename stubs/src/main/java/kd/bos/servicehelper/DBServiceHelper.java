// Stand-in for the Kingdee Cosmic platform (not the platform's code): the one id generator.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
