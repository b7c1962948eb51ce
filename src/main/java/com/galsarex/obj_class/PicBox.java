/*
 * Holds thumbnail and full-picture strings plus an image id. The constructor sets those three and
 * leaves t and uno null.
 */
package com.galsarex.obj_class;

public class PicBox {

    public PicBox(String thumb, String fullPic, String image_id) {
        this.thumb = thumb;
        this.fullPic = fullPic;
        this.image_id = image_id;
    }

    public String t;
    public String thumb;
    public String fullPic;
    public String image_id;
    public String uno;
}
