/*
 * Bundles the data that one trend chart is drawn from: the entry and value lists, a start and end
 * time, a count, and a min and max value. These are all public fields, and nothing checks that
 * they agree with each other. The nested ChartOptions class is a separate set of private flags and
 * strings, reached only through its getters and setters.
 */
package com.ellelor.iglucopro.customview.TrendsView;

import java.util.List;

public class TrendChartData {

    public List<TrendItem> bgDataItems;
    /**
     * The wildcard type lets a list of any element type be assigned, but only null can be added
     * through this reference.
     */
    public List<? extends Object> dataItems;
    public List<Integer> valueList;
    public long startTime;
    public long endTime;
    public int count;
    public int minValue;
    public int maxValue;

    /**
     * Booleans start false and strings start null until their setters run. As a static nested
     * class, ChartOptions keeps no reference to an enclosing TrendChartData.
     */
    public static class ChartOptions {
        private boolean enabled;
        private boolean visible;
        private boolean expanded;
        private boolean highlighted;
        private boolean locked;
        private String hint;
        private String title;
        private String subtitle;
        private boolean selected;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isEnabled() {

            return enabled;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

        public boolean isLocked() {
            return locked;
        }

        public String getHint() {
            return hint;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
