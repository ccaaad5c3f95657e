// Stand-in for the Kingdee Cosmic platform (not the platform's code): the save operation, validating each record in turn.
package kd.bos.servicehelper.operation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

final class SaveOperation {

    private static final AtomicInteger BILL_SEQ = new AtomicInteger();

    private SaveOperation() {
    }

    /**
     * Only an empty or duplicate number is checked here, and an empty billno gets a running
     * sequence; the platform's save operation also runs the entity's configured validators and
     * operation plug-ins.
     */
    static OperationResult run(String entityName, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        boolean numbersBills = MetadataServiceHelper.getDataEntityType(entityName).getAllFields().containsKey("billno");
        StringBuilder messages = new StringBuilder();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject data = dataEntities[i];
            if (numbersBills && data.getString("billno").isEmpty()) {
                data.set("billno", entityName.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date())
                        + String.format("%04d", BILL_SEQ.incrementAndGet()));
            }
            String error = null;
            String number = data.getString("number");
            if (data.getValues().containsKey("number")) {
                if (number.trim().isEmpty()) {
                    error = "编码不能为空";
                } else if (isTaken(entityName, number, data.getPkValue())) {
                    error = number + "：编码“" + number + "”已存在，请重新输入";
                }
            }
            if (error != null) {
                result.addError(i, number, error);
                messages.append(error).append(';');
                continue;
            }
            DataStore.put(data);
            result.getSuccessPkIds().add(data.getPkValue());
        }
        result.setMessage(messages.toString());
        return result;
    }

    private static boolean isTaken(String entityName, String number, Object pk) {
        QFilter filter = new QFilter("number", "=", number);
        for (DynamicObject other : DataStore.find(entityName, filter.toArray())) {
            if (pk == null || !String.valueOf(other.getPkValue()).equals(String.valueOf(pk))) {
                return true;
            }
        }
        return false;
    }
}
