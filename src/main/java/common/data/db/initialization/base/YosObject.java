/*
 * Describes database tables for initialization: an implementing class reports its table comment,
 * its unique key column and its list of column definitions, and runs DataInit, which may throw
 * YosException. Columns are built from the nested subclasses of YosObjectCol. Each subclass pins
 * column_type to one ColumnType constant and, for fixed-size kinds, a numeric_precision. It copies
 * the caller's name, title, comment and optional flags into the inherited fields. Shorter
 * constructors reuse the title as the comment and leave the other inherited fields as YosObjectCol
 * sets them; constructors only assign fields.
 */
package common.data.db.initialization.base;

import common.YosException;
import common.YosLogger;

import java.util.ArrayList;

/**
 * Contract for one table definition, with four abstract methods plus whatever YosLogger
 * contributes. The unique column comes from uniquecolumn(), separately from table_cols(), so code
 * reading a definition asks for the key and the ordinary columns through two calls.
 */
public interface YosObject extends YosLogger {
    
    /**
     * 获取表名称
     * @return
     */
    public String table_comment();

    /**
     * 唯一主键
     * @return
     */
    public UniqueCol uniquecolumn();

    /**
     * 表初始化
     * @throws YosException
     */
    public void DataInit() throws YosException;
    
    /**
     * Returns the column definitions as YosObjectCol instances, normally built with the nested
     * column classes below; the list type is ArrayList, so implementations return a mutable,
     * ordered list.
     */
    public ArrayList<YosObjectCol> table_cols();

    /**
     * Only two constants. Their declared order fixes ordinal(), A being 0 and C being 1, so
     * inserting or reordering constants changes any value derived from ordinal().
     */
    public enum ChangeStatus{
        A,
        C
    }
    
    /**
     * Every one of these ten constants is used by exactly one nested column class, except bigint,
     * which both BigIntCol and UniqueCol use. The constant names are lowercase, so name() yields
     * strings such as "varchar" or "longtext" exactly as spelled here.
     */
    public enum ColumnType{//支持的字段类型列表
        varchar,
        decimal,
        integer,
        bigint,
        smallint,
        date,
        datetime,
        text,
        longtext,
        json
    }

    /**
     * 主键列数据结构
     */
    public static class UniqueCol extends YosObjectCol{
        public UniqueCol(String column_name, String column_comment) {
            this.column_name = column_name;
            column_title = "数据ID";
            this.column_comment = column_comment;
            column_type = ColumnType.bigint;
            numeric_precision = 19;
            uniqued = true;
            is_nullable = false;
            // The default is stored as text, like every column_default in this file, whatever the
            // column type.
            column_default = "1";
        }        
    }

    /**
     * smallint column with numeric_precision fixed at 5, the digit count of the largest signed
     * 16-bit value, 32767. The five constructors differ only in which inherited fields they also
     * fill.
     */
    public static class SmallIntCol extends YosObjectCol{
        
        /**
         * 小整数类型
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public SmallIntCol(String column_name, String column_title) {
            // Two-argument form: the title doubles as the comment, and the nullability,
            // uniqueness, log flag, default and sequence fields are not touched here.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.smallint;
            numeric_precision = 5;
        }

        /**
         * The int default becomes text via String.valueOf, so a default of 0 is stored as "0" and
         * -1 as "-1".
         */
        public SmallIntCol(String column_name, String column_title, int column_default) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.smallint;
            numeric_precision = 5;
            this.column_default = String.valueOf(column_default);
            
        }

