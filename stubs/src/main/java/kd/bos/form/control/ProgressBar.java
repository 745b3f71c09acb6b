// Stand-in for the host platform's progress bar (kd.bos): started, stopped, its percent and text; while
// started (until full), each tick asks the listeners for the progress, as the client's polling does.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import standin.Effects;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        Effects.line("progress " + key + " start");
    }

    public void stop() {
        started = false;
        Effects.line("progress " + key + " stop");
    }

    public void setPercent(int percent, String text) {
        Effects.line("progress " + key + " = " + percent + (text == null || text.isEmpty() ? "" : " " + text));
    }

    /** One poll of the client: the listeners report the progress, which the bar shows. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        if (started) {
            setPercent(evt.getProgress(), null);
            // the client stops polling once the bar is full
            started = evt.getProgress() < 100;
        }
    }
}
