// Stand-in for the Kingdee Cosmic platform (not the platform's code): runs an operation ("save", "enable", "disable") on records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        if ("save".equals(operationKey)) {
            return SaveOperation.run(entityNumber, dataEntities);
        }
        OperationResult result = new OperationResult();
        if (!"enable".equals(operationKey) && !"disable".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("操作“" + operationKey + "”不存在");
            return result;
        }
        // The option is ignored, and enable or disable only writes "1" or "0" to the enable field,
        // without the platform's validation.
        for (DynamicObject data : dataEntities) {
            data.set("enable", "enable".equals(operationKey) ? "1" : "0");
            DataStore.put(data);
            result.getSuccessPkIds().add(data.getPkValue());
        }
        return result;
    }
}
