/*
 * Reuses the DepartmentTest data, adds two users and three S1 enterprises, and checks UserInfo's
 * administrator flags as its user id and type change, and the user, staff and enterprise ids it
 * treats as subordinate.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beans.department.DepartmentTest;

import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class UserInfoTest {
    @Test
    public void administratorsAndSubordinates() throws Exception {
        Controller controller = DepartmentTest.createDepartments();
        DBConnect dbConnect = new DBConnect();
        dbConnect.runSqlUpdate("insert into sys_users(userid,name,usertype,sysadministrator) values (101,'甲',0,1),(102,'乙',1,0)");
        dbConnect.runSqlUpdate("insert into sys_enterprise(sys_enterpriseid,siteid,enterprisename,createuserid) values (1,'S1','企业一',102),(2,'S1','企业二',104),(3,'S1','企业三',103)");
        UserInfo userInfo = new UserInfo(controller);
        userInfo.setUserId(101);
        userInfo.setUserType(0);
        // User 101 is usertype 0 with sysadministrator 1, so both checks pass; user 102 is
        // usertype 1 with 0, so both fail.
        assertTrue(userInfo.isSysAdministrator());
        assertTrue(userInfo.isSiteAdministrator());
        userInfo.setUserId(102);
        userInfo.setUserType(1);
        assertFalse(userInfo.isSysAdministrator());
        assertFalse(userInfo.isSiteAdministrator());

        // Results are sorted first, since their order is not part of what is tested.
        assertEquals("[101, 102, 103]", sorted(userInfo.getSubUserIds(controller)));
        assertEquals("[11, 12, 13]", sorted(userInfo.getSubHrIds(controller)));
        // Enterprises 1 and 3 were created by users 102 and 103; enterprise 2, created by user 104
        // of site S2, is left out.
        assertEquals("[1, 3]", sorted(userInfo.getSubEnterpriseids(controller)));
    }

    private static String sorted(ArrayList<Long> list) {
        Collections.sort(list);
        return list.toString();
    }
}
