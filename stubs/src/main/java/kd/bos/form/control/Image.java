// Stand-in for the host platform's image control (kd.bos): the url of the picture a user sees.
package kd.bos.form.control;

import standin.Effects;

public class Image extends Control {
    public void setUrl(String url) {
        Effects.line("image " + key + " = " + url);
    }
}
