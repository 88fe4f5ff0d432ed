// Replaces LitePal's FluentQuery (LitePal is not on Maven Central): a WHERE query on a model table.
package org.litepal;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> type) {
        return LitePal.query(type, conditions[0], Arrays.copyOfRange(conditions, 1, conditions.length), false);
    }
}
