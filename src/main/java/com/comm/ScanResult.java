/*
 * Holds nine text fields and an optional bitmap. Every text starts as an empty string and the
 * image as null.
 */
package com.comm;

import android.graphics.Bitmap;

public class ScanResult {
    /**
     * These fields are public and mutable; the setters below assign the same fields, and the texts
     * have no getters.
     */
    public String text1, text2, text3, text4, text5, text6, text7, text8, text9;
    public Bitmap image;

    /**
     * Starting the texts as empty strings lets readers use them without null checks unless a
     * setter later stores null.
     */
    public ScanResult() {
        text1 = "";
        text2 = "";
        text3 = "";
        text4 = "";
        text5 = "";
        text6 = "";
        text7 = "";
        text8 = "";
        text9 = "";
        image = null;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    public void setText5(String text5) {
        this.text5 = text5;
    }

    public void setText6(String text6) {
        this.text6 = text6;
    }

    public void setText7(String text7) {
        this.text7 = text7;
    }

    public void setText8(String text8) {
        this.text8 = text8;
    }

    public void setText9(String text9) {
        this.text9 = text9;
    }

}
