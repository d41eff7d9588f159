/*
 * Holds one row of a security list, parsed from JSON keys of the same names, with nested User and
 * Permission types. All three fields have getters only, so this class reads rows but cannot change
 * them.
 */
package com.brilazo.tpm.Items;

/**
 * One row of a security list: the user, the permission granted and where it comes from.
 */
public class Item_Security_User {
       private User user;
       private Permission permission;
       /**
        * A plain string as the service sends it; this class gives it no fixed set of values.
        */
       private String granted_via;

       public User getUser() {
              return user;
       }

       public Permission getPermision() {
              return permission;
       }

       public String getGranted_via() {
              return granted_via;
       }

       public static class User {
              private int id;
              private String name;
              private String role;

              public int getId() {
                     return id;
              }

              public String getName() {
                     return name;
              }

              public String getRole() {
                     return role;
              }
       }

       public static class Permission {
              private int id;
              private String label;

              public int getId() {
                     return id;
              }

              public String getLabel() {
                     return label;
              }
       }
}
