/*
 * A plain holder with public description, quantity and date strings, readable both through the
 * getters and directly through the fields.
 */
package it.torvirel.app.model;

public class Point {
    public String desc;
    public String qta;
    public String data;

    public void setDesc(String desc){
        this.desc = desc;
    }
    public void setId_conv(String id_conv){
    }
    public void setQta(String qta){
        this.qta = qta;
    }
    public void setPrezzo(String prezzo){
    }
    public void setData(String data){
        this.data = data;
    }


    public String getDesc(){
        return desc;
    }
    public String getQta(){
        return qta;
    }
    public String getData(){
        return data;
    }


}
