/*
 * Finds, saves and deletes jobs by local key, by remote id or as the current job. It also lists
 * all jobs or deleted jobs, and returns raw grouped maps.
 */
package repository;

import com.dravavik.logbook.entities.interfaces.IJob;

import java.util.List;
import java.util.Map;

public interface JobRepository {
    IJob findJobById(long categoryId);
    void deleteJob(IJob cat);

    Map findJobsGrouped();

    IJob saveJob(IJob job);

    IJob findCurrentJob();

    List findAllJobs();

    List findDeletedJobs();

    IJob findJobByRemoteId(Long remoteId);

    Map findJobsByCategory();
}
