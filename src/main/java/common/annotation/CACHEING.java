/*
 * Runtime-visible annotation whose only, required value is a cache life.
 */
package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//接口缓存
@Retention(RetentionPolicy.RUNTIME)
public @interface CACHEING {
    int life();
}
