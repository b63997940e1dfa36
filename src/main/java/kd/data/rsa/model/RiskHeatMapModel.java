/*
 * Builds the two axes of a risk heat map from score-band records. create() reads the result-effect
 * bands into the X list and the occurrence-possibility bands into the Y list. It copies each
 * record's id, number, name and score bounds through AxisModel.fill. Nothing in the class adds to
 * the lists except create(), but the getters hand out the live lists, so a caller that edits them
 * changes the model itself. CellModel is a separate serializable holder for one cell of the map,
 * filled through its setters by the code that lays the map out.
 */
package kd.data.rsa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.rsa.helper.ScoreBandHelper;

/**
 * 风险热力图模型: X轴为后果影响程度区间, Y轴为发生可能性区间
 */
public class RiskHeatMapModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entries keep the order getBands returns them in. The list object is never replaced, only
     * appended to.
     */
    private final List<XAxisModel> xAxisModelList = new ArrayList<>();

    private final List<YAxisModel> yAxisModelList = new ArrayList<>();

    /**
     * 按已审核且可用、上下限都有值的区间构造坐标轴, 均按下限升序
     *
     * @return 含X轴模型和Y轴模型的热力图模型
     */
    public static RiskHeatMapModel create() {
        RiskHeatMapModel riskHeatMapModel = new RiskHeatMapModel();
        // The entity name alone picks which band type feeds an axis, so swapping the two names
        // would swap the axes.
        for (DynamicObject bandDy : ScoreBandHelper.getBands("rsa_resulteffect")) {
            XAxisModel xAxisModel = new XAxisModel();
            xAxisModel.fill(bandDy);
            riskHeatMapModel.xAxisModelList.add(xAxisModel);
        }
        for (DynamicObject bandDy : ScoreBandHelper.getBands("rsa_occurpossibility")) {
            YAxisModel yAxisModel = new YAxisModel();
            yAxisModel.fill(bandDy);
            riskHeatMapModel.yAxisModelList.add(yAxisModel);
        }
        return riskHeatMapModel;
    }

    public List<XAxisModel> getxAxisModelList() {
        return xAxisModelList;
    }

    public List<YAxisModel> getyAxisModelList() {
        return yAxisModelList;
    }

    /**
     * 坐标轴上的一个评分区间 (scoreFrom, scoreTo]
     */
    public abstract static class AxisModel implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;

        private String number;

        private String name;

        private Integer scoreFrom;

        private Integer scoreTo;

        /**
         * Package-private, so only code in this package, such as create(), can populate an axis
         * entry. The two casts need the score fields to hold Integer values; a null field stays
         * null and leaves that bound unset.
         */
        void fill(DynamicObject bandDy) {
            this.id = bandDy.getLong("id");
            this.number = bandDy.getString("number");
            this.name = bandDy.getString("name");
            this.scoreFrom = (Integer) bandDy.get("scorefrom");
            this.scoreTo = (Integer) bandDy.get("scoreto");
        }

        public Long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public Integer getScoreFrom() {
            return scoreFrom;
        }

        public Integer getScoreTo() {
            return scoreTo;
        }
    }

    /**
     * X轴: 后果影响程度区间
     */
    public static class XAxisModel extends AxisModel {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Y轴: 发生可能性区间
     */
    public static class YAxisModel extends AxisModel {
        private static final long serialVersionUID = 1L;
    }

    /**
     * 热力图单元格: 坐标轴下标、两个区间、风险数量及风险矩阵中的风险等级;
     * 点击单元格时前端回传 {"xRange": xRange, "yRange": yRange}
     */
    public static class CellModel implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Set by the caller. Nothing here checks it against the size of the axis lists.
         */
        private int x;

        private int y;

        private List<Integer> xRange;

        private List<Integer> yRange;

        /**
         * Stays zero until setCount is called, so an untouched cell reads as having no risks.
         */
        private int count;

        /**
         * Left null unless set. riskLevelName is set on its own and is not derived from this id
         * here.
         */
        private Long riskLevelId;

        private String riskLevelName;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public List<Integer> getxRange() {
            return xRange;
        }

        public void setxRange(List<Integer> xRange) {
            this.xRange = xRange;
        }

        public List<Integer> getyRange() {
            return yRange;
        }

        public void setyRange(List<Integer> yRange) {
            this.yRange = yRange;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public Long getRiskLevelId() {
            return riskLevelId;
        }

        public void setRiskLevelId(Long riskLevelId) {
            this.riskLevelId = riskLevelId;
        }

        public String getRiskLevelName() {
            return riskLevelName;
        }

        public void setRiskLevelName(String riskLevelName) {
            this.riskLevelName = riskLevelName;
        }
    }
}
