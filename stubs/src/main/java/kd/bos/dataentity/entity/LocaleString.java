// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

/** A text in the current locale (one language only in the stand-in). */
public class LocaleString implements Serializable {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
