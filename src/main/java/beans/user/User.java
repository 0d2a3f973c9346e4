/*
 * Collects ids that fall under the controller's subordinate departments: user ids and personnel
 * ids from sys_hr, and ids of enterprises those users created. Each of the first two runs one
 * query through query(), with the department list coming from Department.getSubDepartmentIds.
 * getSubEnterpriseids first calls getSubUserIds, so it repeats that department lookup and adds a
 * second query. Nothing is cached, and every call queries the database again.
 */
package beans.user;

import beans.department.Department;

import common.Controller;
import common.YosException;
import common.data.SQLFactory;

import java.util.ArrayList;

/**
 * 下级用户、人员、企业
 */
public class User {
    //下级部门中的用户
    public static ArrayList<Long> getSubUserIds(Controller controller) throws YosException {
        // userid>0 leaves out personnel rows with no linked user, and distinct merges sys_hr rows
        // that share a userid.
        return query(controller, "select distinct userid from sys_hr where siteid=$siteid$ and userid>0 and departmentid in $departmentids$", "userid");
    }

    //下级部门中的人员
    public static ArrayList<Long> getSubHrIds(Controller controller) throws YosException {
        // There is no userid filter here, so this list also includes personnel who have no user
        // account.
        return query(controller, "select distinct hrid from sys_hr where siteid=$siteid$ and departmentid in $departmentids$", "hrid");
    }

    //下级用户创建的企业
    public static ArrayList<Long> getSubEnterpriseids(Controller controller) throws YosException {
        SQLFactory sqlFactory = new SQLFactory("sql:select sys_enterpriseid from sys_enterprise where siteid=$siteid$ and createuserid in $userids$");
        sqlFactory.addParameter("siteid", controller.siteid);
        // The creator list is the result of getSubUserIds, so enterprises are limited to the same
        // department scope as the users.
        sqlFactory.addParameter_in("userids", getSubUserIds(controller));
        return controller.dbConnect.runSqlQuery(sqlFactory.getSQL()).toArrayList("sys_enterpriseid", new ArrayList<Long>());
    }

    /**
     * Fills $siteid$ from the controller and $departmentids$ with the subordinate department ids,
     * then reads the column named by fieldname from every result row.
     */
    private static ArrayList<Long> query(Controller controller, String sql, String fieldname) throws YosException {
        SQLFactory sqlFactory = new SQLFactory("sql:" + sql);
        sqlFactory.addParameter("siteid", controller.siteid);
        sqlFactory.addParameter_in("departmentids", Department.getSubDepartmentIds(controller));
        return controller.dbConnect.runSqlQuery(sqlFactory.getSQL()).toArrayList(fieldname, new ArrayList<Long>());
    }
}
