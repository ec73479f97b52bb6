// A small stand-in for the ActiveAndroid ORM (not served by any registry), written from the project's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * new Delete().from(Model.class).where(...).execute() removes the matching rows.
 */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
