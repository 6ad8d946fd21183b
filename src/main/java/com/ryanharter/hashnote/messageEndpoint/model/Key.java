package com.ryanharter.hashnote.messageEndpoint.model;

/**
 * Model definition for Key, the datastore key of a MessageData. No field is read by name, so every
 * key it arrives with is kept as an unknown key of the GenericJson.
 */
@SuppressWarnings("javadoc")
public final class Key extends com.google.api.client.json.GenericJson {

  @Override
  public Key set(String fieldName, Object value) {
    return (Key) super.set(fieldName, value);
  }

  @Override
  public Key clone() {
    return (Key) super.clone();
  }

}
