package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.db.PersistenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a parameterized query for AbstractDao: conditions are joined with AND and every value
 * goes in as a ? argument. Values are converted the way their columns store them (booleans 1/0,
 * Calendar milliseconds, enums by name). Column names are used as given.
 */
public class QueryBuilder {

    private final StringBuilder selection = new StringBuilder();
    private final List<String> args = new ArrayList<String>();
    private final StringBuilder orderBy = new StringBuilder();
    private boolean distinct;
    private String groupBy;
    private String having;
    private String limit;

    /**
     * A null value matches NULL.
     */
    public QueryBuilder addEquals(String column, Object value) {
        if (value == null) {
            return addCondition(column + " IS NULL");
        }
        return addCondition(column + "=?", value);
    }

    /**
     * Adds a condition of its own with one argument per ?.
     */
    public QueryBuilder addCondition(String clause, Object... values) {
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append('(').append(clause).append(')');
        if (values != null) {
            for (Object v : values) {
                if (v == null) {
                    throw new IllegalArgumentException("null argument for " + clause);
                }
                args.add(PersistenceHelper.toSqlArg(v));
            }
        }
        return this;
    }

    public QueryBuilder addAscendOrderBy(String column) {
        return addOrderBy(column + " ASC");
    }

    public QueryBuilder addDescendOrderBy(String column) {
        return addOrderBy(column + " DESC");
    }

    private QueryBuilder addOrderBy(String term) {
        if (orderBy.length() > 0) {
            orderBy.append(", ");
        }
        orderBy.append(term);
        return this;
    }

    /**
     * Null when there is no condition, so every row matches.
     */
    public String getSelection() {
        return selection.length() > 0 ? selection.toString() : null;
    }

    public String[] getSelectionArgs() {
        return args.isEmpty() ? null : args.toArray(new String[args.size()]);
    }

    public String getOrderBy() {
        return orderBy.length() > 0 ? orderBy.toString() : null;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getHaving() {
        return having;
    }

    public String getLimit() {
        return limit;
    }
}
