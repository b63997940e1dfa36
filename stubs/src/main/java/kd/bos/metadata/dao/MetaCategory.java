// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.dao;

/** Kind of design metadata: a form (layout) or its entity. */
public enum MetaCategory {
    Form, Entity
}
