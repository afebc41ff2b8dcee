/*
 * Field annotation kept at runtime that holds an int min and max, by default 0 to
 * Integer.MAX_VALUE.
 */
package ru.lorvimex.tds.sdk.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {
    int min() default 0;
    int max() default Integer.MAX_VALUE;
}
