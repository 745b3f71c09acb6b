// Stand-in for the host platform's html control (kd.bos): the content a user sees in it.
package kd.bos.form.control;

import standin.Effects;

public class Html extends Control {
    /** Sets the content (the platform's spelling). */
    public void setConent(String content) {
        Effects.line("html " + key + " = " + content);
    }
}
