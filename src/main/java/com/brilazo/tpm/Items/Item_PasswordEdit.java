/*
 * Carries the editable values of one password entry: eight named text fields and ten numbered
 * custom data strings, each behind a plain getter and setter. Every field is private and starts as
 * null, so a field left unset reads back as null rather than as an empty string. Values are stored
 * exactly as passed, with no parsing or checks, so expiry_date stays a string in whatever form the
 * caller supplies. Unlike Item_PasswordNew, it has no project id and keeps custom values as
 * strings rather than Custom_field objects.
 */
package com.brilazo.tpm.Items;

public class Item_PasswordEdit {
       /**
        * name through notes hold the fixed attributes of the entry, and each getter returns the
        * stored reference unchanged.
        */
       private String name;
       private String username;
       private String tags;
       private String access_info;
       private String email;
       private String password;
       private String expiry_date;
       private String notes;
       /**
        * custom_data1 to custom_data10 are numbered slots reached only through their numbered
        * accessors. There is no indexed access, so handling them in a loop means calling each pair
        * by name.
        */
       private String custom_data1;
       private String custom_data2;
       private String custom_data3;
       private String custom_data4;
       private String custom_data5;
       private String custom_data6;
       private String custom_data7;
       private String custom_data8;
       private String custom_data9;
       private String custom_data10;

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

       public String getTags() {
              return tags;
       }

       public void setTags(String tags) {
              this.tags = tags;
       }

       public String getAccess_info() {
              return access_info;
       }

       public void setAccess_info(String access_info) {
              this.access_info = access_info;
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

       public String getExpiry_date() {
              return expiry_date;
       }

       public void setExpiry_date(String expiry_date) {
              this.expiry_date = expiry_date;
       }

       public String getNotes() {
              return notes;
       }

       public void setNotes(String notes) {
              this.notes = notes;
       }

       public String getCustom_data1() {
              return custom_data1;
       }

       /**
        * The custom data setters overwrite their slot and accept null, which empties it.
        */
       public void setCustom_data1(String custom_data1) {
              this.custom_data1 = custom_data1;
       }

       public String getCustom_data2() {
              return custom_data2;
       }

       public void setCustom_data2(String custom_data2) {
              this.custom_data2 = custom_data2;
       }

       public String getCustom_data3() {
              return custom_data3;
       }

       public void setCustom_data3(String custom_data3) {
              this.custom_data3 = custom_data3;
       }

       public String getCustom_data4() {
              return custom_data4;
       }

       public void setCustom_data4(String custom_data4) {
              this.custom_data4 = custom_data4;
       }

       public String getCustom_data5() {
              return custom_data5;
       }

       public void setCustom_data5(String custom_data5) {
              this.custom_data5 = custom_data5;
       }

       public String getCustom_data6() {
              return custom_data6;
       }

       public void setCustom_data6(String custom_data6) {
              this.custom_data6 = custom_data6;
       }

       public String getCustom_data7() {
              return custom_data7;
       }

       public void setCustom_data7(String custom_data7) {
              this.custom_data7 = custom_data7;
       }

       public String getCustom_data8() {
              return custom_data8;
       }

       public void setCustom_data8(String custom_data8) {
              this.custom_data8 = custom_data8;
       }

       public String getCustom_data9() {
              return custom_data9;
       }

       public void setCustom_data9(String custom_data9) {
              this.custom_data9 = custom_data9;
       }

       public String getCustom_data10() {
              return custom_data10;
       }

       public void setCustom_data10(String custom_data10) {
              this.custom_data10 = custom_data10;
       }
}
