/*
 * Scheduled task that copies project rows from an external Oracle database into assistant data
 * detail records, matched by number. Connection settings come from JVM system properties, and the
 * user and password go through Encrypters.decode. The isfullget and selectdate entries in the map
 * choose one of three queries. Each returned row then either refreshes an existing record or
 * creates and saves a new one in a fixed group. Save failures are collected during the loop and
 * raised together only after all rows are handled and the connection is closed.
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
import kd.bos.util.StringUtils;

import yrpg.bamp.basedata.plugin.util.OtherSysDBConnUtil;

public class GetCMSDevItemTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String host = System.getProperty("yrpg.fi.cmshost");
        String port = System.getProperty("yrpg.fi.cmsport");
        String servicename = System.getProperty("yrpg.fi.cmsservicename");
        // Builds an Oracle thin-driver URL in host:port/service form; any missing property appears
        // in it as the text "null".
        String url = "jdbc:oracle:thin:@"+host+":"+port+"/"+servicename;
        String user = Encrypters.decode(System.getProperty("yrpg.fi.cmsuser"));
        String password = Encrypters.decode(System.getProperty("yrpg.fi.cmspassword"));

        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Example: a run at 06:00 moves back 8 hours to 22:00 the previous day, then one more day,
        // so the formatted cutoff is two days before today. A run at 10:00 lands at 02:00
        // yesterday, so the cutoff is yesterday.
        calendar.add(Calendar.HOUR_OF_DAY, -8);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = calendar.getTime();

        // Fixed organisation id, loaded once and set as the creating organisation of every new
        // record.
        long createorgid = 100000L;
        DynamicObject createorg = BusinessDataServiceHelper.loadSingle(createorgid, "bos_org");

        QFilter numberfi = new QFilter("number", "=", "YFXM");
        QFilter[] filters ={numberfi};
        // Group with number YFXM, loaded once before the loop and attached to every record created
        // below.
        DynamicObject group = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup", "id,name,number",filters);

        String ctrlstrategy = "6";//控制策略
        String status = "C";//状态更新成已审核
        String enable = "1";//是否启用更新成启用
        // Both isfullget and selectdate must be present in the map, because toString is called on
        // each of them; isfullget must be an integer string.
        int isfullget=Integer.valueOf(map.get("isfullget").toString());//是否全量更新
        Date selectdate =null;//是否选择日期更新
        // An empty selectdate string means no chosen day. Otherwise it must parse as yyyy-MM-dd,
        // and a parse failure is rethrown unchecked before any connection opens.
        if(map.get("selectdate").toString().length()!=0) {
            try {
                selectdate = sdf.parse(map.get("selectdate").toString());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

        OtherSysDBConnUtil dbutil =new OtherSysDBConnUtil();
        Connection conn =dbutil.getOrclConnection(url,user,password);

        PreparedStatement headStmt = null;
        ResultSet headRs = null;
        String sql=null;
        StringBuilder errormsg = new StringBuilder();//保存失败的信息

        // isfullget 1 takes precedence over selectdate. The three queries share columns and base
        // filters and differ only in the LAST_UPD condition.
        if(isfullget==1){//如果是全量更新 则不使用最后修改时间做筛选条件
            sql="SELECT app.ACTIVITY_NUMBER project_number,"+
                    "app.TEXT39 product_number,"        +
                    "app.TEXT31 internal_order,"        +
                    "app.STATUS status,"                +
                    "app.LAST_UPD last_update"          +
                    " FROM AGILE.ACTIVITY_P2P3 app "    +
                    " WHERE app.CLASS = 18022 AND app.SUBCLASS = 2000008831 AND app.DELETE_FLAG = 0";
        }else {
            if(selectdate!=null){//如果是选定日期更新
                // Converting LAST_UPD to a day string and back drops its time, so a row updated at
                // 15:30 on the chosen day matches, while one at 00:10 the next day does not.
                sql="SELECT app.ACTIVITY_NUMBER project_number,"+
                        "app.TEXT39 product_number,"        +
                        "app.TEXT31 internal_order,"        +
                        "app.STATUS status,"                +
                        "app.LAST_UPD last_update"          +
                        " FROM AGILE.ACTIVITY_P2P3 app"     +
                        " WHERE app.CLASS = 18022 AND app.SUBCLASS = 2000008831 AND app.DELETE_FLAG = 0"+
                        " and TO_DATE(TO_CHAR(app.LAST_UPD,'yyyy-MM-dd'),'yyyy-MM-dd')=to_date('"+ sdf.format(selectdate)+"','yyyy-MM-dd')";
            }else{//未选定日期更新 取昨日数据更新
                // Uses only a lower bound, so every row changed on the cutoff day or later is
                // read; consecutive runs overlap and can refresh the same record again.
                sql="SELECT app.ACTIVITY_NUMBER project_number,"+
                        "app.TEXT39 product_number,"        +
                        "app.TEXT31 internal_order,"        +
                        "app.STATUS status,"                +
                        "app.LAST_UPD last_update"          +
                        " FROM AGILE.ACTIVITY_P2P3 app"    +
                        " WHERE app.CLASS = 18022 AND app.SUBCLASS = 2000008831 AND app.DELETE_FLAG = 0"+
                        " and app.LAST_UPD>=to_date('"+sdf.format(yesterday)+"','yyyy-MM-dd')";
            }
        }

        try{
            headStmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            headRs = headStmt.executeQuery();
            while(headRs.next()) {
                String number= headRs.getString("project_number");
                String product_number=headRs.getString("product_number");
                String name="";
                // Display name example: project P1 with product X gives "P1(X)"; with an empty
                // product it is just "P1".
                if(StringUtils.isEmpty(product_number)){
                    name=headRs.getString("project_number");
                }else{
                    name=headRs.getString("project_number")+"("+product_number+")";
                }
                String proortaskstatus=headRs.getString("status");
                String internalorder=headRs.getString("internal_order");

                // Reuses numberfi and filters for the per-row lookup by number, loading only the
                // three fields refreshed below.
                numberfi = new QFilter("number", "=", number);
                filters = new QFilter[]{numberfi};
                DynamicObject ssistantdatadetail = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail",
                        "name,yrpg_proortaskstatus,yrpg_internal_order", filters);
                // Only name, status and internal order change on an existing record; group, level,
                // organisation and enable state keep their stored values. The update's outcome is
                // not checked.
                if (ssistantdatadetail != null) {
                    //基础资料已存在则更新
                    ssistantdatadetail.set("name", name);
                    ssistantdatadetail.set("yrpg_proortaskstatus", proortaskstatus);
                    ssistantdatadetail.set("yrpg_internal_order", internalorder);
                    SaveServiceHelper.update(ssistantdatadetail);
                }else{

                    DynamicObject asddetailBillInfo = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
                    // Assigns the primary key on the new object before it is handed to the save
                    // operation.
                    ORM.create().setPrimaryKey(asddetailBillInfo);
                    asddetailBillInfo.set("number", number);
                    asddetailBillInfo.set("name", name);
                    // Every project created here is level 1.
                    asddetailBillInfo.set("level", 1);
                    asddetailBillInfo.set("group", group);
                    asddetailBillInfo.set("createorg", createorg);
                    asddetailBillInfo.set("ctrlstrategy", ctrlstrategy);
                    asddetailBillInfo.set("status", status);
                    asddetailBillInfo.set("enable", enable);
                    asddetailBillInfo.set("yrpg_proortaskstatus", proortaskstatus);
                    asddetailBillInfo.set("yrpg_internal_order", internalorder);
                    //保存
                    OperateOption option = OperateOption.create();
                    OperationResult result = OperationServiceHelper.executeOperate("save", "bos_assistantdata_detail",
                            new DynamicObject[]{asddetailBillInfo}, option);
                    // A failed save does not stop the loop; its message is appended and the
                    // remaining rows are still processed.
                    if (!result.isSuccess()) {
                        errormsg.append(result.getMessage());
                    }
                }
            }
        }catch (SQLException e) {
            // SQL errors end the run unchecked, after the finally block closes what was opened.
            throw new RuntimeException(e);
        }finally {
            // Closes the result set, then the statement, then the connection, each in its own try
            // so one failing close does not skip the others; close errors are ignored.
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
        // Messages from all failed saves are joined with no separator into one business exception.
        if (errormsg.length() > 0) {
            throw new KDBizException("研发项目保存失败：" + errormsg);
        }
    }
}
