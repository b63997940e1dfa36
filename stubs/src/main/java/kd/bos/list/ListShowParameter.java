// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens a list of the bill entity billFormId. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private Object[] selectedRows;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() { setFormId("bos_list"); }

    public void setBillFormId(String entity) { this.billFormId = entity; }
    public String getBillFormId() { return billFormId; }
    /**
     * These setters ignore their argument in this stub, whereas the platform's ListShowParameter
     * keeps each setting for the list it opens.
     */
    public void setShowTitle(boolean b) { }
    public void setLookUp(boolean b) { }
    public void setMultiSelect(boolean b) { }
    public void setHasRight(boolean b) { }
    public void setShowFilter(boolean b) { }
    public void setIsolationOrg(boolean b) { }
    public void setFilterSchemeId(String id) { }
    public void setSelectedRows(Object[] pks) { this.selectedRows = pks; }
    public Object[] getSelectedRows() { return selectedRows; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection c) { this.linkQueryPkIdCollection = c; }
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() { return linkQueryPkIdCollection; }
}
