/*
 * A single instance is created when the class loads and is shared through get(). The connection
 * count it reports is a fixed value.
 */
package common.parameter;

/**
 * 许可证（替身）：本程序未安装许可证，也无法生成许可证。
 * 授权的数据库连接数为0，连接池不保留空闲连接。
 */
public class License {
    private static final License license = new License();

    public static License get() {
        return license;
    }

    //授权的数据库连接数
    public int getMaxDBConCount() {
        return 0;
    }
}
