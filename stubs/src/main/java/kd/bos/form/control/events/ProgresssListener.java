// Stand-in for the host platform's progress bar listener (kd.bos; the name is the platform's).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
