package com.ryanharter.hashnote.api.hashnote.model;

import com.google.api.client.json.GenericJson;

/**
 * JSON model of a datastore filter, as carried by FilterDto. No field is read by name, so every
 * key it arrives with is kept as an unknown key of the GenericJson.
 */
public final class Filter extends GenericJson {

    @Override
    public Filter set(String fieldName, Object value) {
        return (Filter) super.set(fieldName, value);
    }

    @Override
    public Filter clone() {
        return (Filter) super.clone();
    }
}
