/*
 * Wraps one id held as a String, null until setId runs.
 */
package com.brilazo.tpm.Items;

public class Item_id {
       String id;

       public String getId() {
              return id;
       }

       public void setId(String id) {
              this.id = id;
       }
}
