/*
 * Shared data for the data-layer tests. createItems resets the database, creates t_type and
 * t_item, registers both in sys_object with their unique columns, and loads two types and five
 * items: item 4 is marked deleted, item 5 belongs to site S2, and items 2 and 4 have 2020 create
 * dates while the rest are created now. controller builds a database_contrast controller for
 * interface 10012301 version 1, acting as user 7 in site S1 and department 0.
 */
package common.data;

import com.alibaba.fastjson.JSONObject;

import common.data.db.DBConnect;

import restcontroller.sysmanage.develop.hotupdate.database_contrast;

/**
 * 数据层测试数据：t_item 及其分类 t_type
 */
public class DataTestBase {
    /**
     * One static connection shared by every subclass's tests.
     */
    protected static DBConnect dbConnect = new DBConnect();

    protected static void createItems() throws Exception {
        TestDB.reset();
        dbConnect.runSqlUpdate("create table t_type(t_typeid bigint primary key,typename varchar(50),siteid varchar(50))");
        dbConnect.runSqlUpdate("create table t_item(itemid bigint primary key,siteid varchar(50),name varchar(50),t_typeid bigint,qty int,price decimal(10,2),"
                + "status varchar(20),createdate datetime,createby varchar(50),createuserid bigint,changedate datetime,changeby varchar(50),changeuserid bigint,deleted smallint default 0,dataversion int default 0)");
        dbConnect.runSqlUpdate("insert into sys_object(table_name,table_comment,uniquecolumnname) values ('t_item','测试物品','itemid'),('t_type','测试分类','t_typeid')");
        dbConnect.runSqlUpdate("insert into t_type values (1,'水表','S1'),(2,'阀门','S1')");
        // Items 1, 3 and 5 get now() as create date, which the today-based filter in QuerySQLTest
        // depends on.
        dbConnect.runSqlUpdate("insert into t_item(itemid,siteid,name,t_typeid,qty,price,status,createdate,createuserid,deleted) values "
                + "(1,'S1','甲',1,5,1.50,'1',now(),7,0),(2,'S1','乙',1,3,2.00,'0','2020-01-01 08:00:00',8,0),(3,'S1','丙',2,9,3.25,'1',now(),7,0),"
                + "(4,'S1','丁',2,1,4.00,'0','2020-01-02 08:00:00',8,1),(5,'S2','戊',2,2,5.00,'1',now(),9,0)");
    }

    //带用户、站点的控制器（接口10012301）
    protected static database_contrast controller(String accesstoken, JSONObject content) throws Exception {
        JSONObject request = new JSONObject();
        request.put("id", 10012301);
        request.put("version", 1);
        request.put("accesstoken", accesstoken);
        request.put("content", content);
        database_contrast controller = new database_contrast(request);
        controller.userid = 7;
        controller.username = "张三";
        controller.siteid = "S1";
        controller.departmentid = 0;
        return controller;
    }
}
