// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

/** Multi-select combo: value ",a,b,". */
public class MulComboProp extends ComboProp {
    public MulComboProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object raw) {
        Collection<?> c = raw instanceof Collection ? (Collection<?>) raw
                : raw instanceof Object[] ? Arrays.asList((Object[]) raw) : null;
        if (c == null) {
            return PropUtil.str(raw);
        }
        StringBuilder sb = new StringBuilder(",");
        for (Object o : c) {
            sb.append(PropUtil.str(o)).append(',');
        }
        return c.isEmpty() ? "" : sb.toString();
    }
}
