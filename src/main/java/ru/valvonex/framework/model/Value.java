package ru.valvonex.framework.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a GrandValue that travels through the parcel. A key also reads it from that
 * JSON key; without a key the field is parcel-only and set in code or in afterCreateFromJson.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Value {
    String key() default "";
}
