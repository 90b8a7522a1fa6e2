package settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that AppSettings stores to JSON, loads from JSON and shows as an editable row.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SettingsField {
    String name();

    String type() default "";

    String options() default "";

    int descrId() default 0;

    String description() default "";

    Class<?> elementClass() default Object.class;

    int order() default 0;

    boolean hidden() default false;
}
