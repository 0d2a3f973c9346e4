/*
 * Builds executable SQL text from a template and named parameters. The template is either a
 * classpath resource under an "SQL/" prefix or an inline string given with a "sql:" prefix. The
 * addParameter methods collect values that replace $name$ placeholders as quoted escaped literals,
 * IN lists or raw fragments. Resource templates are read once and cached in a static map shared by
 * all instances. getSQL runs getSQLBase, which substitutes parameters, can apply a Controller's
 * table filter and sort while paging, and can pass the text through SQLProcess. getSQL then wraps
 * the result for paging or single-row selection.
 */
package common.data;

import com.alibaba.fastjson.JSONObject;
import com.mchange.v2.util.PropertiesUtils;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import restcontroller.sysmanage.develop.appregistry.appregistry_table;

public class SQLFactory {

    /**
     * Template text shared across all instances and threads, keyed by SQLMODELNAME_KEY. Only
     * non-blank templates are stored, so a blank resource is read again on every call.
     */
    private static ConcurrentHashMap<String,String> modelmap =new ConcurrentHashMap<String, String>();
    /**
     * Resource path such as "SQL/name", to which getSQLModel appends ".sql". It holds the marker
     * "SQL" when the constructor received an inline statement, which is then kept in sqlstr.
     */
    private String SQLMODELNAME;
    /**
     * Cache key for modelmap. The object constructors prefix it with the owner's class name, so
     * two classes using the same relative name get separate entries. It stays null for inline SQL.
     */
    private String SQLMODELNAME_KEY;
    /**
     * Owner object. When set, the resource is looked up relative to its class. When it is a
     * Controller it also enables table filter and sort handling and the SQLProcess step.
     */
    private Object o=null;

    /**
     * Created at most once per instance by getSQLBase. While non-null, later getSQLBase calls skip
     * the SQLProcess rewrite.
     */
    private SQLProcess sqlProcess =null;

    /**
     * Scalar values, each substituted as an escaped single-quoted literal or as NULL.
     */
    HashMap<String,Object> parametermap;
    /**
     * String arrays expanded into parenthesised, quoted IN lists.
     */
    HashMap<String,String[]> parametermap_array;
    /**
     * Lists expanded the same way as the array map, but kept separately and substituted after it.
     */
    HashMap<String,ArrayList> parametermap_arrayList;
    /**
     * Fragments inserted verbatim, with no quoting or escaping.
     */
    HashMap<String,String> parametermap_SQL;
    /**
     * Lists joined with commas inside parentheses, unquoted.
     */
    HashMap<String,ArrayList> parametermap_SQL_arrayList;

    /**
     * When true, getSQL wraps the result in a paging query built from pageSize, pageNumber and
     * orderfields. getSQLBase also applies the table filter and sort when the owner is a
     * Controller.
     */
    public boolean queryforpage=false;//->orderfields,pageSize,pageNumber
    int pageSize=0;
    int pageNumber=0;

    /**
     * One-based row number selected when positive and paging is off. Zero turns row selection off.
     */
    int rowindex=0;

    /**
     * ORDER BY text for ROW_NUMBER or LIMIT. Constructors that take it turn null or empty into ''
     * so that "order by" is never left empty. A simplesort request can overwrite it.
     */
    String orderfields="";

    /**
     * Inline statement text, used when SQLMODELNAME is "SQL".
     */
    String sqlstr;

    /**
     * Only a lowercase "sql:" or uppercase "SQL:" prefix selects inline mode, and the (?i)
     * replacement strips that one prefix. Example: "sql:select 1" gives sqlstr "select 1" and a
     * null key. "user/list" gives "SQL/user/list", which getSQLModel later extends to
     * "SQL/user/list.sql".
     */
    public SQLFactory(String SQLMODELNAME){
        if(SQLMODELNAME.startsWith("sql:")||SQLMODELNAME.startsWith("SQL:")){
            //以sql:开头时，直接作为SQL字符串
            this.sqlstr=SQLMODELNAME.replaceFirst("(?i)sql:","");
            this.SQLMODELNAME="SQL";
        }else{
            this.SQLMODELNAME="SQL/"+SQLMODELNAME;
            this.SQLMODELNAME_KEY=this.SQLMODELNAME;
        }
    }
    /**
     * There is no inline check here, so the name is always a resource relative to o's class. o
     * must be non-null because its class name forms the key, for example "pkg.Ctl" + "SQL/x".
     */
    public SQLFactory(Object o,String SQLMODELNAME){
        this.SQLMODELNAME="SQL/"+SQLMODELNAME;
        this.o=o;
        this.SQLMODELNAME_KEY=o.getClass().getName()+this.SQLMODELNAME;
    }

