/*
 * Holds one project as a row of a list response, parsed from JSON keys of the same names, with a
 * nested User that keeps only the manager's name. Name, tags and favorite can be changed in place;
 * id, updated_on and managed_by come only from parsing.
 */
package com.brilazo.tpm.Items;

/**
 * One row of a project list. Favorite is the string "true" or "false".
 */
public class Item_Project {
       private int id;
       private String name;
       private String tags;
       private String updated_on;
       private String favorite;
       /**
        * Null when the response has no managed_by object.
        */
       private User managed_by;

       public int getId() {
              return id;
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

       public String getUpdated_on() {
              return updated_on;
       }

       public String getFavorite() {
              return favorite;
       }

       public void setFavorite(String favorite) {
              this.favorite = favorite;
       }

       public User getManaged_by() {
              return managed_by;
       }

       public static class User {
              private String name;

              public String getName() {
                     return name;
              }
       }
}
