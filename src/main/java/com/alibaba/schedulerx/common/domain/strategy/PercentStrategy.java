/*
 * Holds one share of a percentage-based split: a target type string, a target and its percentage.
 * Instances sort by percentage in ascending order, while equality and hashing cover all three
 * fields.
 */
package com.alibaba.schedulerx.common.domain.strategy;

import java.util.Objects;

public class PercentStrategy implements Comparable<PercentStrategy> {

    private String targetType;
    private int percentage;
    private String target;

    @Override
    public String toString() {
        return "PercentStrategy [targetType=" + targetType + ", percentage=" + percentage + ", target=" + target + "]";
    }

    @Override
    public int compareTo(PercentStrategy o) {
        // Subtracts the percentages, so 30 against 70 gives -40. Two strategies with equal
        // percentages compare as 0 even when equals says they differ, so a TreeSet keeps only one
        // of them.
        return this.getPercentage() - o.getPercentage();
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetType, percentage, target);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PercentStrategy that = (PercentStrategy) o;
        // Objects.equals autoboxes both int percentages and compares them by value.
        return Objects.equals(this.targetType, that.targetType) && Objects.equals(this.percentage, that.percentage) && Objects.equals(this.target, that.target);
    }

    public String getTargetType() {
        return targetType;
    }

    public int getPercentage() {
        return percentage;
    }

    public String getTarget() {
        return target;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
