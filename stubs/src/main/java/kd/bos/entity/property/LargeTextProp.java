// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

/** Large text; the schema also defines its companion "&lt;key&gt;_tag" text. */
public class LargeTextProp extends TextProp {
    public LargeTextProp(String name) {
        super(name);
    }
}
