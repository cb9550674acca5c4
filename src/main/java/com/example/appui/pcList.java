/*
 * Plain holder for a PC's id, name and mapping strings; the no-argument constructor leaves all
 * three null.
 */
package com.example.appui;

public class pcList {
    public  String pcID;
    public  String pcName;
    public  String pcMapping;
    pcList(String id,String name,String mapping){
        pcID=id;
        pcName=name;
        pcMapping=mapping;
    }
    pcList(){

    }
}
