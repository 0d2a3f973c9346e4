/*
 * Gives every implementing class the same shared log4j logger, named "yos".
 */
package common;

import org.apache.log4j.Logger;

public interface YosLogger {
    Logger logger = Logger.getLogger("yos");
}
