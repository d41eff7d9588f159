/*
 * One node of the project tree as parsed from the service, plus fields the app uses to lay the
 * tree out. Each node holds its children in listItemsMenu, so nodes nest to form the tree.
 */
package com.brilazo.tpm.Items;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the projects tree. level, active, listItemsMenu and parent_id are kept by the app
 * only and are never sent or read as JSON.
 */
public class Item_Menu {
       private int id;
       private String name;
       /**
        * Comes from the service and is separate from listItemsMenu, which only the app fills.
        */
       private String has_children;
       private int num_pwds;
       private int num_pwds_branch;
       private String archived;
       private String favorite;
       /**
        * Each newly parsed node starts with 0, false and an empty child list here, so reloading
        * the tree drops earlier levels, active marks and children.
        */
       private transient int level;
       private transient boolean active;
       private transient List<Item_Menu> listItemsMenu = new ArrayList<Item_Menu>();
       private transient int parent_id;

       public int getId() {
              return id;
       }

       public String getName() {
              return name;
       }

       public String getHas_children() {
              return has_children;
       }

       public int getNum_pwds() {
              return num_pwds;
       }

       public int getNum_pwds_branch() {
              return num_pwds_branch;
       }

       public String getArchived() {
              return archived;
       }

       public String getFavorite() {
              return favorite;
       }

       public int getLevel() {
              return level;
       }

       public void setLevel(int level) {
              this.level = level;
       }

       public boolean isActive() {
              return active;
       }

       public void setActive(boolean active) {
              this.active = active;
       }

       /**
        * Returns the live list, so adding to it changes this node; setListItemsMenu stores the
        * caller's list object itself.
        */
       public List<Item_Menu> getListItemsMenu() {
              return listItemsMenu;
       }

       public void setListItemsMenu(List<Item_Menu> listItemsMenu) {
              this.listItemsMenu = listItemsMenu;
       }

       public void setParent_id(int parent_id) {
              this.parent_id = parent_id;
       }
}
