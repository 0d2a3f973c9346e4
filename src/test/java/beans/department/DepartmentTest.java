/*
 * Builds a small department tree in site S1, with one department and person in S2, and checks the
 * Department helpers for sub-departments, leaders, refreshed level and path, and the
 * department-to-staff table. createDepartments is public so UserInfoTest reuses the same data; it
 * resets the database and returns a controller for user 101 in department 2.
 */
package beans.department;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.data.TestDB;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class DepartmentTest {
    static Controller controller;

    //部门1下有2，2下有3，4另起；人员11(用户101,部门2,负责人)、12(用户102,部门3)、13(用户103,部门4,负责人)；用户101分管用户103
    public static Controller createDepartments() throws Exception {
        TestDB.reset();
        DBConnect dbConnect = new DBConnect();
        dbConnect.runSqlUpdate("insert into sys_department(departmentid,siteid,parentid,depname) values (1,'S1',0,'总部'),(2,'S1',1,'工程部'),(3,'S1',2,'一组'),(4,'S1',0,'分公司'),(5,'S2',0,'他站')");
        dbConnect.runSqlUpdate("insert into sys_hr(hrid,siteid,userid,departmentid,name,isleader) values (11,'S1',101,2,'甲',1),(12,'S1',102,3,'乙',0),(13,'S1',103,4,'丙',1),(14,'S2',104,5,'丁',1)");
        dbConnect.runSqlUpdate("insert into sys_userteam(sys_userteamid,siteid,userid,createuserid,isproxy) values (1,'S1',101,103,1),(2,'S1',102,101,1)");
        controller = new Controller(new JSONObject());
        controller.userid = 101;
        controller.siteid = "S1";
        controller.departmentid = 2;
        return controller;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        createDepartments();
    }

    @Test
    public void hierarchyRelationsSubDepartmentsAndLeaders() throws Exception {
        ArrayList<Long> ids = Department.getSubDepartmentIds(controller);
        Collections.sort(ids);
        // Department 4 appears twice and S2's department 5 never, so the result is not
        // deduplicated and stays within the site.
        assertEquals("[2, 3, 4, 4]", ids.toString());
        assertEquals("[4]", Department.getSubDepartmentIds(controller, 4).toString());
        assertEquals("[101]", Department.getLeaderUserids(controller).toString());
        assertEquals("[103]", Department.getLeaderUserids(controller, 4).toString());

        Department.RefreshDepartmentMsg(controller);
        DBConnect dbConnect = new DBConnect();
        // Roots 1 and 4 are level 1 and each child one deeper; department 5 in S2 keeps 0.
        assertEquals("[1, 2, 3, 1, 0]", dbConnect.runSqlQuery("select deplevel from sys_department order by departmentid").toArrayList("deplevel").toString());
        // The path lists ancestors from the root down, ending with the department itself.
        assertEquals("1,2,3", dbConnect.runSqlQuery(0, "select deppath from sys_department where departmentid=3").getString("deppath"));

        Department.CaculateDepartmentHr(controller);
        // Each department is paired with staff in it and in every department below: department 1
        // gets 11 and 12, department 4 only 13.
        assertEquals("[1-11, 1-12, 2-11, 2-12, 3-12, 4-13]", dbConnect.runSqlQuery("select concat(departmentid,'-',hrid) as r from sys_departmenthrid where siteid='S1' order by r").toArrayList("r").toString());
    }
}
