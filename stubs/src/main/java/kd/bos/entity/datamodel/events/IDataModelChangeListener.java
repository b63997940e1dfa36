// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
