/*
 * Views an ActivityInfoForm as a concurrent fork, where the concurrent count is its
 * participantCount and the finished count is its completedPersonNum, so every change writes
 * straight into the wrapped activity.
 */
package com.daldetec.workflow.ext.util;

import com.daldetec.workflow.ext.model.ActivityInfoForm;

/**
 *	ForkActivity辅助表单
 */
public class ForkActivityForm {

    private ActivityInfoForm activity;
    public ForkActivityForm(ActivityInfoForm activity) {
        super();
        this.activity = activity;
    }
    public Integer getConcurrentCount() {
        return activity.getParticipantCount();
    }
    public void setConcurrentCount(Integer concurrentCount) {
        activity.setParticipantCount(concurrentCount);
    }
    public Integer getConcurrentFinishedCount() {
        return activity.getCompletedPersonNum();
    }
    public void setConcurrentFinishedCount(Integer concurrentFinishedCount) {
        activity.setCompletedPersonNum(concurrentFinishedCount);
    }

    //finish a concurrent activity
    public void finishOneConcurrent() {
        // Assumes completedPersonNum is already set; a null count fails here.
        int i = activity.getCompletedPersonNum().intValue();
        ++i;
        activity.setCompletedPersonNum(new Integer(i));
    }
    public boolean isConcurrentfinished() {
        // concurrentfinished, all sub-activities are completed
        if(activity.getCompletedPersonNum().intValue()>=activity.getParticipantCount().intValue()) {
                return true;
        } else {
            return false;
        }
    }
}
