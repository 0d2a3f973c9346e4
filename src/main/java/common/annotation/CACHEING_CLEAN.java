/*
 * Annotation kept at runtime that lists classes, method groups, tables and app names. Every member
 * defaults to an empty array.
 */
package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//清除接口缓存
@Retention(RetentionPolicy.RUNTIME)
public @interface CACHEING_CLEAN {
    cm[] cms() default {};

    Class[] apiversions() default {};

    Class[] apiClass() default {};

    String[] tablename() default {};

    String[] systemapp() default {};
}
