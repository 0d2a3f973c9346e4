/*
 * Plain holder for one result column's metadata: source table and column, label, alias, numeric
 * precision and scale, and Java class. Strings start empty rather than null and numbers at zero;
 * only the alias and field type can be read back, the rest are write-only here.
 */
package common.data;

/**
 * 查询结果的字段信息
 */
public class FieldMeta {
    private String table_name = "";
    private String column_name = "";
    private int precision;
    private int scale;
    private String table_alias = "";
    private String column_label = "";
    private Class fieldtype;

    public void setTable_name(String table_name) {
        this.table_name = table_name;
    }

    public void setColumn_name(String column_name) {
        this.column_name = column_name;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getTable_alias() {
        return table_alias;
    }

    public void setTable_alias(String table_alias) {
        this.table_alias = table_alias;
    }

    public void setColumn_label(String column_label) {
        this.column_label = column_label;
    }

    public Class getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(Class fieldtype) {
        this.fieldtype = fieldtype;
    }
}
