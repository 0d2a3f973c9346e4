/*
 * Holds the login state of the current user, set through setters, and answers role questions. The
 * admin check queries the database through the controller given at construction. The
 * subordinate-id lookups delegate to User and Department with the controller passed in.
 */
package common;

import beans.department.Department;
import beans.user.User;

import java.util.ArrayList;

/**
 * @Description: 用户登录状态参数类
 */
public class UserInfo {
    private long userid;
    private String username;
    private String phonenumber;
    private String siteid;
    private long usersiteid;
    private int usertype;
    /**
     * Public, and used by isSysAdministrator for its database connection.
     */
    public Controller controller;

    public UserInfo(Controller controller) {
        this.controller = controller;
    }

    public long getUserId() {
        return this.userid;
    }

    public void setUserId(long userid) {
        this.userid = userid;
    }

    public String getUserName() {
        return this.username;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public String getPhoneNumber() {
        return this.phonenumber;
    }

    public void setPhoneNumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getSiteId() {
        return this.siteid;
    }

    public void setSiteId(String siteid) {
        this.siteid = siteid;
    }

    public long getUserSiteId() {
        return this.usersiteid;
    }

    public void setUserSiteId(long usersiteid) {
        this.usersiteid = usersiteid;
    }

    public int getUserType() {
        return this.usertype;
    }

    public void setUserType(int usertype) {
        this.usertype = usertype;
    }

    /**
     * True when sys_users has a row for this user id with sysadministrator=1; setUserId must be
     * called first, since the id defaults to 0.
     */
    public boolean isSysAdministrator() throws YosException {
        return this.controller.dbConnect.runSqlQuery("select * from sys_users where userid='" + this.getUserId() + "' and sysadministrator=1").isNotEmpty();
    }

    /**
     * Site admin means usertype 0, which is also the default, so an object whose type was never
     * set reports true.
     */
    public boolean isSiteAdministrator() throws YosException {
        return this.getUserType() == 0;
    }

    /**
     * These lookups use the controller argument, not the stored field.
     */
    public ArrayList<Long> getSubUserIds(Controller controller) throws YosException {
        return User.getSubUserIds(controller);
    }

    public ArrayList<Long> getSubHrIds(Controller controller) throws YosException {
        return User.getSubHrIds(controller);
    }

    public ArrayList<Long> getSubEnterpriseids(Controller controller) throws YosException {
        return User.getSubEnterpriseids(controller);
    }

    public ArrayList<Long> getSubDepartmentIds(Controller controller) throws YosException {
        return Department.getSubDepartmentIds(controller);
    }
}
