// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A custom (front-end) control; the data sent to it is recorded in order. */
public class CustomControl extends Control {
    private final List<Object> sentData = new ArrayList<>();

    public void setData(Object data) { sentData.add(data); }

    public List<Object> getSentData() { return sentData; }
}
