/*
 * JSON model of a query filter. It holds an operator string, a list of values, a nested Filter,
 * and a list of child FilterDto objects, so filters can nest into a tree. Each @Key field maps to
 * the JSON key of the same name when the client parses or writes it. Setters return this so calls
 * can be chained.
 */
package com.ryanharter.hashnote.api.hashnote.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class FilterDto extends GenericJson {

    @Key
    private Filter datastoreFilter;

    @Key
    private String operator;

    /**
     * Child filters of the same type, so a filter can nest to any depth; the setter keeps the list
     * it is given rather than a copy.
     */
    @Key
    private List<FilterDto> subfilters;

    /**
     * Elements are plain Object, so callers must check each value's runtime type before using it.
     */
    @Key
    private List<Object> values;

    public Filter getDatastoreFilter() {
        return datastoreFilter;
    }

    public FilterDto setDatastoreFilter(Filter datastoreFilter) {
        this.datastoreFilter = datastoreFilter;
        return this;
    }

    public String getOperator() {
        return operator;
    }

    public FilterDto setOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public List<FilterDto> getSubfilters() {
        return subfilters;
    }

    public FilterDto setSubfilters(List<FilterDto> subfilters) {
        this.subfilters = subfilters;
        return this;
    }

    public List<Object> getValues() {
        return values;
    }

    public FilterDto setValues(List<Object> values) {
        this.values = values;
        return this;
    }

    @Override
    public FilterDto set(String fieldName, Object value) {
        // Narrows the GenericJson return type so chained calls keep the FilterDto type.
        return (FilterDto) super.set(fieldName, value);
    }

    @Override
    public FilterDto clone() {
        return (FilterDto) super.clone();
    }
}
