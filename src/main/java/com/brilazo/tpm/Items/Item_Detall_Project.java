/*
 * Holds one project record as the service returns it, parsed field by field from JSON keys of the
 * same names. Nested User and User_permission types carry the people and the caller's permission.
 * Name, tags, notes, archived and favorite have setters. id, parent_id, the create-password flag,
 * the permission and the audit fields have getters only, so they come solely from the parsed
 * response.
 */
package com.brilazo.tpm.Items;

/**
 * The full detail of one project. user_permission holds the signed-in user's permission id.
 */
public class Item_Detall_Project {
       private int id;
       /**
        * An int, so a response without parent_id leaves 0, which this class cannot tell apart from
        * a 0 sent by the service.
        */
       private int parent_id;
       private String name;
       private String tags;
       private String notes;
       private String archived;
       private String favorite;
       /**
        * A string, not a boolean, so code must compare its text.
        */
       private String user_can_create_passwords;
       /**
        * Null when the response has no user_permission object, so check it before calling getId.
        */
       private User_permission user_permission;
       private User managed_by;
       private User created_by;
       /**
        * Both timestamps stay as the service's strings, unparsed.
        */
       private String created_on;
       private User updated_by;
       private String updated_on;

       public int getId() {
              return id;
       }

       public int getParent_id() {
              return parent_id;
       }

       public String getName() {
              return name;
       }

       public void setName(String name) {
              this.name = name;
       }

       public String getTags() {
              return tags;
       }

       public void setTags(String tags) {
              this.tags = tags;
       }

       public String getNotes() {
              return notes;
       }

       public void setNotes(String notes) {
              this.notes = notes;
       }

       public String getArchived() {
              return archived;
       }

       public void setArchived(String archived) {
              this.archived = archived;
       }

       public String getFavorite() {
              return favorite;
       }

       public void setFavorite(String favorite) {
              this.favorite = favorite;
       }

       public String getUser_can_create_passwords() {
              return user_can_create_passwords;
       }

       public User_permission getUser_permission() {
              return user_permission;
       }

       public User getManaged_by() {
              return managed_by;
       }

       public User getCreated_by() {
              return created_by;
       }

       public String getCreated_on() {
              return created_on;
       }

       public User getUpdated_by() {
              return updated_by;
       }

       public String getUpdated_on() {
              return updated_on;
       }

       public static class User_permission {
              private int id;

              public int getId() {
                     return id;
              }
       }

       public static class User {
              private String name;

              public String getName() {
                     return name;
              }
       }
}
