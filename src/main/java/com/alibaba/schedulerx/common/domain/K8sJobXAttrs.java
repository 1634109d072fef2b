package com.alibaba.schedulerx.common.domain;

/**
 * The extended attributes of a Kubernetes job, read from the job's xattrs JSON.
 */
public class K8sJobXAttrs {
    private String resource;
    private String image;
    private String mountPath;
    private String imagePullPolicy;
    private String templateType;

    public String getResource() {
        return resource;
    }

    public String getImage() {
        return image;
    }

    public String getMountPath() {
        return mountPath;
    }

    public String getImagePullPolicy() {
        return imagePullPolicy;
    }

    public String getTemplateType() {
        return templateType;
    }
}
