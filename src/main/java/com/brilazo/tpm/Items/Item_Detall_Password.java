/*
 * Holds one password record as the service returns it, with Gson filling the private fields by
 * matching their names to the JSON keys, so renaming a field drops that value from parsing. Nested
 * Project, User and Custom_field types carry the linked project, the people who manage, created
 * and last updated the record, and the ten extra fields. Fields with setters can be changed in
 * place after parsing. id, archived, project, the three people and both timestamps have getters
 * only, so this class offers no way to change them once parsed.
 */
package com.brilazo.tpm.Items;

/**
 * The full detail of one password. Custom fields 1 to 10 are null when the slot is unused.
 */
public class Item_Detall_Password {
       /**
        * An int, so a response without an id key leaves it 0; with no setter, the value read is
        * always the one parsed.
        */
       private int id;
       private String name;
       private String username;
       private String email;
       private String password;
       private String access_info;
       private String tags;
       private String notes;
       /**
        * Kept as the service's string and never parsed here; expiry_status is a separate string,
        * not something this class works out from the date.
        */
       private String expiry_date;
       private String expiry_status;
       /**
        * archived, favorite and locked are Strings, not booleans, so any test on them compares
        * text; of the three only archived has no setter.
        */
       private String archived;
       private String favorite;
       private String locked;
       /**
        * Only the project's id and name are read from the nested object; the parser ignores any
        * other keys there.
        */
       private Project project;
       /**
        * managed_by, created_by and updated_by are each null when the response leaves that key
        * out, so check for null before calling getName.
        */
       private User managed_by;
       private User created_by;
       /**
        * Both timestamps stay as the strings received; no date parsing or time zone handling
        * happens here.
        */
       private String created_on;
       private User updated_by;
       private String updated_on;
       /**
        * Ten separate fields rather than a list, so code that walks every slot has to call each
        * numbered getter or setter in turn; another slot would need its own field, getter and
        * setter named after its JSON key.
        */
       private Custom_field custom_field1;
       private Custom_field custom_field2;
       private Custom_field custom_field3;
       private Custom_field custom_field4;
       private Custom_field custom_field5;
       private Custom_field custom_field6;
       private Custom_field custom_field7;
       private Custom_field custom_field8;
       private Custom_field custom_field9;
       private Custom_field custom_field10;

       public int getId() {
              return id;
       }

       public String getName() {
              return name;
       }

       /**
        * Setters change only this object in memory; nothing in this class sends the change to the
        * service.
        */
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

       public String getNotes() {
              return notes;
       }

       public void setNotes(String notes) {
              this.notes = notes;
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

       public Custom_field getCustom_field1() {
              return custom_field1;
       }

       public void setCustom_field1(Custom_field custom_field1) {
              this.custom_field1 = custom_field1;
       }

       public Custom_field getCustom_field2() {
              return custom_field2;
       }

       public void setCustom_field2(Custom_field custom_field2) {
              this.custom_field2 = custom_field2;
       }

       public Custom_field getCustom_field3() {
              return custom_field3;
       }

       public void setCustom_field3(Custom_field custom_field3) {
              this.custom_field3 = custom_field3;
       }

       public Custom_field getCustom_field4() {
              return custom_field4;
       }

       public void setCustom_field4(Custom_field custom_field4) {
              this.custom_field4 = custom_field4;
       }

       public Custom_field getCustom_field5() {
              return custom_field5;
       }

       public void setCustom_field5(Custom_field custom_field5) {
              this.custom_field5 = custom_field5;
       }

       public Custom_field getCustom_field6() {
              return custom_field6;
       }

       public void setCustom_field6(Custom_field custom_field6) {
              this.custom_field6 = custom_field6;
       }

       public Custom_field getCustom_field7() {
              return custom_field7;
       }

       public void setCustom_field7(Custom_field custom_field7) {
              this.custom_field7 = custom_field7;
       }

       public Custom_field getCustom_field8() {
              return custom_field8;
       }

       public void setCustom_field8(Custom_field custom_field8) {
              this.custom_field8 = custom_field8;
       }

       public Custom_field getCustom_field9() {
              return custom_field9;
       }

       public void setCustom_field9(Custom_field custom_field9) {
              this.custom_field9 = custom_field9;
       }

       public Custom_field getCustom_field10() {
              return custom_field10;
       }

       public void setCustom_field10(Custom_field custom_field10) {
              this.custom_field10 = custom_field10;
       }

       /**
        * Each slot holds three strings from the response; this class gives type no meaning and
        * does not check data against it.
        */
       public static class Custom_field {
              private String type;
              private String label;
              private String data;

              public String getType() {
                     return type;
              }

              public void setType(String type) {
                     this.type = type;
              }

              public String getLabel() {
                     return label;
              }

              public void setLabel(String label) {
                     this.label = label;
              }

              public String getData() {
                     return data;
              }

              public void setData(String data) {
                     this.data = data;
              }
       }

       /**
        * Declared inside this class, so it is a different type from the Project classes nested in
        * the other item classes, even where their fields match.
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
       }

       /**
        * Only the name is kept; the parser drops any other keys the service sends for a person.
        */
       public static class User {
              private String name;

              public String getName() {
                     return name;
              }
       }
}
