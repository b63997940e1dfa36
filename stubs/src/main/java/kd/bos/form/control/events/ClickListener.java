// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) { }
}
