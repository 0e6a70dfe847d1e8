/*
 * Serializable holder for a reward day count, a reward start time stored as a long, and a list of
 * step progress values; toString prints all three fields.
 */
package com.melsavio.grow.data.bean;

import java.io.Serializable;
import java.util.List;

public class TargetStepInfo implements Serializable {

    public int rewardDays;
    public long rewardStartT;
    public List<Float> stepProgressData;

    @Override
    public String toString() {
        return "TargetStepInfo{" +
                "rewardDays=" + rewardDays +
                ", rewardStartT=" + rewardStartT +
                ", stepProgressData=" + stepProgressData +
                '}';
    }
}
