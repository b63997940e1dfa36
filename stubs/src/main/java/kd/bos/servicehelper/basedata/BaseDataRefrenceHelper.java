// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.basedata;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PropUtil;
import kd.bos.orm.datastore.MemoryStore;

/**
 * Finds references to a base data row by scanning the stored objects of every entity with a schema
 * (/metadata/*.json) for base data, multi base data and entry fields that point at it.
 */
public class BaseDataRefrenceHelper {
    private static volatile List<String> entityNumbers;

    private BaseDataRefrenceHelper() {
    }

    /** Distinct (entity, property) pairs whose stored values point at pk (the row itself excluded). */
    public static List<BaseDataRefenceKey> getAllRefs(MainEntityType type, Object pk) {
        String target = type.getName();
        Object id = PropUtil.normId(pk);
        List<BaseDataRefenceKey> out = new ArrayList<>();
        if (id == null) {
            return out;
        }
        for (String entity : entityNumbers()) {
            MainEntityType t;
            try {
                t = EntityMetadataCache.getDataEntityType(entity);
            } catch (RuntimeException e) {
                continue;
            }
            List<String[]> props = refProps(t, target); // {entryKey or null, prop, "m" for multi}
            if (props.isEmpty()) {
                continue;
            }
            List<DynamicObject> objects = MemoryStore.all(entity);
            for (String[] p : props) {
                BaseDataRefenceKey key = new BaseDataRefenceKey(entity, p[0] == null ? p[1] : p[0] + "." + p[1]);
                for (DynamicObject o : objects) {
                    if (entity.equals(target) && id.equals(PropUtil.normId(o.getPkValue()))) {
                        continue;
                    }
                    if (points(o, p, id)) {
                        out.add(key);
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static boolean points(DynamicObject o, String[] p, Object id) {
        if (p[0] == null) {
            return holds(o, p[1], p[2] != null, id);
        }
        for (DynamicObject row : (DynamicObjectCollection) o.get(p[0])) {
            if (holds(row, p[1], p[2] != null, id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(DynamicObject o, String prop, boolean multi, Object id) {
        if (!multi) {
            return id.equals(PropUtil.normId(o.get(prop + "_id")));
        }
        for (DynamicObject row : (DynamicObjectCollection) o.get(prop)) {
            if (id.equals(PropUtil.normId(row.get("fbasedataid_id")))) {
                return true;
            }
        }
        return false;
    }

    private static List<String[]> refProps(MainEntityType t, String target) {
        List<String[]> out = new ArrayList<>();
        collect(t, null, target, out);
        for (EntryProp e : t.getEntryProps()) {
            collect(e._collectionItemPropertyType, e.getName(), target, out);
        }
        return out;
    }

    private static void collect(DynamicObjectType t, String entry, String target, List<String[]> out) {
        if (t == null) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof BasedataProp && target.equals(((BasedataProp) p).getBaseEntityId())) {
                out.add(new String[]{entry, p.getName(), null});
            } else if (p instanceof MulBasedataProp && target.equals(((MulBasedataProp) p).getBaseEntityId())) {
                out.add(new String[]{entry, p.getName(), "m"});
            }
        }
    }

    /** Numbers of every entity with a schema on the classpath. */
    public static List<String> entityNumbers() {
        List<String> l = entityNumbers;
        if (l == null) {
            TreeSet<String> names = new TreeSet<>();
            try {
                Enumeration<URL> dirs = BaseDataRefrenceHelper.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    URL u = dirs.nextElement();
                    if ("file".equals(u.getProtocol())) {
                        File[] files = new File(URLDecoder.decode(u.getPath(), "UTF-8")).listFiles();
                        if (files != null) {
                            for (File f : files) {
                                addName(names, f.getName());
                            }
                        }
                    } else if ("jar".equals(u.getProtocol())) {
                        JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
                        Enumeration<JarEntry> es = jar.entries();
                        while (es.hasMoreElements()) {
                            String n = es.nextElement().getName();
                            if (n.startsWith("metadata/") && n.indexOf('/', 9) < 0) {
                                addName(names, n.substring(9));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot list /metadata: " + e, e);
            }
            l = new ArrayList<>(names);
            entityNumbers = l;
        }
        return l;
    }

    private static void addName(TreeSet<String> names, String file) {
        if (file.endsWith(".json")) {
            names.add(file.substring(0, file.length() - 5));
        }
    }
}
