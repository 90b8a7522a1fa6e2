package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBField
{
	String name();

	int order() default 0;

	boolean readOnly() default false;

	boolean writeOnly() default false;

	String set() default "";

	String get() default "";
}
