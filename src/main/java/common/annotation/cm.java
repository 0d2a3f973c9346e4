/*
 * Annotation kept at runtime that pairs one class with method names; neither member has a default.
 */
package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//类及方法
@Retention(RetentionPolicy.RUNTIME)
public @interface cm {
    Class clazz();

    String[] method();
}
