/*
 * Runtime-visible marker giving a parameter name, optional remarks and a system flag.
 */
package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//参数对应实体类
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    String paramname();

    String remarks() default "";

    boolean issystem() default false;
}
