// Replacement for ActiveAndroid (never released outside snapshots): marks a stored field.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a stored field's column and sets its uniqueness, index and foreign-key actions.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ForeignKeyAction {
        SET_NULL("SET NULL"), CASCADE("CASCADE"), NO_ACTION("NO ACTION");

        public final String sql;

        ForeignKeyAction(String sql) {
            this.sql = sql;
        }
    }

    String name() default "";

    boolean unique() default false;

    boolean index() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;
}