    /**
     * Name handling matches the one-argument constructor. It adds a fixed row index for getSQL's
     * single-row mode.
     */
    @Deprecated
    public SQLFactory(String SQLMODELNAME,int rowindex){
        if(SQLMODELNAME.startsWith("sql:")||SQLMODELNAME.startsWith("SQL:")){
            //以sql:开头时，直接作为SQL字符串
            this.sqlstr=SQLMODELNAME.replaceFirst("(?i)sql:","");
            this.SQLMODELNAME="SQL";
        }else{
            this.SQLMODELNAME="SQL/"+SQLMODELNAME;
            this.SQLMODELNAME_KEY=this.SQLMODELNAME;
        }
        this.rowindex=rowindex;
    }
    /**
     * Same as the previous constructor, plus the order used by ROW_NUMBER. Empty input becomes ''
     * rather than the "1=1" fallback in getSQL.
     */
    @Deprecated
    public SQLFactory(String SQLMODELNAME,int rowindex,String orderfields){
        if(SQLMODELNAME.startsWith("sql:")||SQLMODELNAME.startsWith("SQL:")){
            //以sql:开头时，直接作为SQL字符串
            this.sqlstr=SQLMODELNAME.replaceFirst("(?i)sql:","");
            this.SQLMODELNAME="SQL";
        }else{
            this.SQLMODELNAME="SQL/"+SQLMODELNAME;
            this.SQLMODELNAME_KEY=this.SQLMODELNAME;
        }
        this.rowindex=rowindex;
        if(orderfields==null || orderfields.equals("")){
            this.orderfields="''";
        }else {
            this.orderfields=orderfields;
        }
    }
    @Deprecated
    public SQLFactory(Object o,String SQLMODELNAME,int rowindex){
        this.SQLMODELNAME="SQL/"+SQLMODELNAME;
        this.o=o;
        this.rowindex=rowindex;
        this.SQLMODELNAME_KEY=o.getClass().getName()+this.SQLMODELNAME;
    }
    /**
     * Turns on paging. pageNumber is one-based, as the row range formulas in getSQL show.
     */
    @Deprecated
    public SQLFactory(String SQLMODELNAME,int pageSize,int pageNumber,String orderfields){
        if(SQLMODELNAME.startsWith("sql:")||SQLMODELNAME.startsWith("SQL:")){
            //以sql:开头时，直接作为SQL字符串
            this.sqlstr=SQLMODELNAME.replaceFirst("(?i)sql:","");
            this.SQLMODELNAME="SQL";
        }else{
            this.SQLMODELNAME="SQL/"+SQLMODELNAME;
            this.SQLMODELNAME_KEY=this.SQLMODELNAME;
        }
        this.queryforpage=true;
        this.pageSize=pageSize;
        this.pageNumber=pageNumber;
        if(orderfields==null || orderfields.equals("")){
            this.orderfields="''";
        }else {
            this.orderfields=orderfields;
        }
    }
    /**
     * Paging variant whose resource is resolved relative to o's class and cached under the
     * class-prefixed key.
     */
    @Deprecated
    public SQLFactory(Object o,String SQLMODELNAME,int pageSize,int pageNumber,String orderfields){
        this.SQLMODELNAME="SQL/"+SQLMODELNAME;
        this.o=o;
        this.queryforpage=true;
        this.pageSize=pageSize;
        this.pageNumber=pageNumber;
        if(orderfields==null || orderfields.equals("")){
            this.orderfields="''";
        }else {
            this.orderfields=orderfields;
        }
        this.SQLMODELNAME_KEY=o.getClass().getName()+this.SQLMODELNAME;
    }

