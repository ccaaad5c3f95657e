// Stand-in for the Kingdee Cosmic platform (not the platform's code): describes an Open API parameter or model field;
// a required parameter that arrives empty is answered with `message` (see host.ApiRunner).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ApiParam {
    String value() default "";

    boolean required() default false;

    String message() default "";
}
