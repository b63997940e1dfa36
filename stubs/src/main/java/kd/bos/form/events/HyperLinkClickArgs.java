// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

/** A click on a list row's link (the bill number): the list opens the row's bill. */
public class HyperLinkClickArgs {
}
