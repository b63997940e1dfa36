// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    /** java.sql.Types code of the column. */
    int getDbType();
}
