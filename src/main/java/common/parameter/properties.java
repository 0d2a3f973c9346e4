/*
 * Loads properties files from the classpath as UTF-8 text and reads the file again on every call.
 * For yos.properties, a JVM system property with the same name replaces the file's value. A
 * missing file or a read error becomes a RuntimeException.
 */
package common.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 配置文件读取
 */
public class properties {
    /**
     * yos.properties，同名JVM系统参数优先
     */
    public static Properties getYosProperties() {
        Properties prop = load("yos.properties");
        // Only keys present in the file can be replaced. A system property whose key the file
        // lacks is not added.
        for (String key : prop.stringPropertyNames()) {
            if (System.getProperty(key) != null) {
                prop.setProperty(key, System.getProperty(key));
            }
        }
        return prop;
    }

    public static Properties getLog4jProperties() {
        return load("log4j.properties");
    }

    private static Properties load(String name) {
        Properties prop = new Properties();
        try (InputStream is = properties.class.getClassLoader().getResourceAsStream(name)) {
            // The UTF-8 reader lets the file hold non-Latin text, which
            // Properties.load(InputStream) would read as ISO-8859-1.
            prop.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            // A missing resource gives a null stream, so the reader throws NullPointerException,
            // and it is reported here with the file name.
            throw new RuntimeException(name + "读取失败", e);
        }
        return prop;
    }
}
