/*
 * Holds one table column definition: name, title, comment, type, numeric precision and scale,
 * nullability, key and data-log flags, default and order. The fields are protected, so only
 * subclasses and this package can fill them, and the public getters only read. Text fields start
 * as "" and is_nullable starts true. The numbers and other flags start at 0 or false, and type and
 * status stay null until set. colstatus is private and is the only field with a public setter.
 */
package common.data.db.initialization.base;

/**
 * 数据表字段定义
 */
public class YosObjectCol {
    protected String column_name;
    protected String column_title = "";
    protected String column_comment = "";
    /**
     * Stays null until a subclass or package code assigns a type.
     */
    protected YosObject.ColumnType column_type;
    protected int numeric_precision;
    protected int numeric_scale;
    protected boolean is_nullable = true;
    protected boolean uniqued;
    protected boolean savedatalog;
    protected String column_default = "";
    protected int sequence;
    /**
     * Change status of this column; it is null until setColstatus is called.
     */
    private YosObject.ChangeStatus colstatus;

    public String getColumn_name() {
        return column_name;
    }

    public String getColumn_title() {
        return column_title;
    }

    public String getColumn_comment() {
        return column_comment;
    }

    public YosObject.ColumnType getColumn_type() {
        return column_type;
    }

    public int getNumeric_precision() {
        return numeric_precision;
    }

    public int getNumeric_scale() {
        return numeric_scale;
    }

    public boolean getIs_nullable() {
        return is_nullable;
    }

    public boolean getUniqued() {
        return uniqued;
    }

    public boolean getSavedatalog() {
        return savedatalog;
    }

    public String getColumn_default() {
        return column_default;
    }

    public int getSequence() {
        return sequence;
    }

    public YosObject.ChangeStatus getColstatus() {
        return colstatus;
    }

    public void setColstatus(YosObject.ChangeStatus colstatus) {
        this.colstatus = colstatus;
    }
}
