// A small stand-in for the TagView library's Tag (com.cunoraz.tagview), written for this app.
package com.cunoraz.tagview;

public class Tag {

    final String text;
    public float radius;
    public boolean isDeletable;
    public String deleteIcon = "\u00d7";
    public int layoutColor = 0xff0057aa;

    public Tag(String text) {
        this.text = text;
    }
}
