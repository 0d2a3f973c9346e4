/*
 * Tests the interface-ID check in R.main by capturing everything it prints to System.err. Each
 * test expects main to throw an exception whose message is 存在错误的接口ID, then searches the captured
 * text. With the plain classpath, an unused ID must be reported and no duplicate may be. With a
 * compiled class added through the context class loader, two API methods that share one version
 * class must be reported as a duplicate.
 */
package restcontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.data.TestDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class RTest {
    @Test
    public void unusedIdsAreNamed() throws Exception {
        String err = idCheck();
        assertTrue(err.contains("ID10000100 没有被使用！"));
        assertFalse(err.contains("ID10012301"));
        assertFalse(err.contains("被重复使用"));
    }

    @Test
    public void idUsedTwiceIsNamed() throws Exception {
        File dir = TestDB.compile("dup_api", "package restcontroller;\n"
                + "public class dup_api extends common.Controller {\n"
                + "    public dup_api(com.alibaba.fastjson.JSONObject o) throws common.YosException { super(o); }\n"
                + "    @common.annotation.API(title = \"a\", apiversion = R.ID10000100.v1.class) public String a() { return \"\"; }\n"
                + "    @common.annotation.API(title = \"b\", apiversion = R.ID10000100.v1.class) public String b() { return \"\"; }\n"
                + "}\n");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The new loader has the old one as parent, so code that loads through the context class
        // loader can also see dup_api; the finally block puts the old loader back so later tests
        // don't see the extra class.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toURI().toURL()}, loader));
        try {
            String err = idCheck();
            assertTrue(err, err.contains("class restcontroller.R$ID10000100$v1被重复使用"));
            // Once dup_api uses ID10000100, that ID must no longer be reported as unused.
            assertFalse(err.contains("ID10000100 没有被使用！"));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    //运行R.main，返回错误输出
    private String idCheck() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure the Chinese messages are all in the buffer and decode
        // intact through out.toString("UTF-8").
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            R.main(new String[0]);
            // fail throws AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it when main returns normally.
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().equals("存在错误的接口ID"));
        } finally {
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }
}
