// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.qing;

/** A form that supplies light-analysis data: its columns and pages of rows. */
public interface IQingDataProvider {
    QingMeta getMeta(String metaName);

    QingData getData(String dataName, int start, int limit);
}
