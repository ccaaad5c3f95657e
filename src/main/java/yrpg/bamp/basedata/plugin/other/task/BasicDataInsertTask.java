/*
 * Scheduled task that runs a basic-data insert only when its parameter map contains a "key" entry.
 * That value's string form becomes a BasicDataInsertEntity, which is passed to
 * BasicDataInsertServiceImpl.dataInsert; a null map or one without "key" makes the run do nothing.
 */
package yrpg.bamp.basedata.plugin.other.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.sdk.plugin.Plugin;

import yrpg.bamp.basedata.common.BasicDataInsertEntity;
import yrpg.bamp.basedata.plugin.operate.impl.BasicDataInsertServiceImpl;

public class BasicDataInsertTask extends AbstractTask implements Plugin {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if(null != map && map.containsKey("key")){
            // A key mapped to null still passes containsKey, and String.valueOf turns it into the
            // text "null".
            String key = String.valueOf(map.get("key"));
            BasicDataInsertEntity dataInsertEntity = new BasicDataInsertEntity(key);
            BasicDataInsertServiceImpl dataInsertService = new BasicDataInsertServiceImpl();
            dataInsertService.dataInsert(dataInsertEntity);
        }
    }
}
