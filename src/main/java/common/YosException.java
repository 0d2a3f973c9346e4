/*
 * Checked application exception with a public consolelog flag, true unless the two-argument
 * constructor sets it.
 */
package common;

public class YosException extends Exception implements YosLogger{
    public boolean consolelog=true;
    public YosException(String message) {
        super(message);
    }
    public YosException(boolean consolelog,String message) {
        super(message);
        this.consolelog=consolelog;
    }
}
