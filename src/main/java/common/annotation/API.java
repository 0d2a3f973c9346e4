/*
 * Runtime marker for interface methods and types. YOSAPI registers a method only when apiversion
 * names a nested R$ID…$v… class, so the default R.class registers nothing.
 */
package common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import restcontroller.R;

//接口注解
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface API {
    String title();

    String notes() default "";

    //接口id及版本，如 R.ID10012301.v1.class
    Class apiversion() default R.class;

    boolean deprecated() default false;

    //请求间隔时间
    int intervaltime() default 0;

    boolean accesstoken() default true;
}
