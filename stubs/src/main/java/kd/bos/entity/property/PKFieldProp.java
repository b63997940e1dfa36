// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** The "id" property (Long, 0 until saved). */
public class PKFieldProp extends LongProp implements ISimpleProperty {
    public PKFieldProp(String name) {
        super(name);
    }

    @Override
    public int getDbType() {
        return Types.BIGINT;
    }
}
