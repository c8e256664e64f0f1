// Stand-in for the AndBase library's ORM key annotation: marks the field whose column is the
// table's INTEGER PRIMARY KEY AUTOINCREMENT.
package com.ab.db.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
