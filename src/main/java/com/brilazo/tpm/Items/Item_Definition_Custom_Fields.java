/*
 * Holds the definition of up to ten custom fields as numbered pairs, each a type string and a
 * label string with plain get and set accessors. Pair n is read and written only through the
 * accessors that carry the number n. Code that walks the slots must therefore call each numbered
 * accessor in turn, since there is no indexed or list form and no slot beyond ten. Nothing is
 * checked or converted: every value is stored as given and stays null until its setter runs.
 */
package com.brilazo.tpm.Items;

public class Item_Definition_Custom_Fields {
       /**
        * The fields are package-private, so classes in com.brilazo.tpm.Items can read or write
        * them directly without the accessors. A type and its label are stored independently, so a
        * slot may have one set and the other still null.
        */
       String custom_type1;
       String custom_label1;
       String custom_type2;
       String custom_label2;
       String custom_type3;
       String custom_label3;
       String custom_type4;
       String custom_label4;
       String custom_type5;
       String custom_label5;
       String custom_type6;
       String custom_label6;
       String custom_type7;
       String custom_label7;
       String custom_type8;
       String custom_label8;
       String custom_type9;
       String custom_label9;
       String custom_type10;
       String custom_label10;

       /**
        * Each getter returns the stored reference unchanged, or null when that slot's setter has
        * not been called.
        */
       public String getCustom_type1() {
              return custom_type1;
       }

       /**
        * Each setter replaces the previous value of its slot and accepts null, which empties it
        * again.
        */
       public void setCustom_type1(String custom_type1) {
              this.custom_type1 = custom_type1;
       }

       public String getCustom_label1() {
              return custom_label1;
       }

       public void setCustom_label1(String custom_label1) {
              this.custom_label1 = custom_label1;
       }

       public String getCustom_type2() {
              return custom_type2;
       }

       public void setCustom_type2(String custom_type2) {
              this.custom_type2 = custom_type2;
       }

       public String getCustom_label2() {
              return custom_label2;
       }

       public void setCustom_label2(String custom_label2) {
              this.custom_label2 = custom_label2;
       }

       public String getCustom_type3() {
              return custom_type3;
       }

       public void setCustom_type3(String custom_type3) {
              this.custom_type3 = custom_type3;
       }

       public String getCustom_label3() {
              return custom_label3;
       }

       public void setCustom_label3(String custom_label3) {
              this.custom_label3 = custom_label3;
       }

       public String getCustom_type4() {
              return custom_type4;
       }

       public void setCustom_type4(String custom_type4) {
              this.custom_type4 = custom_type4;
       }

       public String getCustom_label4() {
              return custom_label4;
       }

       public void setCustom_label4(String custom_label4) {
              this.custom_label4 = custom_label4;
       }

       public String getCustom_type5() {
              return custom_type5;
       }

       public void setCustom_type5(String custom_type5) {
              this.custom_type5 = custom_type5;
       }

       public String getCustom_label5() {
              return custom_label5;
       }

       public void setCustom_label5(String custom_label5) {
              this.custom_label5 = custom_label5;
       }

       public String getCustom_type6() {
              return custom_type6;
       }

       public void setCustom_type6(String custom_type6) {
              this.custom_type6 = custom_type6;
       }

       public String getCustom_label6() {
              return custom_label6;
       }

       public void setCustom_label6(String custom_label6) {
              this.custom_label6 = custom_label6;
       }

       public String getCustom_type7() {
              return custom_type7;
       }

       public void setCustom_type7(String custom_type7) {
              this.custom_type7 = custom_type7;
       }

       public String getCustom_label7() {
              return custom_label7;
       }

       public void setCustom_label7(String custom_label7) {
              this.custom_label7 = custom_label7;
       }

       public String getCustom_type8() {
              return custom_type8;
       }

       public void setCustom_type8(String custom_type8) {
              this.custom_type8 = custom_type8;
       }

       public String getCustom_label8() {
              return custom_label8;
       }

       public void setCustom_label8(String custom_label8) {
              this.custom_label8 = custom_label8;
       }

       public String getCustom_type9() {
              return custom_type9;
       }

       public void setCustom_type9(String custom_type9) {
              this.custom_type9 = custom_type9;
       }

       public String getCustom_label9() {
              return custom_label9;
       }

       public void setCustom_label9(String custom_label9) {
              this.custom_label9 = custom_label9;
       }

       /**
        * Slot 10 is the last pair, and numbering starts at 1, not 0, so a zero-based loop index
        * must be shifted by one to pick the accessor.
        */
       public String getCustom_type10() {
              return custom_type10;
       }

       public void setCustom_type10(String custom_type10) {
              this.custom_type10 = custom_type10;
       }

       public String getCustom_label10() {
              return custom_label10;
       }

       public void setCustom_label10(String custom_label10) {
              this.custom_label10 = custom_label10;
       }
}
