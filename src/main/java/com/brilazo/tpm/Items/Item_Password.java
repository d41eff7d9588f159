/*
 * Holds one password as a row of a list response, parsed from JSON keys of the same names, with a
 * nested Project naming its project. Unlike the full password record it has notes_snippet instead
 * of notes, and no people, created timestamp or custom fields. Most fields have setters, so a row
 * can be changed in place. id, updated_on, archived and project are fixed at parsing, and
 * shownPassword is a per-row flag kept by the app.
 */
package com.brilazo.tpm.Items;

/**
 * One row of a password list. Flags are the strings "true" and "false"; shownPassword is
 * client-only and never sent or read as JSON.
 */
public class Item_Password {
       /**
        * 0 if the response has no id key; with no setter it stays as parsed.
        */
       private int id;
       private String name;
       private String username;
       private String email;
       private String password;
       private String access_info;
       private String tags;
       /**
        * Read from its own key, separate from the notes key of the full record.
        */
       private String notes_snippet;
       private String expiry_date;
       private String expiry_status;
       private String updated_on;
       private String archived;
       /**
        * Strings, so code compares the text "true" or "false" rather than testing a boolean.
        */
       private String favorite;
       private String locked;
       private Project project;
       /**
        * Starts false on every parsed row, so reloading a list resets the flag for each row.
        */
       private transient boolean shownPassword;

       public int getId() {
              return id;
       }

       public String getName() {
              return name;
       }

       public void setName(String name) {
              this.name = name;
       }

       public String getUsername() {
              return username;
       }

       public void setUsername(String username) {
              this.username = username;
       }

       public String getEmail() {
              return email;
       }

       public void setEmail(String email) {
              this.email = email;
       }

       public String getPassword() {
              return password;
       }

       public void setPassword(String password) {
              this.password = password;
       }

       public String getAccess_info() {
              return access_info;
       }

       public void setAccess_info(String access_info) {
              this.access_info = access_info;
       }

       public String getTags() {
              return tags;
       }

       public void setTags(String tags) {
              this.tags = tags;
       }

       public String getNotes_snippet() {
              return notes_snippet;
       }

       public void setNotes_snippet(String notes_snippet) {
              this.notes_snippet = notes_snippet;
       }

       public String getExpiry_date() {
              return expiry_date;
       }

       public void setExpiry_date(String expiry_date) {
              this.expiry_date = expiry_date;
       }

       public String getExpiry_status() {
              return expiry_status;
       }

       public void setExpiry_status(String expiry_status) {
              this.expiry_status = expiry_status;
       }

       public String getUpdated_on() {
              return updated_on;
       }

       public String getArchived() {
              return archived;
       }

       public String getFavorite() {
              return favorite;
       }

       public void setFavorite(String favorite) {
              this.favorite = favorite;
       }

       public String getLocked() {
              return locked;
       }

       public void setLocked(String locked) {
              this.locked = locked;
       }

       public Project getProject() {
              return project;
       }

       public boolean isShownPassword() {
              return shownPassword;
       }

       public void setShownPassword(boolean shownPassword) {
              this.shownPassword = shownPassword;
       }

       /**
        * Only id and name are kept; setName changes the project name on this row without touching
        * id.
        */
       public static class Project {
              private int id;
              private String name;

              public int getId() {
                     return id;
              }

              public String getName() {
                     return name;
              }

              public void setName(String name) {
                     this.name = name;
              }
       }
}
