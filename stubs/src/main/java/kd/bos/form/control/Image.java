// Stand-in for the host platform's image control (kd.bos): the url of the picture a user sees.
package kd.bos.form.control;

import standin.Effects;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
        Effects.line("image " + key + " = " + url);
    }
}
