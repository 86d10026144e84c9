/*
 * Plain data holder for one category, every field a string; CategoryAdapter reads imageName and
 * name.
 */
package com.talvinex.loader.adapters;

@SuppressWarnings("unused")
public class Category {

    public String categoryId;
    public String name;
    public String imageName;
    public String parentId;
    public String sortOrder;
    public String baseRate;
    public String baseKm;

}
