// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Properties of a type; adding a property makes the owner its parent. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final transient DynamicObjectType owner;

    public DataEntityPropertyCollection(DynamicObjectType owner) {
        this.owner = owner;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    private void adopt(IDataEntityProperty p) {
        if (owner != null && p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(owner);
        }
        changed();
    }

    private void changed() {
        if (owner != null) {
            owner.createPropIndexsNoCache();
        }
    }

    @Override
    public boolean add(IDataEntityProperty p) {
        adopt(p);
        return super.add(p);
    }

    @Override
    public void add(int index, IDataEntityProperty p) {
        adopt(p);
        super.add(index, p);
    }

    @Override
    public boolean addAll(Collection<? extends IDataEntityProperty> c) {
        for (IDataEntityProperty p : c) {
            add(p);
        }
        return !c.isEmpty();
    }

    @Override
    public IDataEntityProperty remove(int index) {
        changed();
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        changed();
        return super.remove(o);
    }

    @Override
    public void clear() {
        changed();
        super.clear();
    }
}