    /**
     * Single-row variant for an owner-relative resource with an explicit order.
     */
    @Deprecated
    public SQLFactory(Object o,String SQLMODELNAME,int rowindex,String orderfields){
        this.SQLMODELNAME="SQL/"+SQLMODELNAME;
        this.o=o;
        this.rowindex=rowindex;
        if(orderfields==null || orderfields.equals("")){
            this.orderfields="''";
        }else {
            this.orderfields=orderfields;
        }
        this.SQLMODELNAME_KEY=o.getClass().getName()+this.SQLMODELNAME;
    }

    /**
     * Inline text is returned directly and never cached. ".sql" is appended to SQLMODELNAME
     * itself, so this happens once per instance, while the cache key stays without the suffix.
     * With an owner, Class.getResourceAsStream resolves the path (which has no leading slash)
     * relative to the owner's package. Otherwise the class loader resolves it from the classpath
     * root.
     */
    private String getSQLModel() throws YosException{
        if(SQLMODELNAME.equals("SQL")){
            return this.sqlstr;
        }
        if(!SQLMODELNAME.contains(".sql")
                &&  !SQLMODELNAME.contains(".SQL")){
            SQLMODELNAME=SQLMODELNAME+".sql";
        }
        InputStream is=null;
        InputStreamReader isr=null;
        StringBuffer SQL=new StringBuffer();
        // The check and the later put are separate steps. Two threads reading the same new key may
        // both load the file and store the same text.
        if(!modelmap.containsKey(SQLMODELNAME_KEY)){
            try {
                if(this.o!=null){
                    is = this.o.getClass().getResourceAsStream(SQLMODELNAME);
                }else{
                    is=PropertiesUtils.class.getClassLoader().getResourceAsStream(SQLMODELNAME);
                }
                // A missing resource is raised as IOException. The catch below turns it into a
                // YosException with the read-failure message.
                if(is==null){
                    throw new IOException(SQLMODELNAME+"不存在");
                }
                isr=new InputStreamReader(is, StandardCharsets.UTF_8);
                // Reads the UTF-8 text in 2048-character chunks until read returns -1.
                char[] ch=new char[2048];
                int byteRead=0;
                while((byteRead  =isr.read(ch))!= -1){
                    String str=new String(ch,0,byteRead);
                    SQL.append(str);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new YosException(SQLMODELNAME+"读取失败");
            }finally{
                try {
                    if(isr!=null) isr.close();
                    if(is!=null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new YosException(e.getMessage());
                }
            }

            // Removes everything from the first "--demo_begin" through the end of the last
            // "--demo_end", including any text between separate blocks. A template containing the
            // begin marker therefore needs an end marker after it.
            if(SQL.toString().contains("--demo_begin")){
                SQL = SQL.replace(SQL.indexOf("--demo_begin"), SQL.lastIndexOf("--demo_end")+"--demo_end".length(), "");
            }
            // Blank text is not stored, so get below then returns null.
            if(!"".equals(SQL.toString().trim())){
                modelmap.put(SQLMODELNAME_KEY,SQL.toString().trim());
            }
        }
        return modelmap.get(SQLMODELNAME_KEY);
    }

    /**
     * A later call with the same key replaces the earlier value. The key is matched in the
     * template as $key$.
     */
    public void addParameter(String key, Object value) {
        if(this.parametermap ==null){
            this.parametermap =new HashMap<String,Object>();
        }
        this.parametermap.put(key,value);
    }

    /**
     * The buffer's current content is stored as a String, so later changes to the buffer have no
     * effect.
     */
    public void addParameter(String key, StringBuffer value) {
        if(this.parametermap ==null){
            this.parametermap =new HashMap<String,Object>();
        }
        this.parametermap.put(key,value.toString());
    }
    public void addParameter_in(String key, String[] value) {
        if(this.parametermap_array ==null){
            this.parametermap_array =new HashMap<String,String[]>();
        }
        this.parametermap_array.put(key,value);
    }

    /**
     * Wraps the value as a one-element IN list, so "a" renders as ('a').
     */
    public void addParameter_in(String key, String value) {
        this.addParameter_in(key,new String[]{value});
    }

    /**
     * ArrayList elements are converted with toString. Arrays of any component type, including
     * primitives, are read through reflection with String.valueOf, so int[]{1,2} becomes ('1','2')
     * and null elements become "null", rendered as NULL. Any other value becomes a one-element
     * list. Because newlist has the static type ArrayList, the ArrayList overload is chosen.
     */
    public void addParameter_in(String key, Object value) {
        if(value instanceof ArrayList){
            ArrayList list=(ArrayList)value;
            ArrayList<String> newlist=new ArrayList<String>();
            for(Object o:list){
                newlist.add(o.toString());
            }
            this.addParameter_in(key,newlist);
        }else if(value.getClass().isArray()){
            ArrayList<String> newlist=new ArrayList<String>();
            for(int i=0;i<Array.getLength(value);i++){
                newlist.add(String.valueOf(Array.get(value,i)));
            }
            this.addParameter_in(key,newlist);

        }else{
            this.addParameter_in(key,String.valueOf(value));
        }
    }

    public void addParameter_in(String key, ArrayList value) {
        if(this.parametermap_arrayList ==null){
            this.parametermap_arrayList =new HashMap<String,ArrayList>();
        }
        this.parametermap_arrayList.put(key,value);
    }

    /**
     * The value goes in verbatim, for fragments such as conditions, column lists or table names.
     */
    public void addParameter_SQL(String key, String value) {
        if(this.parametermap_SQL ==null){
            this.parametermap_SQL =new HashMap<String,String>();
        }
        this.parametermap_SQL.put(key,value);
    }
    public void addParameter_SQL(String key, StringBuffer value) {
        this.addParameter_SQL(key,value.toString());
    }
    /**
     * Elements are joined with commas, unquoted, so [1,2] becomes (1,2) and an empty list becomes
     * ().
     */
    public void addParameter_SQL_in(String key, ArrayList value) {
        if(this.parametermap_SQL_arrayList ==null){
            this.parametermap_SQL_arrayList =new HashMap<String,ArrayList>();
        }
        this.parametermap_SQL_arrayList.put(key,value);
    }

    /**
     * Stored as 1 or 0, so it renders as the quoted literal '1' or '0'.
     */
    public void addParameter(String key, boolean value) {
        if(this.parametermap ==null){
            this.parametermap =new HashMap<String,Object>();
        }
        this.parametermap.put(key,value?1:0);
    }

    /**
     * The passes run in order: scalars, String arrays, lists, raw fragments, raw lists, then the
     * table filter, then SQLProcess. Each pass scans the whole current text, so a raw fragment can
     * carry placeholders only for raw keys handled after it. Placeholders with no matching
     * parameter stay in the text literally.
     */
    private String getSQLBase(boolean withroledatalimit) throws YosException {
        String str=this.getSQLModel();
        if(this.parametermap !=null){
            for(String key: this.parametermap.keySet()){
                String sqlkey="$"+key+"$";
                Object value= this.parametermap.get(key);
                // A null value, or one whose text is "null" in any case, becomes NULL. Anything
                // else is escaped and quoted, so 5 becomes '5'. Every occurrence of the
                // placeholder is replaced.
                if(value!=null && !"null".equalsIgnoreCase(value.toString())){
                    str=str.replace(sqlkey,"'"+BaseSQL.escapeSqlValue(value)+"'");
                }else{
                    str=str.replace(sqlkey,"NULL");
                }
            }
        }
        if(this.parametermap_array !=null){
            for(String key: this.parametermap_array.keySet()){
                String sqlkey="$"+key+"$";
                String[] values= this.parametermap_array.get(key);
                // An empty array becomes ('') so that an IN clause still parses.
                if(values==null || values.length==0){
                    str=str.replace(sqlkey,"('')");
                    continue;
                }
                StringBuilder instr=new StringBuilder();
                for(String value:values){
                    // The first element starts the builder and later ones are added after a comma.
                    // For example, {"a","null","b"} gives ('a',NULL,'b').
                    if(instr.toString().equals("")){
                        if(String.valueOf(value).equalsIgnoreCase("null")){
                            instr=new StringBuilder("NULL");
                        }else{
                            instr=new StringBuilder("'" + BaseSQL.escapeSqlValue(value) + "'");
                        }
                    }else{
                        if(String.valueOf(value).equalsIgnoreCase("null")){
                            instr.append(",NULL");
                        }else{
                            instr.append(",'").append(BaseSQL.escapeSqlValue(value)).append("'");
                        }
                    }
                }
                str=str.replace(sqlkey,"("+instr+")");
            }
        }

        if(this.parametermap_arrayList !=null){
            for(String key: this.parametermap_arrayList.keySet()){
                String sqlkey="$"+key+"$";
                ArrayList values= this.parametermap_arrayList.get(key);
                // Same rendering as the array pass, including ('') for an empty list and NULL for
                // elements whose text is "null".
                if(values==null || values.size()==0){
                    str=str.replace(sqlkey,"('')");
                    continue;
                }
                StringBuilder instr=new StringBuilder();
                for(Object value:values){
                    if(instr.toString().equals("")){
                        if(String.valueOf(value).equalsIgnoreCase("null")){
                            instr=new StringBuilder("NULL");
                        }else{
                            instr = new StringBuilder("'" + BaseSQL.escapeSqlValue(value) + "'");
                        }
                    }else{
                        if(String.valueOf(value).equalsIgnoreCase("null")){
                            instr.append(",NULL");
                        }else{
                            instr.append(",'").append(BaseSQL.escapeSqlValue(value)).append("'");
                        }

                    }
                }
                str=str.replace(sqlkey,"("+instr+")");
            }
        }

        if(this.parametermap_SQL !=null){
            for(String key: this.parametermap_SQL.keySet()){
                String sqlkey="$"+key+"$";
                String value= this.parametermap_SQL.get(key);
                str=str.replace(sqlkey,value);
            }
        }
        if(this.parametermap_SQL_arrayList !=null){
            for(String key: this.parametermap_SQL_arrayList.keySet()){
                String sqlkey="$"+key+"$";
                ArrayList values= this.parametermap_SQL_arrayList.get(key);
                // Raw lists render empty as () and keep each element's own text unquoted.
                if(values==null || values.size()==0){
                    str=str.replace(sqlkey,"()");
                    continue;
                }
                StringBuilder instr=new StringBuilder();
                for(Object value:values){
                    if(instr.toString().equals("")){
                        instr = new StringBuilder("" + value);
                    }else{
                        instr.append(",").append(value);
                    }
                }
                str=str.replace(sqlkey,"("+instr+")");
            }
        }

        // tableid comes from the request content, and fastjson's getLongValue yields 0 when the
        // key is absent, which disables both features.
        if(queryforpage && this.o instanceof Controller){
            Controller controller=(Controller)this.o;

            //sql参数模板：$tablefilter$ ，应用界面表格筛选条件对sql查询模板动态生效
            long tableid=controller.content.getLongValue("tableid");
            boolean istablefilter = str.contains("$tablefilter$")&&tableid>0;

            //请求参数simplesort ，应用界面表格单纯字段排序，动态生效
            boolean issimplesort = controller.content.containsKey("simplesort")&&tableid>0;

            // Column metadata is fetched once per key by running the template with $tablefilter$
            // set to 1=2, which returns no rows but keeps the column descriptions. It is cached
            // statically, so the first request's substituted text defines the metadata for that
            // key.
            if((istablefilter||issimplesort)&&!FieldsMetaMap.containsKey(SQLMODELNAME_KEY)){
                FieldsMetaMap.put(SQLMODELNAME_KEY,controller.dbConnect.runSqlQuery(str.replace("$tablefilter$"," 1=2 ")).getFieldMetaMap());
            }
            // Starting from " 1=1 " keeps each appended " and ..." clause valid. With no usable
            // filter the placeholder becomes ( 1=1 ).
            StringBuffer filtersql=new StringBuffer(" 1=1 ");
            if(istablefilter){
                if(controller.content.containsKey("where")&&controller.content.getJSONObject("where").containsKey("tablefilter")){
                    JSONObject tablefilter=controller.content.getJSONObject("where").getJSONObject("tablefilter");
                    for (String columnname: tablefilter.keySet()){
                        String filtervalue=tablefilter.getString(columnname);
                        // A column is skipped when its value is empty or it is absent from the
                        // metadata. sys_systemapp_tablecols then sets the mode: 1 for equality, 2
                        // for like or comparison. With no such row, or with an empty table alias,
                        // the column is ignored.
                        if(!filtervalue.equals("")&&FieldsMetaMap.get(SQLMODELNAME_KEY).containsKey(columnname)){
                            String table_alias=FieldsMetaMap.get(SQLMODELNAME_KEY).get(columnname).getTable_alias();
                            Rows tablecolRows= controller.dbConnect.runSqlQuery("select distinct filter from sys_systemapp_tablecols where filter in (1,2) and tableid="+tableid+" and columnname='"+columnname+"'");
                            if(!table_alias.equals("")&&tablecolRows.isNotEmpty()){
                                Class fieldclazztype=FieldsMetaMap.get(SQLMODELNAME_KEY).get(columnname).getFieldtype();
                                int filter=tablecolRows.get(0).getInteger("filter");
                                // For columns that are not numeric or date, mode 1 strips the
                                // first "=" and maps the value through
                                // appregistry_table.getTableColMapping. Mode 2 becomes like
                                // '%value%'.
                                if(fieldclazztype!=Integer.class&&fieldclazztype!=Long.class&&fieldclazztype!=Float.class&&fieldclazztype!=Double.class&&fieldclazztype!=Date.class){
                                    //非数字、非时间类型
                                    if(filter==1){
                                        //等于形式
                                        filtersql.append(" and ").append(table_alias).append(".").append(columnname).append("='").append(BaseSQL.escapeSqlValue(appregistry_table.getTableColMapping(controller,tableid,columnname, filtervalue.replaceFirst("=", "")))).append("'");
                                    }else if(filter==2){
                                        //模糊搜索
                                        filtersql.append(" and ").append(table_alias).append(".").append(columnname).append(" like '%").append(BaseSQL.escapeSqlValue(filtervalue)).append("%'");
                                    }
                                }else{
                                    // For numeric and date columns, mode 1 matches mode 1 above.
                                    // Mode 2 parses a comparison prefix.
                                    if(filter==1){
                                        //等于形式
                                        filtersql.append(" and ").append(table_alias).append(".").append(columnname).append("='").append(BaseSQL.escapeSqlValue(appregistry_table.getTableColMapping(controller,tableid,columnname, filtervalue.replaceFirst("=", "")))).append("'");
                                    }else if(filter==2){
                                        //比较形式
                                        if(filtervalue.startsWith(">=")){
                                            // ">=" and "<=" are tested before ">" and "<", so
                                            // ">=10" becomes >='10' rather than >'=10'.
                                            filtersql.append(" and ").append(table_alias).append(".").append(columnname).append(">='").append(BaseSQL.escapeSqlValue(filtervalue.replaceFirst(">=", ""))).append("'");
                                        }else if(filtervalue.startsWith("<=")){
                                            filtersql.append(" and ").append(table_alias).append(".").append(columnname).append("<='").append(BaseSQL.escapeSqlValue(filtervalue.replaceFirst("<=", ""))).append("'");
                                        }else if(filtervalue.startsWith(">")){
                                            filtersql.append(" and ").append(table_alias).append(".").append(columnname).append(">'").append(BaseSQL.escapeSqlValue(filtervalue.replaceFirst(">", ""))).append("'");
                                        }else if(filtervalue.startsWith("<")){
                                            filtersql.append(" and ").append(table_alias).append(".").append(columnname).append("<'").append(BaseSQL.escapeSqlValue(filtervalue.replaceFirst("<", ""))).append("'");
                                        }else{
                                            // A value without a comparison prefix becomes an
                                            // equality after any leading "=" is stripped, so "=7"
                                            // and "7" both give ='7'.
                                            filtersql.append(" and ").append(table_alias).append(".").append(columnname).append("='").append(BaseSQL.escapeSqlValue(filtervalue.replaceFirst("=", ""))).append("'");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //tablefilter->filtersql
            str=str.replace("$tablefilter$"," ( "+filtersql+" ) ");
            //站点简单排序
            if(issimplesort){
                // Each field that is sortable and has a table alias overwrites orderfields, so
                // with several keys the last one iterated wins. true gives asc and anything else
                // desc; for example {"amount":false} gives "alias.amount desc".
                JSONObject simplesortObject = controller.content.getJSONObject("simplesort");
                for (String fieldname: simplesortObject.keySet()) {
                    if(FieldsMetaMap.get(SQLMODELNAME_KEY).containsKey(fieldname)){
                        boolean isasc= simplesortObject.getBooleanValue(fieldname);
                        String table_alias=FieldsMetaMap.get(SQLMODELNAME_KEY).get(fieldname).getTable_alias();
                        Rows tablecolRows= controller.dbConnect.runSqlQuery("select sortable from sys_systemapp_tablecols where sortable=1 and tableid="+tableid+" and columnname='"+fieldname+"'");
                        if(!table_alias.equals("")&&tablecolRows.isNotEmpty()){
                            this.orderfields=table_alias+"."+fieldname+(isasc?" asc":" desc");
                        }
                    }
                }
            }
        }

        // SQLProcess runs only when requested, when the owner's direct superclass is
        // common.Controller, and when it has not yet run on this instance. Any failure is rethrown
        // as a YosException that keeps only the message.
        try {
            if(withroledatalimit
                    && this.o!=null
                    && this.o.getClass().getSuperclass().getName().equals("common.Controller")
                    && this.sqlProcess==null){
                // An inline-SQL owner has no key, so "" is passed instead of null.
                this.sqlProcess =new SQLProcess(this.o,this.SQLMODELNAME_KEY==null?"":this.SQLMODELNAME_KEY,str);
                str= this.sqlProcess.getSQL();
            }
        }catch (Exception e){
            throw new YosException(e.getMessage());
        }

        return str;
    }

    /**
     * Column metadata per template key, shared across instances and threads, filled on first use
     * by getSQLBase.
     */
    private static ConcurrentHashMap<String,HashMap<String,FieldMeta>> FieldsMetaMap=new ConcurrentHashMap<String,HashMap<String,FieldMeta>>();

    /**
     * Applies the role data limit by default.
     */
    public String getSQL() throws YosException{
        return getSQL(true);
    }
    /**
     * Paging renames the first "select", matched in any case, into a CTE p2dbconnectstring that
     * numbers rows by orderfields. That first select must therefore belong to the outer query.
     * Example: pageSize 20 and pageNumber 3 keep rowindex from 41 to 60, with total and pageTotal
     * = CEILING(total/20.0). The *1.0 keeps the division from being integral.
     */
    public String getSQL(boolean withroledatalimit) throws YosException {
        String str =this.getSQLBase(withroledatalimit);

        if(queryforpage){
            str=str.replaceFirst("(?i)select","with p2dbconnectstring as (select ROW_NUMBER()over(order by "+this.orderfields+" )rowindex,");
            str+=" )select * from p2dbconnectstring t1 inner join (select count(0)total,CEILING(count(0)/("+this.pageSize+"*1.0)) pageTotal from p2dbconnectstring) t2 on 1=1 where rowindex>("+this.pageNumber+"-1)*"+this.pageSize+" and rowindex<="+this.pageNumber+"*"+this.pageSize;
        }else if(this.rowindex>0){
            // Sets the field itself, so the "1=1" fallback stays for later calls. Constructors
            // that took an order already turned empty input into ''.
            if(orderfields.equals("")){
                orderfields="1=1";
            }
            str=str.replaceFirst("(?i)select","with p2dbconnectstring as (select ROW_NUMBER()over(order by "+this.orderfields+" )rowindex,");
            // Keeps only the row at rowindex and joins the total row count.
            str+=" )select * from p2dbconnectstring t1 inner join (select count(0)total from p2dbconnectstring) t2 on 1=1 where rowindex="+this.rowindex;
        }
        return str;
    }
    /**
     * 获取本sql的正式执行sql字符串
     * @throws YosException
     */
    public String getSQL(DBConnect dbConnect) throws YosException {
        return getSQL(dbConnect,true);
    }
    /**
     * The MySQL branch, matched on the exact name "MySQL", adds pageNumber and pageSize columns
     * and SQL_CALC_FOUND_ROWS, then uses LIMIT offset,count. Page 3 with size 20 gives limit
     * 40,20. Other products get the same CTE as getSQL(boolean), and single-row mode is identical
     * for every product.
     */
    public String getSQL(DBConnect dbConnect, boolean withroledatalimit) throws YosException {
        String str =this.getSQLBase(withroledatalimit);

        if(queryforpage){
            if(dbConnect.getDBProduct().equals("MySQL")){
                str=str.replaceFirst("(?i)select","select SQL_CALC_FOUND_ROWS "+this.pageNumber+" as pageNumber,"+this.pageSize+" as pageSize,");
                str+=" order by "+this.orderfields+" limit "+(this.pageNumber-1)*this.pageSize+","+this.pageSize;
            }else{
                str=str.replaceFirst("(?i)select","with p2dbconnectstring as (select ROW_NUMBER()over(order by "+this.orderfields+" )rowindex,");
                str+=" )select * from p2dbconnectstring t1 inner join (select count(0)total,CEILING(count(0)/("+this.pageSize+"*1.0)) pageTotal from p2dbconnectstring) t2 on 1=1 where rowindex>("+this.pageNumber+"-1)*"+this.pageSize+" and rowindex<="+this.pageNumber+"*"+this.pageSize;
            }
        }else if(this.rowindex>0){
            if(orderfields.equals("")){
                orderfields="1=1";
            }
            str=str.replaceFirst("(?i)select","with p2dbconnectstring as (select ROW_NUMBER()over(order by "+this.orderfields+" )rowindex,");
            str+=" )select * from p2dbconnectstring t1 inner join (select count(0)total from p2dbconnectstring) t2 on 1=1 where rowindex="+this.rowindex;
        }
        return str;
    }

    /**
     * Hands this builder to dbConnect, which runs it and returns the rows.
     */
    public Rows runSqlQuery(DBConnect dbConnect) throws YosException {
        return dbConnect.runSqlQuery(this);
    }

    public void runSqlUpdate(DBConnect dbConnect) throws YosException {
        dbConnect.runSqlUpdate(this);
    }

    /**
     * Returns the owner passed to the constructor, or null for the name-only constructors.
     */
    public Object getOjbect(){
        return this.o;
    }

    /**
     * Each factory builds a new InsertSQL, UpdateSQL, DeleteSQL or QuerySQL from a connection or a
     * Controller. None of them uses the template cache.
     */
    public static InsertSQL createInsertSQL(DBConnect dbConnect, String tablename) throws YosException {
        return new InsertSQL(dbConnect,tablename);
    }

    public static InsertSQL createInsertSQL(Controller controller, String tablename) throws YosException {
        return new InsertSQL(controller,tablename);
    }

    public static UpdateSQL createUpdateSQL(DBConnect dbConnect, String tablename) throws YosException {
        return new UpdateSQL(dbConnect,tablename);
    }

    public static UpdateSQL createUpdateSQL(Controller controller, String tablename) throws YosException {
        return new UpdateSQL(controller,tablename);
    }

    public static DeleteSQL createDeleteSQL(DBConnect dbConnect, String tablename) throws YosException {
        return new DeleteSQL(dbConnect,tablename);
    }

    public static DeleteSQL createDeleteSQL(Controller controller, String tablename) throws YosException {
        return new DeleteSQL(controller,tablename);
    }

    public static QuerySQL createQuerySQL(DBConnect dbConnect, String tablename, String ... fieldnames) throws YosException {
        return new QuerySQL(dbConnect,tablename,fieldnames);
    }

    public static QuerySQL createQuerySQL(Controller controller, String tablename, String ... fieldnames) throws YosException {
        return new QuerySQL(controller,tablename,fieldnames);
    }
}
