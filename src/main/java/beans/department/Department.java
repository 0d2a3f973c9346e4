/*
 * Rebuilds and reads department data for the controller's site, using named SQL templates looked
 * up through Department instances. RefreshDepartmentMsg regenerates hierarchy information, and
 * CaculateDepartmentHr rewrites every department-to-person link for the site. getSubDepartmentIds
 * gathers the department ids visible to the current user: their own department tree plus those
 * reached through teams they act as proxy for. getLeaderUserids lists the users flagged as leaders
 * of one department.
 */
package beans.department;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.QuerySQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.util.ArrayList;

public class Department extends BaseClass {
    /**
     * Both rebuild methods are static synchronized, so they share the Department class lock and
     * cannot interleave with each other within one JVM.
     */
    public static synchronized void RefreshDepartmentMsg(Controller controller) throws YosException {
        SQLFactory sqlFactory = new SQLFactory(new Department(), "部门层级信息创建");
        sqlFactory.addParameter("siteid", controller.siteid);
        controller.dbConnect.runSqlUpdate(sqlFactory.getSQL());
    }

    public static synchronized void CaculateDepartmentHr(Controller controller) throws YosException {
        SQLFactory sqlFactory = new SQLFactory(new Department(), "部门人员关系查询");
        sqlFactory.addParameter("siteid", controller.siteid);
        Rows rows = controller.dbConnect.runSqlQuery(sqlFactory.getSQL());
        ArrayList<String> sqlist = new ArrayList<>();
        // The delete is placed first in the list so the site's old links are cleared before new
        // ones are added; without it, each rerun would stack duplicate links.
        sqlist.add("delete from sys_departmenthrid where siteid='" + controller.siteid + "'");
        // Ids are reserved in one batch, one per query row, and index i pairs row i with id i. If
        // the query returns no rows, the list holds only the delete, so the site ends up with no
        // links.
        long[] sys_departmenthridids = controller.createTableID("sys_departmenthrid", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.getRow(i);
            SQLFactory addsql = new SQLFactory(new Department(), "部门人员关系创建");
            addsql.addParameter("siteid", controller.siteid);
            addsql.addParameter("sys_departmenthridid", sys_departmenthridids[i]);
            addsql.addParameter("departmentid", row.getLong("departmentid"));
            addsql.addParameter("hrid", row.getLong("hrid"));
            sqlist.add(addsql.getSQL());
        }
        controller.dbConnect.runSqlUpdate(sqlist);
    }


    public static ArrayList<Long> getSubDepartmentIds(Controller controller) throws YosException {
        //部门id，和其子部门；
        SQLFactory sqlFactory = new SQLFactory(new Department(), "下级部门id获取");
        sqlFactory.addParameter("siteid", controller.siteid);
        sqlFactory.addParameter("departmentid", controller.departmentid);
        Rows rows = controller.dbConnect.runSqlQuery(sqlFactory.getSQL());
        ArrayList<Long> list = rows.toArrayList("departmentid", new ArrayList<Long>());

        //被分管部门id，和其子部门；
        QuerySQL querySQL = SQLFactory.createQuerySQL(controller,"sys_userteam");
        // Each team row is joined to the sys_hr row matched by the :createuserid condition on the
        // same site, taking that person's departmentid and isleader.
        querySQL.addJoinTable(BaseClass.JOINTYPE.inner, "sys_hr","sys_hr","userid = :createuserid and siteid ='"+controller.siteid+"'" , "departmentid","isleader");
        // Only team rows where the current user is marked as proxy are read.
        querySQL.setWhere("userid",controller.userid).setWhere("isproxy",1);
        Rows rs = querySQL.query();
        for(Row r : rs){
            // A department already in the list is not expanded again. Example: with the own tree
            // [10, 11], a proxied member in 11 adds nothing here, while one in 20 adds 20's tree.
            if (!list.contains(r.getLong("departmentid"))) {
                list.addAll(Department.getSubDepartmentIds(controller, r.getLong("departmentid")));
            }
            // A leader's department is appended even if it is already present, so the returned
            // list can hold the same id more than once.
            if(r.getBoolean("isleader")){
                list.add(r.getLong("departmentid"));
            }
        }
        return list;
    }

    /**
     * Uses the same template as the no-argument overload but for the given department, with no
     * proxy-team lookup.
     */
    public static ArrayList<Long> getSubDepartmentIds(Controller controller, long departmentid) throws YosException {
        //部门id，和其子部门；
        SQLFactory sqlFactory = new SQLFactory(new Department(), "下级部门id获取");
        sqlFactory.addParameter("siteid", controller.siteid);
        sqlFactory.addParameter("departmentid", departmentid);
        Rows rows = controller.dbConnect.runSqlQuery(sqlFactory.getSQL());
        ArrayList<Long> list = rows.toArrayList("departmentid", new ArrayList<Long>());
        return list;
    }

    /**
     * Returns user ids from sys_hr rows on the controller's site whose department matches and
     * whose isleader is 1.
     */
    public  static  ArrayList<Long> getLeaderUserids(Controller controller,long departmentid) throws  YosException {
        QuerySQL querySQL = SQLFactory.createQuerySQL(controller,"sys_hr","userid").setSiteid(controller.siteid);
        querySQL.setWhere("departmentid",departmentid).setWhere("isleader",1);
        ArrayList<Long> list = querySQL.query().toArrayList("userid",new ArrayList<Long>());
        return list;
    }

    /**
     * Falls back to the controller's own department.
     */
    public  static  ArrayList<Long> getLeaderUserids(Controller controller) throws  YosException {
        return getLeaderUserids(controller,controller.departmentid);
    }
}
