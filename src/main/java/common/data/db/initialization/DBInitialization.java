/*
 * Brings the database schema in line with every YosObject subclass found by reflection in the
 * package "objectregister", then runs each one's own DataInit. ObjectInit loads the registered
 * metadata from sys_object and sys_objectcols into static maps. It asks getObjectChangeSQL to
 * compare each class with that metadata and collects all resulting statements into one list, run
 * with a single runSqlUpdate at the end. getObjectChangeSQL writes metadata changes through
 * SQLFactory templates and delegates DDL, bookkeeping and index statements to applydbchanges.
 * applydbchanges reads INFORMATION_SCHEMA while building the list, so its checks see the database
 * as it was before any queued statement runs. DataInit runs only after ObjectInit has finished.
 */
package common.data.db.initialization;

import common.BaseClass;
import common.YosException;
import common.data.BaseSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.reflections.Reflections;

//初始化数据表结构和数据
public class DBInitialization {
    /**
     * Command-line entry; the arguments are ignored.
     */
    public static void main(String[] args) throws YosException {
        SchemaInit();
    }
    /**
     * If ObjectInit throws, for example when the batched update fails, DataInit is never reached.
     */
    public static void SchemaInit() throws YosException {
//        1、检查表和字段是否存在、字段属性是否一致进行调整
        ObjectInit();
        //2、初始化数据
        DataInit();
    }
    /**
     * Registered tables keyed by lowercased table name, with lowercased comments;
     * getObjectChangeSQL looks up the lowercased simple class name here.
     */
    private static HashMap<String,String> sys_tableMap= new HashMap<>();
    /**
     * sys_objectcols rows grouped by their table_name value; each group is regrouped by
     * column_name per table.
     */
    private static RowsMap sys_table_colsMap= new RowsMap();
    private static void ObjectInit() throws YosException {
        DBConnect dbConnect = new DBConnect();
        Rows tablerows = dbConnect.runSqlQuery("select table_name,table_comment from sys_object ");
        for (Row row : tablerows) {
            sys_tableMap.put(row.getString("table_name").toLowerCase(),row.getString("table_comment").toLowerCase());
        }
        sys_table_colsMap=dbConnect.runSqlQuery("select * from sys_objectcols").toRowsMap("table_name");

        // Scans the package "objectregister" for YosObject subclasses; each needs a no-argument
        // constructor.
        Reflections reflections = new Reflections("objectregister");
        Set<Class<? extends YosObject>> subTypes = reflections.getSubTypesOf(YosObject.class);
        ArrayList<String> sqlist = new ArrayList<>();
        for (Class yosObject : subTypes) {
            Constructor cla = null;
            try {
                cla = yosObject.getDeclaredConstructor();
                //单个对象生成失败时不执行其已生成的语句
                ArrayList<String> objectsqlist = new ArrayList<>();
                // Any exception for one class is printed and the loop moves on to the next class,
                // so one bad object does not stop the others.
                getObjectChangeSQL((YosObject) cla.newInstance(),objectsqlist);
                sqlist.addAll(objectsqlist);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No update is issued when no class produced a difference.
        if(sqlist.size()>0){
            dbConnect.runSqlUpdate(sqlist);
        }
    }
    /**
     * Appends to sqlist the metadata and DDL statements needed to match one object, choosing
     * between a changed existing table and a new table.
     */
    private static void getObjectChangeSQL(YosObject yosObject,ArrayList<String> sqlist) throws YosException{
        YosObject.UniqueCol uniqueCol=null;
        // Without an explicit unique column, one named after the simple class name plus "id" is
        // used, e.g. class Order gives Orderid with title 数据ID.
        if(yosObject.uniquecolumn()==null){
            uniqueCol=new YosObject.UniqueCol(yosObject.getClass().getSimpleName()+"id","数据ID");
        }else {
            uniqueCol=yosObject.uniquecolumn();
        }
        ArrayList<YosObjectCol> table_cols = yosObject.table_cols();
        // The unique column is added to the returned list so it is compared, created and indexed
        // like any other column.
        table_cols.add(uniqueCol);
        // Metadata is keyed by the lowercased name, while applydbchanges writes DDL with the
        // class's own casing.
        String table_name=yosObject.getClass().getSimpleName().toLowerCase();
        String table_comment=yosObject.table_comment();

        if(sys_tableMap.containsKey(table_name)){
            // Comments compare ignoring case, so a change only in letter case produces no update.
            if(!sys_tableMap.get(table_name).equalsIgnoreCase(table_comment)){
                SQLFactory modifyTable = new SQLFactory(new DBInitialization(),"表修改");
                modifyTable.addParameter("table_name",table_name);
                modifyTable.addParameter("table_comment",table_comment);
                sqlist.add(modifyTable.getSQL());
            }
            // Expects sys_table_colsMap to hold column rows for any table registered in
            // sys_object; the first row for each column name is compared.
            RowsMap columnRowsMap = sys_table_colsMap.get(table_name).toRowsMap("column_name");
            ArrayList<YosObjectCol> changeColList = new ArrayList<>();
            for (YosObjectCol yosObjectCol : table_cols) {
                if(columnRowsMap.containsKey(yosObjectCol.getColumn_name())){
                    Row column = columnRowsMap.get(yosObjectCol.getColumn_name()).get(0);
                    // Only comment, nullability, default and title are compared; a change only to
                    // type, precision, scale or sequence produces no statement.
                    if (!yosObjectCol.getColumn_comment().equalsIgnoreCase(column.getString("column_comment"))
                     || yosObjectCol.getIs_nullable() != column.getBoolean("is_nullable")
                     || !yosObjectCol.getColumn_default().equals(column.getString("column_default"))
                     || !yosObjectCol.getColumn_title().equalsIgnoreCase(column.getString("column_title"))
                    ) {
                        SQLFactory modifyCol = new SQLFactory(new DBInitialization(), "字段修改");
                        modifyCol.addParameter("table_name", table_name);
                        modifyCol.addParameter("column_name", yosObjectCol.getColumn_name());
                        modifyCol.addParameter("column_title", yosObjectCol.getColumn_title());
                        modifyCol.addParameter("column_default", yosObjectCol.getColumn_default());
                        modifyCol.addParameter("numeric_precision", yosObjectCol.getNumeric_precision());
                        modifyCol.addParameter("numeric_scale", yosObjectCol.getNumeric_scale());
                        modifyCol.addParameter("column_comment", yosObjectCol.getColumn_comment());
                        modifyCol.addParameter("is_nullable", yosObjectCol.getIs_nullable() ? 1 : 0);
                        modifyCol.addParameter("savedatalog", yosObjectCol.getSavedatalog() ? 1 : 0);
                        modifyCol.addParameter("uniqued", yosObjectCol.getUniqued() ? 1 : 0);
                        sqlist.add(modifyCol.getSQL());
                        // Status C makes applydbchanges issue a modify or add for this column.
                        yosObjectCol.setColstatus(YosObject.ChangeStatus.C);
                        changeColList.add(yosObjectCol);
                    }
                }else {
                    // A column missing from the metadata gets a full metadata row, including type
                    // and sequence, which the modify template does not receive.
                    SQLFactory insertCol = new SQLFactory(new DBInitialization(), "字段新增");
                    insertCol.addParameter("table_name", table_name);
                    insertCol.addParameter("column_name", yosObjectCol.getColumn_name());
                    insertCol.addParameter("column_title", yosObjectCol.getColumn_title());
                    insertCol.addParameter("column_default", yosObjectCol.getColumn_default());
                    insertCol.addParameter("numeric_precision", yosObjectCol.getNumeric_precision());
                    insertCol.addParameter("numeric_scale", yosObjectCol.getNumeric_scale());
                    insertCol.addParameter("column_type", yosObjectCol.getColumn_type());
                    insertCol.addParameter("column_comment", yosObjectCol.getColumn_comment());
                    insertCol.addParameter("is_nullable", yosObjectCol.getIs_nullable() ? 1 : 0);
                    insertCol.addParameter("savedatalog", yosObjectCol.getSavedatalog() ? 1 : 0);
                    insertCol.addParameter("uniqued", yosObjectCol.getUniqued() ? 1 : 0);
                    insertCol.addParameter("sequence", yosObjectCol.getSequence());
                    sqlist.add(insertCol.getSQL());
                    // Status A also reaches the add-or-modify branch in applydbchanges.
                    yosObjectCol.setColstatus(YosObject.ChangeStatus.A);
                    changeColList.add(yosObjectCol);
                }
            }
            // DDL is generated when the table comment differs or at least one column changed; only
            // the changed columns are passed on.
            if(!sys_tableMap.get(table_name).equalsIgnoreCase(table_comment)||!changeColList.isEmpty()){
                applydbchanges(yosObject,YosObject.ChangeStatus.C,changeColList,sqlist);
            }
        }else if(!sys_tableMap.containsKey(table_name)){
            // New table: register the table with its unique column name, then every column, then
            // build the create statement from the full column list.
            SQLFactory insertTable = new SQLFactory(new DBInitialization(), "表新增");
            insertTable.addParameter("table_name", table_name);
            insertTable.addParameter("table_comment", table_comment);
            insertTable.addParameter("uniquecolumnname", uniqueCol.getColumn_name());
            sqlist.add(insertTable.getSQL());

            for (YosObjectCol yosObjectCol : table_cols) {
                SQLFactory insertCol = new SQLFactory(new DBInitialization(), "字段新增");
                insertCol.addParameter("table_name", table_name);
                insertCol.addParameter("column_name", yosObjectCol.getColumn_name());
                insertCol.addParameter("column_title", yosObjectCol.getColumn_title());
                insertCol.addParameter("column_default", yosObjectCol.getColumn_default());
                insertCol.addParameter("numeric_precision", yosObjectCol.getNumeric_precision());
                insertCol.addParameter("numeric_scale", yosObjectCol.getNumeric_scale());
                insertCol.addParameter("column_type", yosObjectCol.getColumn_type());
                insertCol.addParameter("column_comment", yosObjectCol.getColumn_comment());
                insertCol.addParameter("is_nullable", yosObjectCol.getIs_nullable() ? 1 : 0);
                insertCol.addParameter("savedatalog", yosObjectCol.getSavedatalog() ? 1 : 0);
                insertCol.addParameter("uniqued", yosObjectCol.getUniqued() ? 1 : 0);
                insertCol.addParameter("sequence", yosObjectCol.getSequence());
                sqlist.add(insertCol.getSQL());
            }
            // The full column list, including the unique column, goes to the create-table branch.
            applydbchanges(yosObject,YosObject.ChangeStatus.A,table_cols,sqlist);
        }
    }
    /**
     * Queues DDL for one object: create or alter the table, clear its status flags, then add
     * primary key and indexes. Each existence check queries INFORMATION_SCHEMA in the schema from
     * dbConnect.getDBName() at build time, before anything in sqllist has run.
     */
    private static void applydbchanges(YosObject yosObject,YosObject.ChangeStatus tablestatus,ArrayList<YosObjectCol> yosObjectCollist,ArrayList<String> sqllist) throws YosException {
        DBConnect dbConnect = new DBConnect();
        // Not lowercased here, unlike the name used for the metadata templates.
        String table_name=yosObject.getClass().getSimpleName();
        String table_comment=BaseSQL.escapeSqlValue(yosObject.table_comment());

        switch (tablestatus){
            case A:
                // Produces, e.g. for a column code varchar(50) with no default, not null, comment
                // 编码: create table X(code varchar(50) not null comment '编码')comment '…';.
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("create table ").append(table_name);
                stringBuffer.append("(");
                for (YosObjectCol yosObjectCol : yosObjectCollist) {
                    String column_name=yosObjectCol.getColumn_name();
                    String column_type=yosObjectCol.getColumn_type().toString();
                    int numeric_precision=yosObjectCol.getNumeric_precision();
                    int numeric_scale=yosObjectCol.getNumeric_scale();
                    String column_default=BaseSQL.escapeSqlValue(yosObjectCol.getColumn_default());
                    boolean is_nullable=yosObjectCol.getIs_nullable();
                    String column_comment=BaseSQL.escapeSqlValue(yosObjectCol.getColumn_comment());

                    String type = getColumn_type(column_type,numeric_precision,numeric_scale);
                    stringBuffer.append(column_name)
                            .append(" ")
                            .append(type)
                            .append(column_default.equals("")?" ":" default '" +column_default+"' ")
                            .append(is_nullable?"null":"not null")
                            .append(" comment '").append(column_comment).append("',");
                }
                // Drops the trailing comma; the list is never empty here because
                // getObjectChangeSQL always adds the unique column.
                stringBuffer.replace(stringBuffer.length()-1,stringBuffer.length(),"");
                stringBuffer.append(")");
                stringBuffer.append("comment '"+table_comment+"';");
                sqllist.add(stringBuffer.toString());
                break;
            case C:
                // The table comment is re-set even when only columns changed.
                sqllist.add("alter table "+yosObject.getClass().getSimpleName()+" comment '"+table_comment+"';");
                for (YosObjectCol yosObjectCol : yosObjectCollist) {
                    YosObject.ChangeStatus colstatus=yosObjectCol.getColstatus();
                    String column_name=yosObjectCol.getColumn_name();
                    String column_type=yosObjectCol.getColumn_type().toString();
                    int numeric_precision=yosObjectCol.getNumeric_precision();
                    int numeric_scale=yosObjectCol.getNumeric_scale();
                    String column_default=BaseSQL.escapeSqlValue(yosObjectCol.getColumn_default());
                    boolean is_nullable=yosObjectCol.getIs_nullable();
                    String column_comment=BaseSQL.escapeSqlValue(yosObjectCol.getColumn_comment());

                    String type = getColumn_type(column_type,numeric_precision,numeric_scale);
                    // Add versus modify is chosen by whether the column already exists physically,
                    // not by its A/C status, so a column present in the table but missing from the
                    // metadata gets a modify.
                    boolean isallreadycolhave = !dbConnect.runSqlQuery("SELECT * FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '"+dbConnect.getDBName()+"' and TABLE_NAME='" + table_name + "' and COLUMN_NAME='"+column_name+"'").isEmpty();
                    switch (colstatus){
                        case A:
                        case C:
                            if(isallreadycolhave){
                                sqllist.add("alter table "+table_name+
                                        " modify " + column_name + " " + type + (column_default.equals("")?" ":(" default '" + column_default+"' ")) +  (is_nullable?"null":"not null") + " comment '" + column_comment+ "';");
                            }else {
                                sqllist.add("alter table "+table_name+
                                        " add " + column_name + " " + type + (column_default.equals("")?" ":(" default '" + column_default+"' ")) +  (is_nullable?"null":"not null") + " comment '" + column_comment+ "';");
                            }
                            break;
                        // Columns with any other status get no DDL here but still pass through the
                        // index checks below.
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Clears the status flags for the table and its columns and stamps changedate, matching
        // rows by the class's own casing of the name.
        sqllist.add("update sys_object set status=null,changedate=now()"
                + " where table_name='"+table_name+"'");
        sqllist.add("update sys_objectcols set status=null where table_name='"+table_name+"'");
        // Same default unique-column rule as in getObjectChangeSQL.
        String uniquecolumnname=yosObject.uniquecolumn()!=null?yosObject.uniquecolumn().getColumn_name():(yosObject.getClass().getSimpleName()+"id");
        // A primary key is queued only when the table has no constraint named PRIMARY; for a new
        // table the query finds none because the create has not run yet.
        if(!uniquecolumnname.equalsIgnoreCase("")
                &&dbConnect.runSqlQuery("select *from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where TABLE_SCHEMA='"+dbConnect.getDBName()+"' and TABLE_NAME='"+table_name+"' and CONSTRAINT_NAME='PRIMARY'").isEmpty()
        ){
            sqllist.add("alter table "+table_name+" add constraint "+table_name+"_pk primary key ("+uniquecolumnname+");");
        }
        // For each passed column, three index lookups decide which of the _uindex, _index_foreign
        // and siteid_index indexes to drop or create.
        for (YosObjectCol yosObjectCol : yosObjectCollist) {
            String column_name = yosObjectCol.getColumn_name();
            boolean uniqued = yosObjectCol.getUniqued();
            String uindex_name = column_name + "_uindex";
            String index_name = column_name + "_index_foreign";
            String siteid_index_name="siteid_index";
            Rows uindexrows = dbConnect.runSqlQuery("select INDEX_NAME from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='"+table_name+"' and INDEX_NAME='" + uindex_name + "'");
            Rows indexrows = dbConnect.runSqlQuery("select INDEX_NAME from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='"+table_name+"' and INDEX_NAME='" + index_name + "'");
            Rows siteidindexrows = dbConnect.runSqlQuery("select INDEX_NAME from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='"+table_name+"' and INDEX_NAME='" + siteid_index_name + "'");
            // A column marked unique loses its plain _index_foreign index, and a non-unique one
            // loses its _uindex unique index.
            if(!indexrows.isEmpty()&&uniqued){
                sqllist.add("drop index " + index_name+" on "+table_name+";");
            }
            if(uindexrows.isNotEmpty()&&!uniqued){
                sqllist.add("drop index " + uindex_name+" on "+table_name+";");
            }
            // A plain index is added only for non-unique columns for which
            // BaseClass.isTableUniqueColumnName returns true.
            if(!uniqued && BaseClass.isTableUniqueColumnName(column_name)&&indexrows.isEmpty()){
                sqllist.add("create index " + index_name + " on " + table_name + " (" + column_name + ");");
            }
            if(uniqued&&uindexrows.isEmpty()){
                sqllist.add("create unique index "+uindex_name+" on "+table_name+" ("+column_name+");");
            }
            // A column named siteid gets siteid_index once, whatever its other flags.
            if(column_name.equals("siteid")&&siteidindexrows.isEmpty()){
                sqllist.add("create index "+siteid_index_name+" on "+table_name+" ("+column_name+");");
            }
            //smallint字段建立普通索引
            if (yosObjectCol.getColumn_type()== YosObject.ColumnType.smallint) {
                  // Uses the _index suffix, distinct from _index_foreign above, so both indexes
                  // can exist on one column.
                  index_name = column_name + "_index";
                  Rows rows = dbConnect.runSqlQuery("select INDEX_NAME from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='"+table_name+"' and INDEX_NAME='" + index_name + "'");
                  if (rows.isEmpty()) {
                     sqllist.add("create index " + index_name + " on " + table_name + " (" + column_name + ");");
                      }
            }
        }
    }

    /**
     * Maps the type name to a DDL type: varchar with 50 gives varchar(50), decimal with 12 and 4
     * gives decimal(12,4), and any other type is returned unchanged with precision and scale
     * ignored.
     */
    private static String getColumn_type(String column_type, int numeric_precision, int numeric_scale) {
        if(column_type.equals("varchar")){
            return "varchar("+numeric_precision+")";
        }else if(column_type.equals("decimal")){
            return "decimal("+numeric_precision+","+numeric_scale+")";
        }else {
            return column_type;
        }
    }

    /**
     * Creates a fresh instance of each registered class and calls its DataInit; a failure is
     * printed and the remaining classes still run, in the scan's iteration order.
     */
    private static void DataInit() throws YosException {
        Reflections reflections = new Reflections("objectregister");
        Set<Class<? extends YosObject>> subTypes = reflections.getSubTypesOf(YosObject.class);
        for (Class yosObject : subTypes) {
            Constructor cla = null;
            try {
                cla = yosObject.getDeclaredConstructor();
                YosObject yosDataInitializer=(YosObject)cla.newInstance();
                yosDataInitializer.DataInit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
