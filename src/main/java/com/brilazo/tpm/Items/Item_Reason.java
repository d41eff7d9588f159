/*
 * Pairs a password's numeric id with a reason string; the id reads as 0 and the reason as null
 * until each is set.
 */
package com.brilazo.tpm.Items;

public class Item_Reason {
       int id_Password;
       String reason;

       public int getId_Password() {
              return id_Password;
       }

       public void setId_Password(int id_Password) {
              this.id_Password = id_Password;
       }

       public String getReason() {
              return reason;
       }

       public void setReason(String reason) {
              this.reason = reason;
       }
}