        /**
         * Same as the previous constructor but with a separate comment instead of reusing the
         * title.
         */
        public SmallIntCol(String column_name, String column_title, String column_comment, int column_default) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.smallint;
            numeric_precision = 5;
            this.column_default = String.valueOf(column_default);
            
        }

        /**
         * Full-flag form without a default: is_nullable, uniqued, savedatalog and sequence are
         * taken from the caller, while column_default keeps its inherited value.
         */
        public SmallIntCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean uniqued
                    ,boolean savedatalog
                    ,int sequence) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.smallint;
            numeric_precision = 5;
            this.is_nullable = is_nullable;
            this.uniqued = uniqued;
            this.savedatalog = savedatalog;
            this.sequence = sequence;
        }

        /**
         * Full-flag form with a default; the extra int argument sits before sequence, so the two
         * trailing ints must not be swapped at call sites.
         */
        public SmallIntCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean uniqued
                    ,boolean savedatalog
                    ,int column_default
                    ,int sequence) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.smallint;
            numeric_precision = 5;
            this.is_nullable = is_nullable;
            this.uniqued = uniqued;
            this.savedatalog = savedatalog;
            this.column_default = String.valueOf(column_default);
            this.sequence = sequence;
        }
    }

    /**
     * integer column with numeric_precision fixed at 10, the digit count of the largest signed
     * 32-bit value, 2147483647. Its default parameters are long, not int.
     */
    public static class IntCol extends YosObjectCol{
        
        /**
         * 整数类型
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public IntCol(String column_name, String column_title) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.integer;
            numeric_precision = 10;
        }

        /**
         * A long default is turned into text with String.valueOf, e.g. 100L becomes "100".
         */
        public IntCol(String column_name, String column_title, long column_default) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.integer;
            numeric_precision = 10;
            this.column_default = String.valueOf(column_default);
            
        }

        /**
         * Full-flag form without a default; column_default keeps whatever the base class holds.
         */
        public IntCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean uniqued
                    ,boolean savedatalog
                    ,int sequence) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.integer;
            numeric_precision = 10;
            this.is_nullable = is_nullable;
            this.uniqued = uniqued;
            this.savedatalog = savedatalog;
            this.sequence = sequence;
        }

        /**
         * Same as the previous constructor plus a long default placed just before sequence.
         */
        public IntCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean uniqued
                    ,boolean savedatalog
                    ,long column_default
                    ,int sequence) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.integer;
            numeric_precision = 10;
            this.is_nullable = is_nullable;
            this.uniqued = uniqued;
            this.savedatalog = savedatalog;
            this.column_default = String.valueOf(column_default);
            this.sequence = sequence;
        }
    }

    /**
     * bigint column with numeric_precision fixed at 19, the digit count of Long.MAX_VALUE,
     * 9223372036854775807; UniqueCol uses the same type and precision.
     */
    public static class BigIntCol extends YosObjectCol{
        
        /**
         * 大整数类型
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public BigIntCol(String column_name, String column_title) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.bigint;
            numeric_precision = 19;
        }

        /**
         * Name, title (reused as comment) and a long default stored as text, e.g. 0L becomes "0".
         */
        public BigIntCol(String column_name, String column_title, long column_default) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.bigint;
            numeric_precision = 19;
            this.column_default = String.valueOf(column_default);
            
        }

        /**
         * Full-flag form without a default; only the listed flags and sequence are set.
         */
        public BigIntCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean uniqued
                    ,boolean savedatalog
                    ,int sequence) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.bigint;
            numeric_precision = 19;
            this.is_nullable = is_nullable;
            this.uniqued = uniqued;
            this.savedatalog = savedatalog;
            this.sequence = sequence;
        }

        /**
         * Full-flag form with a long default placed just before sequence.
         */
        public BigIntCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean uniqued
                    ,boolean savedatalog
                    ,long column_default
                    ,int sequence) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.bigint;
            numeric_precision = 19;
            this.is_nullable = is_nullable;
            this.uniqued = uniqued;
            this.savedatalog = savedatalog;
            this.column_default = String.valueOf(column_default);
            this.sequence = sequence;
        }
    }

    /**
     * decimal column whose precision and scale both come from the caller, unlike the integer
     * classes. No constructor here takes a uniqued argument, so that flag always keeps its
     * base-class value.
     */
    public static class DecimalCol extends YosObjectCol{
        /**
         * 小数类型
         * @param column_name
         * @param column_title
         * @param numeric_precision 对小数来说，精度不是长度而是数据整数位的最大位数
         * @param numeric_scale 对小数来说，极度就是小数位的精度
         */
        public DecimalCol(String column_name, String column_title
                    ,int numeric_precision
                    ,int numeric_scale) {
            // Values are stored unchanged: DecimalCol("amount", title, 12, 2) leaves
            // numeric_precision 12 and numeric_scale 2.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.decimal;
            this.numeric_precision = numeric_precision;
            this.numeric_scale = numeric_scale;
        }

        /**
         * The default is a long, so String.valueOf yields only whole-number text: 5L gives "5",
         * never "5.00".
         */
        public DecimalCol(String column_name, String column_title
                    ,int numeric_precision
                    ,int numeric_scale
                    ,long column_default) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.decimal;
            this.numeric_precision = numeric_precision;
            this.numeric_scale = numeric_scale;
            this.column_default = String.valueOf(column_default);
            
        }

        /**
         * Full form without a default: precision and scale come before the nullable and log flags,
         * and sequence comes last.
         */
        public DecimalCol(String column_name, String column_title, String column_comment
                    ,int numeric_precision
                    ,int numeric_scale
                    ,boolean is_nullable
                    ,boolean savedatalog
                    ,int sequence) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.decimal;
            this.numeric_precision = numeric_precision;
            this.numeric_scale = numeric_scale;
            this.is_nullable = is_nullable;
            this.savedatalog = savedatalog;
            this.sequence = sequence;
        }

        /**
         * Full form with a long default placed between savedatalog and sequence.
         */
        public DecimalCol(String column_name, String column_title, String column_comment
                    ,int numeric_precision
                    ,int numeric_scale
                    ,boolean is_nullable
                    ,boolean savedatalog
                    ,long column_default
                    ,int sequence) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.decimal;
            this.numeric_precision = numeric_precision;
            this.numeric_scale = numeric_scale;
            this.is_nullable = is_nullable;
            this.savedatalog = savedatalog;
            this.column_default = String.valueOf(column_default);
            this.sequence = sequence;
        }
    }


    /**
     * varchar column; here numeric_precision carries the caller's length limit rather than a fixed
     * value. The default is a String copied as given, so a null default stays null.
     */
    public static class VarcharCol extends YosObjectCol{
        
        /**
         * 可变长字符类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public VarcharCol(String column_name, String column_title, int numeric_precision) {
            // The title is reused as the comment; no default is assigned.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.varchar;
            this.numeric_precision = numeric_precision;
        }

        /**
         * 可变长字符类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public VarcharCol(String column_name, String column_title, int numeric_precision, String column_default) {
            // Differs from the (name, title, comment, precision) overload by argument position:
            // here the int comes third and the String default fourth. Calls resolve by those
            // types, so swapping the arguments picks the other constructor.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.varchar;
            this.numeric_precision = numeric_precision;
            this.column_default = column_default;
            
        }

        /**
         * 可变长字符类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public VarcharCol(String column_name, String column_title, String column_comment, int numeric_precision) {
            // Separate comment, then the length; no default is set.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.varchar;
            this.numeric_precision = numeric_precision;
        }

        /**
         * 可变长字符类
         * @param column_name
         * @param column_title
         * @param column_comment
         * @param numeric_precision
         * @param column_default
         */
        public VarcharCol(String column_name, String column_title, String column_comment
                    ,int numeric_precision
                    ,String column_default) {
            // Separate comment, length, then a String default copied unchanged.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.varchar;
            this.numeric_precision = numeric_precision;
            this.column_default = column_default;
            
        }

        /**
         * 可变长字符类
         * @param column_name
         * @param column_title
         * @param column_comment
         * @param numeric_precision
         * @param is_nullable
         * @param uniqued
         * @param savedatalog
         * @param column_default
         * @param sequence
         */
        public VarcharCol(String column_name, String column_title, String column_comment
                    ,int numeric_precision
                    ,boolean is_nullable
                    ,boolean uniqued
                    ,boolean savedatalog
                    ,String column_default
                    ,int sequence) {
            // The only VarcharCol form that sets nullability, uniqueness, the log flag and
            // sequence; it takes the default as a String.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.varchar;
            this.numeric_precision = numeric_precision;
            this.is_nullable = is_nullable;
            this.uniqued = uniqued;
            this.savedatalog = savedatalog;
            this.column_default = column_default;
            this.sequence = sequence;
        }
    }

    /**
     * text column; neither constructor sets numeric_precision, so it keeps the base-class value.
     */
    public static class TextCol extends YosObjectCol{
        
        /**
         * 小型文字类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public TextCol(String column_name, String column_title) {
            // The title is reused as the comment and the other fields are left alone.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.text;
        }

        /**
         * 小型文字类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         * @param sequence 字段索引，用于返回数据集合中，字段的顺序
         */
        public TextCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean savedatalog
                    ,String column_default
                    ,int sequence) {
            // Full form with a String default; there is no uniqued argument, so that flag stays as
            // the base class sets it.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.text;            
            this.is_nullable = is_nullable;
            this.savedatalog = savedatalog;
            this.column_default = column_default;
            this.sequence = sequence;
        }
    }

    /**
     * longtext column; like TextCol it never sets numeric_precision or uniqued.
     */
    public static class LongTextCol extends YosObjectCol{
        
        /**
         * 长文字类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public LongTextCol(String column_name, String column_title) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.longtext;
        }

        /**
         * Takes a separate comment but sets no flags or default.
         */
        public LongTextCol(String column_name, String column_title, String column_comment) {
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.longtext;
        }

        public LongTextCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean savedatalog
                    ,String column_default
                    ,int sequence) {
            // Full form: the nullable flag, log flag, String default and sequence come from the
            // caller.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.longtext;            
            this.is_nullable = is_nullable;
            this.savedatalog = savedatalog;
            this.column_default = column_default;
            this.sequence = sequence;
        }
    }

    /**
     * json column; none of its three constructors accepts a default, a precision or a uniqued
     * flag, so those inherited fields are never set by this class.
     */
    public static class JsonCol extends YosObjectCol{
        
        /**
         * JSON类型
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public JsonCol(String column_name, String column_title) {
            // The title doubles as the comment.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.json;
        }

        /**
         * JSON类型
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public JsonCol(String column_name, String column_title, String column_comment) {
            // A separate comment is stored; no other fields are touched.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.json;
        }

        /**
         * JSON类型
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         * @param sequence 字段索引，用于返回数据集合中，字段的顺序
         */
        public JsonCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean savedatalog
                    ,int sequence) {
            // Full form sets the nullable and log flags and sequence only.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.json;            
            this.is_nullable = is_nullable;
            this.savedatalog = savedatalog;
            this.sequence = sequence;
        }
    }

    
    /**
     * datetime column whose numeric_precision is fixed at 19 in both constructors, regardless of
     * any argument.
     */
    public static class DateTimeCol extends YosObjectCol{
        
        /**
         * 日期时间类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public DateTimeCol(String column_name, String column_title) {
            // The title is reused as the comment; the default and flags are untouched.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.datetime;
            numeric_precision = 19;
        }

        /**
         * 日期时间类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         * @param sequence 字段索引，用于返回数据集合中，字段的顺序
         */
        public DateTimeCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean savedatalog
                    ,String column_default
                    ,int sequence) {
            // Full form: the String default is stored unchanged, and the precision is still forced
            // to 19.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.datetime;            
            numeric_precision = 19;
            this.is_nullable = is_nullable;
            this.savedatalog = savedatalog;
            this.column_default = column_default;
            this.sequence = sequence;
        }
    }


    /**
     * date column whose numeric_precision is fixed at 10 in both constructors; it mirrors
     * DateTimeCol apart from the type and that number.
     */
    public static class DateCol extends YosObjectCol{
        
        /**
         * DateCol类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         */
        public DateCol(String column_name, String column_title) {
            // The title doubles as the comment; nothing else is set.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_title;
            column_type = ColumnType.date;
            numeric_precision = 10;
        }

        /**
         * DateCol类
         * @param column_name 字段名【仅限小写】
         * @param column_title 字段抬头，用于简单描述字段的描述
         * @param sequence 字段索引，用于返回数据集合中，字段的顺序
         */
        public DateCol(String column_name, String column_title, String column_comment
                    ,boolean is_nullable
                    ,boolean savedatalog
                    ,String column_default
                    ,int sequence) {
            // Full form: the nullable and log flags, a String default and sequence come from the
            // caller, and the precision is pinned to 10.
            this.column_name = column_name;
            this.column_title = column_title;
            this.column_comment = column_comment;
            column_type = ColumnType.date;            
            numeric_precision = 10;
            this.is_nullable = is_nullable;
            this.savedatalog = savedatalog;
            this.column_default = column_default;
            this.sequence = sequence;
        }
    }
}
