// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form;

public enum MessageTypes { Default }
