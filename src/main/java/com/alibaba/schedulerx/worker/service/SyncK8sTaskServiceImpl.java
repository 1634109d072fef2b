/*
 * Exports Kubernetes batch workloads as YAML strings inside protocol responses, from the namespace
 * set under k8s.namespace. Each of the two methods opens its own auto-configured client, reads the
 * namespace, lists resources, serializes each one and builds a success response. Any exception
 * becomes a failure response that carries the exception message. The Job method only reads, while
 * the CronJob method also writes every listed CronJob back with suspend set to true after
 * capturing its YAML.
 */
package com.alibaba.schedulerx.worker.service;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.protocol.Server;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import io.fabric8.kubernetes.api.model.batch.v1.CronJob;
import io.fabric8.kubernetes.api.model.batch.v1.CronJobList;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobList;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.internal.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

public class SyncK8sTaskServiceImpl extends SyncK8sTaskService {

  private static final Logger LOGGER = LogFactory.getLogger(SyncK8sTaskService.class);

  @Override
  public Server.ServerSyncK8sJobResponse syncK8sJob(Server.ServerSyncK8sJobRequest request) {

    Server.ServerSyncK8sJobResponse response = null;
    // Try-with-resources closes the client on every path, including the early return for a missing
    // namespace.
    try (KubernetesClient client = new DefaultKubernetesClient(Config.autoConfigure(null))) {
      String namespace = ConfigUtil.getWorkerConfig().getString("k8s.namespace");
      LOGGER.info("k8s.namespace={}", namespace);
      // A null or empty namespace is handled the same way, and no listing is attempted.
      if (namespace == null || namespace.isEmpty()) {
        LOGGER.error("can not find the namespace of schedulerx-agent installation");
        return Server.ServerSyncK8sJobResponse.newBuilder()
                .setSuccess(false)
                .setMessage("can not find the namespace of schedulerx-agent installation")
                .build();
      }
      List<String> jobYamlList = new ArrayList<>();
      JobList jobList = client.batch().v1().jobs().inNamespace(namespace).list();
      List<Job> jobs = jobList.getItems();
      for (int i = 0; i< jobs.size(); i++) {
        Job job = jobs.get(i);
        // Only standalone Jobs are exported; a Job with any owner reference, such as one created
        // by a CronJob, is skipped. A namespace with no qualifying Jobs still yields success with
        // an empty list.
        if (job.getMetadata().getOwnerReferences() == null || job.getMetadata().getOwnerReferences().isEmpty()) {
          String jobYaml = SerializationUtils.dumpWithoutRuntimeStateAsYaml(job);
          // Drops the leading YAML document marker so each entry is a bare document; for example,
          // "---\nkind: Job" becomes "\nkind: Job".
          if (jobYaml.startsWith("---")) {
            jobYaml = jobYaml.substring(3);
          }
          jobYamlList.add(jobYaml);
        }
      }
      response = Server.ServerSyncK8sJobResponse.newBuilder()
              .setSuccess(true)
              .addAllJobYaml(jobYamlList)
              .build();
    } catch (Exception e) {
      LOGGER.error(ExceptionUtil.getMessage(e), e);
      // The failure response is built from a fresh builder, so jobYaml stays empty even if some
      // Jobs were serialized before the exception.
      response = Server.ServerSyncK8sJobResponse.newBuilder()
              .setSuccess(false)
              .setMessage(ExceptionUtil.getMessage(e))
              .build();
    }
    return response;
  }

  @Override
  public Server.ServerSyncK8sCronJobResponse syncK8sCronJob(Server.ServerSyncK8sCronJobRequest request) {
    Server.ServerSyncK8sCronJobResponse response = null;
    try (KubernetesClient client = new DefaultKubernetesClient(Config.autoConfigure(null))) {
      String namespace = ConfigUtil.getWorkerConfig().getString("k8s.namespace");
      LOGGER.info("k8s.namespace={}", namespace);
      if (namespace == null || namespace.isEmpty()) {
        LOGGER.error("can not find the namespace of schedulerx-agent installation");
        return Server.ServerSyncK8sCronJobResponse.newBuilder()
                .setSuccess(false)
                .setMessage("can not find the namespace of schedulerx-agent installation")
                .build();
      }
      List<String> cronJobYamlList = new ArrayList<>();
      CronJobList cronJobList = client.batch().v1().cronjobs().inNamespace(namespace).list();
      List<CronJob> cronJobs = cronJobList.getItems();
      for (int i = 0; i< cronJobs.size(); i++) {
        CronJob cronJob = cronJobs.get(i);
        // Serialization happens before the suspend flag is changed, so the exported YAML keeps
        // each CronJob's original suspend value.
        String cronJobYaml = SerializationUtils.dumpWithoutRuntimeStateAsYaml(cronJob);
        if (cronJobYaml.startsWith("---")) {
          cronJobYaml = cronJobYaml.substring(3);
        }
        cronJobYamlList.add(cronJobYaml);
        // set suspend to true
        cronJob.getSpec().setSuspend(true);
        // apply
        client.batch().v1().cronjobs().inNamespace(namespace).createOrReplace(cronJob);
      }
      response = Server.ServerSyncK8sCronJobResponse.newBuilder()
              .setSuccess(true)
              .addAllCronJobYaml(cronJobYamlList)
              .build();
    } catch (Exception e) {
      LOGGER.error(ExceptionUtil.getMessage(e), e);
      response = Server.ServerSyncK8sCronJobResponse.newBuilder()
              .setSuccess(false)
              .setMessage(ExceptionUtil.getMessage(e))
              .build();
    }
    return response;
  }
}
