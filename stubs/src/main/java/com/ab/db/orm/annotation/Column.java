// Stand-in for the AndBase library's ORM column annotation: maps a field to a column (the field's
// name when name is empty); type, when given, is the column's SQL type.
package com.ab.db.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String name() default "";

	String type() default "";
}
