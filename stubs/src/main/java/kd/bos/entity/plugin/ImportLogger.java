// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Log of an import run: one line per message. */
public class ImportLogger {
    private final List<String> messages = new ArrayList<>();

    public ImportLogger log(Integer rowIndex, String message) {
        messages.add((rowIndex == null ? "" : "row " + rowIndex + ": ") + message);
        return this;
    }
}
