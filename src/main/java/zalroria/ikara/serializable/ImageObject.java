/*
 * Serializable pair of an image link and an int state, with getters and setters. It has no
 * no-argument constructor, so each instance needs both values when it is created.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public  class ImageObject implements Serializable {

    private String imageLink;
    private int state;
    public ImageObject(String imageLink, int state) {
        this.imageLink = imageLink;
        this.state = state;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
