// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends TextEdit {
    public LargeTextEdit() { }

    /** The "..." button of the large-text editor. */
    public void detailClick(Map<String, Object> args) { }
}
