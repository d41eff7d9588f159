package com.brilazo.tpm.Items;

/**
 * The body sent to create a project. parent_id 0 makes a root project.
 */
public class Item_ProjectNew {
       private String name;
       private String tags;
       private String notes;
       private int parent_id;

       public void setName(String name) {
              this.name = name;
       }

       public void setTags(String tags) {
              this.tags = tags;
       }

       public void setNotes(String notes) {
              this.notes = notes;
       }

       public void setParent_id(int parent_id) {
              this.parent_id = parent_id;
       }
}
