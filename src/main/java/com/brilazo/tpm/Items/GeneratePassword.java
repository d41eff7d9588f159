package com.brilazo.tpm.Items;

/**
 * A password made by the service.
 */
public class GeneratePassword {
       private String password;

       public String getPassword() {
              return password;
       }
}
