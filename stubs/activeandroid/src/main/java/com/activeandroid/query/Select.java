// A small stand-in for the ActiveAndroid ORM (not served by any registry), written from the project's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * new Select().from(Model.class)... reads whole rows of the model's table.
 */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
