/*
 * Scheduled task that copies task rows from an external Oracle database into assistant data detail
 * records, matched by task number. Each task row is joined to its root row, which supplies the
 * project number and internal order. The isfullget and selectdate map entries choose between a
 * full read, a single chosen day and a cutoff derived from the current time. Rows are read in
 * task-number order. Each one refreshes an existing record or creates one in a fixed group, and
 * creation failures are gathered and thrown after the connection closes.
 */
package yrpg.bamp.basedata.plugin.other.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.bamp.basedata.plugin.util.OtherSysDBConnUtil;

public class GetCMSDevJobTask extends AbstractTask implements Plugin {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String host = System.getProperty("yrpg.fi.cmshost");
        String port = System.getProperty("yrpg.fi.cmsport");
        String servicename = System.getProperty("yrpg.fi.cmsservicename");
        // Builds an Oracle thin-driver URL from system properties; a missing property shows up in
        // it as the text "null".
        String url = "jdbc:oracle:thin:@"+host+":"+port+"/"+servicename;
        String user = Encrypters.decode(System.getProperty("yrpg.fi.cmsuser"));
        String password = Encrypters.decode(System.getProperty("yrpg.fi.cmspassword"));

        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Example: at 06:00 the clock moves to 22:00 the previous day, then back another day, so
        // the cutoff is two days ago; at 10:00 it becomes 02:00 yesterday, so the cutoff is
        // yesterday.
        calendar.add(Calendar.HOUR_OF_DAY, -8);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = calendar.getTime();

        // Fixed organisation id, loaded once and used as the creating organisation of every new
        // record.
        long createorgid = 100000L;
        DynamicObject createorg = BusinessDataServiceHelper.loadSingle(createorgid, "bos_org");

        QFilter numberfi = new QFilter("number", "=", "YFRW");
        QFilter[] filters ={numberfi};
        // Group with number YFRW, loaded once before the loop and attached to every record created
        // below.
        DynamicObject group = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup", "id,name,number",filters);

