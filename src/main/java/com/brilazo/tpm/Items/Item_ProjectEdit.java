/*
 * Gson leaves null fields out by default, so a field never set, or set to null, is left out of the
 * body.
 */
package com.brilazo.tpm.Items;

/**
 * The body sent to edit a project.
 */
public class Item_ProjectEdit {
       private String name;
       private String tags;
       private String notes;

       public void setName(String name) {
              this.name = name;
       }

       public void setTags(String tags) {
              this.tags = tags;
       }

       public void setNotes(String notes) {
              this.notes = notes;
       }
}
