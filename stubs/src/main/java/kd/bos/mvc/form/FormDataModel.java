// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType entityType) { super(entityType); }
}
