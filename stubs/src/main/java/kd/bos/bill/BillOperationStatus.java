// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.bill;

public enum BillOperationStatus { ADDNEW, EDIT }
