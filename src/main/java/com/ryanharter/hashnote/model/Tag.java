/*
 * Id and name accessors shared by tag types such as Mention.
 */
package com.ryanharter.hashnote.model;

public interface Tag {
    long getId();
    String getName();
}
