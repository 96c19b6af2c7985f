/*
 * Contract for math analytics jobs keyed by an int id: checking that a job name is unique, reading
 * and updating status, deleting, reading details, and reading and updating stored configuration.
 */
package com.telnerex.app.business.interfaces;

import com.telnerex.app.bean.MathAnalyticsJobView;

import java.util.List;

public interface MathAnalyticsCollectionManager {
    boolean isMathAnalyticsJobNameExists(String jobName, int id);

    String getMathAnalyticsJobStatus(int id);

    int updateMathAnalyticsJobStatus(String jobIds, int status);

    boolean DeleteMathAnalyticsJobConfig(int id, int status);

    List<MathAnalyticsJobView> getJobDetails(int id);

    String getJobConfig(int id, int status);

    int UpdateMathAnalyticsJobConfig(int id, String jobName, String conf, int status);

}