        String ctrlstrategy = "6";//控制策略
        String status = "C";//状态更新成已审核
        String enable = "1";//是否启用更新成启用
        // Both isfullget and selectdate must be present in the map, since toString is called on
        // each; isfullget must be an integer string.
        int isfullget=Integer.valueOf(map.get("isfullget").toString());//是否全量更新
        Date selectdate =null;//是否选择日期更新
        // An empty selectdate string means no chosen day. A non-empty value is used directly if it
        // is already a Date, otherwise it is parsed as yyyy-MM-dd.
        if(map.get("selectdate").toString().length()!=0) {
            Object selectdateValue = map.get("selectdate");
            if (selectdateValue instanceof Date) {
                selectdate = (Date) selectdateValue;
            } else {
                try {
                    selectdate = sdf.parse(selectdateValue.toString());
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        OtherSysDBConnUtil dbutil =new OtherSysDBConnUtil();
        Connection conn =dbutil.getOrclConnection(url,user,password);
        PreparedStatement headStmt = null;
        ResultSet headRs = null;
        String sql=null;
        StringBuilder errormsg = new StringBuilder();//保存失败的信息

        // isfullget 1 takes precedence over selectdate. All three queries join each task to the
        // row its ROOT_ID points to and keep only the three listed subclasses.
        if(isfullget==1){
            //如果是全量更新 则不使用最后修改时间做筛选条件
            sql="SELECT app1.ACTIVITY_NUMBER task_number,"+
                    "case when SUBSTR(app1.ACTIVITY_NUMBER,1,2)='T1' then 1 else 2 end as lev,"+
                    "app1.STATUS status,"+
                    "app2.ACTIVITY_NUMBER proj_number,"+
                    "app2.TEXT31 internal_order,"+
                    "app1.LAST_UPD last_update"+
                    " FROM agile.ACTIVITY_P2P3 app1,agile.ACTIVITY_P2P3 app2"+
                    " WHERE app1.ROOT_ID = app2.ID AND app1.DELETE_FLAG = 0 AND app1.SUBCLASS IN (2471902,2471956,2475166)"+
                    " order by app1.ACTIVITY_NUMBER";
        }else {
            // LAST_UPD is cut to its day before comparing, so any update time on the chosen day
            // matches.
            if(selectdate!=null){
                //如果是选定日期更新
                sql="SELECT app1.ACTIVITY_NUMBER task_number,"+
                        "case when SUBSTR(app1.ACTIVITY_NUMBER,1,2)='T1' then 1 else 2 end as lev,"+
                        "app1.STATUS status,"+
                        "app2.ACTIVITY_NUMBER proj_number,"+
                        "app2.TEXT31 internal_order,"+
                        "app1.LAST_UPD last_update"+
                        " FROM agile.ACTIVITY_P2P3 app1,agile.ACTIVITY_P2P3 app2"+
                        " WHERE app1.ROOT_ID = app2.ID AND app1.DELETE_FLAG = 0"+
                        " AND app1.SUBCLASS IN (2471902,2471956,2475166)"+
                        " AND TO_DATE(TO_CHAR(app1.LAST_UPD,'yyyy-MM-dd'),'yyyy-MM-dd')=to_date('"+sdf.format(selectdate)+"','yyyy-MM-dd') "+
                        " order by app1.ACTIVITY_NUMBER";
            }else{
                //未选定日期更新 取昨日数据更新
                sql="SELECT app1.ACTIVITY_NUMBER task_number,"+
                        "case when SUBSTR(app1.ACTIVITY_NUMBER,1,2)='T1' then 1 else 2 end as lev,"+
                        "app1.STATUS status,"+
                        "app2.ACTIVITY_NUMBER proj_number,"+
                        "app2.TEXT31 internal_order,"+
                        "app1.LAST_UPD last_update"+
                        " FROM agile.ACTIVITY_P2P3 app1,agile.ACTIVITY_P2P3 app2"+
                        " WHERE app1.ROOT_ID = app2.ID AND app1.DELETE_FLAG = 0"+
                        " AND app1.SUBCLASS IN (2471902,2471956,2475166)"+
                        " AND app1.LAST_UPD>=to_date('"+sdf.format(yesterday)+"','yyyy-MM-dd') "+
                        " order by app1.ACTIVITY_NUMBER";
            }
        }
        try{
            headStmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            headRs = headStmt.executeQuery();
            while(headRs.next()) {
                String number= headRs.getString("task_number");
                String name=headRs.getString("task_number");
                String proortaskstatus=headRs.getString("status");
                String internalorder=headRs.getString("internal_order");
                String projectnum=headRs.getString("proj_number");
                // lev comes from the SQL CASE: a task number starting with "T1" gives 1, anything
                // else gives 2.
                int lev= headRs.getInt("lev");

                numberfi = new QFilter("number", "=", number);
                filters = new QFilter[]{numberfi};
                // Looks up an existing record by task number, loading only the three fields
                // refreshed below.
                DynamicObject ssistantdatadetail = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail",
                        "name,yrpg_proortaskstatus,yrpg_internal_order", filters);
                // An existing record gets only name, status and internal order; its level and
                // project number stay as stored, and the update's outcome is not checked.
                if (ssistantdatadetail != null) {
                    //基础资料已存在则更新
                    ssistantdatadetail.set("name", name);
                    ssistantdatadetail.set("yrpg_proortaskstatus", proortaskstatus);
                    ssistantdatadetail.set("yrpg_internal_order", internalorder);
                    SaveServiceHelper.update(ssistantdatadetail);
                }else{
                    DynamicObject asddetailBillInfo = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
                    // Assigns the primary key on the new object before the save operation runs.
                    ORM.create().setPrimaryKey(asddetailBillInfo);
                    asddetailBillInfo.set("number", number);
                    asddetailBillInfo.set("name", name);
                    // Unlike project records, the level here follows the T1 prefix, so it can be 1
                    // or 2.
                    asddetailBillInfo.set("level", lev);
                    asddetailBillInfo.set("group", group);
                    asddetailBillInfo.set("createorg", createorg);
                    asddetailBillInfo.set("ctrlstrategy", ctrlstrategy);
                    asddetailBillInfo.set("status", status);
                    asddetailBillInfo.set("enable", enable);
                    asddetailBillInfo.set("yrpg_proortaskstatus", proortaskstatus);//项目状态
                    asddetailBillInfo.set("yrpg_internal_order", internalorder);//内部订单号
                    asddetailBillInfo.set("yrpg_projectnum", projectnum);//项目号
                    //保存
                    OperateOption option = OperateOption.create();
                    OperationResult result = OperationServiceHelper.executeOperate("save", "bos_assistantdata_detail",
                            new DynamicObject[]{asddetailBillInfo}, option);
                    // A failed save is recorded, and the loop continues with the next row.
                    if (!result.isSuccess()) {
                        errormsg.append(result.getMessage());
                    }
                }
            }
        }catch (SQLException e) {
            // SQL errors end the run unchecked once the finally block has closed the open
            // resources.
            throw new RuntimeException(e);
        }finally {
            // Closes in reverse order of opening, each guarded separately, so one failing close
            // never skips the rest; close errors are ignored.
            if (headRs != null) {
                try {
                    headRs.close();
                } catch (SQLException e) {
                }
            }
            if (headStmt != null) {
                try {
                    headStmt.close();
                } catch (SQLException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
        // Every collected save message, joined with no separator, goes into one business exception
        // raised after cleanup.
        if (errormsg.length() > 0) {
            throw new KDBizException("研发任务保存失败：" + errormsg);
        }
    }
}
