// Stand-in for the IntelliJ Platform: @Storage, a storage file spec (the stand-in always stores <config>/options/<name>.json).
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
    String value() default "";
}
