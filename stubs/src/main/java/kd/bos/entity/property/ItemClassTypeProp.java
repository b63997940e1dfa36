// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

/** Item class type field (a text holding an entity number). */
public class ItemClassTypeProp extends TextProp {
    public ItemClassTypeProp(String name) {
        super(name);
    }
}
