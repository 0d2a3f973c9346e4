/*
 * Builds, but does not run, an insert into sys_contrllog that records an action and remarks
 * against a row named by owner table and id, stamped with the controller's current user id, user
 * name, site and action date; the caller must execute the returned statement.
 */
package beans.datacontrllog;

import common.Controller;
import common.YosException;
import common.data.InsertSQL;
import common.data.SQLFactory;

public class DataContrlLog{
  public static InsertSQL createLog(Controller controller, String ownertable, long ownerid, String action, String remarks) throws YosException{
    InsertSQL insertSQL = SQLFactory.createInsertSQL(controller,  "sys_contrllog");
    insertSQL.setValue("sys_contrllogid",controller.createTableID("sys_contrllog"));
    insertSQL.setValue("ownertable",ownertable);
    insertSQL.setValue("ownerid",ownerid);
    insertSQL.setValue("action",action);
    insertSQL.setValue("remarks",remarks);
    insertSQL.setValue("actionuserid",controller.userid);
    insertSQL.setValue("actionby",controller.username);
    insertSQL.setValue("siteid",controller.siteid);
    insertSQL.setDateValue("actiondate");
    return insertSQL;
  }
}
