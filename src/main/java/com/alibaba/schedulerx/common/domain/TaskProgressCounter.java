/*
 * Counts tasks as they move through stages: total, pulled, running, success and failed. Moving a
 * task forward lowers the earlier stage and raises the next, so pulled and running act as
 * in-flight buckets, while success and failed only grow except through their explicit decrements.
 * Each count is an AtomicInteger, but a move touches two counters without a shared lock, so values
 * read through separate getters may briefly disagree.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.concurrent.atomic.AtomicInteger;

public class TaskProgressCounter {

  private final String name;
  
  private AtomicInteger total = new AtomicInteger(0);  // 总共等待派发的任务数
  private AtomicInteger pulled = new AtomicInteger(0);    // worker拉取的任务数
  private AtomicInteger running = new AtomicInteger(0);   // worker正在执行的任务数
  private AtomicInteger success = new AtomicInteger(0);
  private AtomicInteger failed = new AtomicInteger(0);

  public TaskProgressCounter(String name) {
    this.name = name;
  }
  
  /**
   * total is only ever raised; no method lowers it or checks it against the other counts.
   */
  public void incrementTotal() {
    this.total.incrementAndGet();
  }
  
  public void incrementTotal(int delta) {
    this.total.addAndGet(delta);
  }
  
  public void incrementPulled() {
    this.pulled.incrementAndGet();
  }

  public void incrementPulled(int delta){
    this.pulled.addAndGet(delta);
  }
  
  /**
   * The guard keeps pulled from going negative when a task starts running without a recorded pull;
   * running is raised either way.
   */
  public void incrementRunning() {
    if (pulled.get() > 0)
      this.pulled.decrementAndGet();
    this.running.incrementAndGet();
  }

  /**
   * If pulled is below delta, pulled is left as is rather than clamped to zero: with pulled at 2,
   * incrementRunning(3) keeps pulled at 2 and raises running by 3.
   */
  public void incrementRunning(int delta) {
    if (pulled.get() >= delta)
      this.pulled.addAndGet(-delta);
    this.running.addAndGet(delta);
  }
  
  /**
   * Reverses incrementRunning, moving one task from running back to pulled while never taking
   * running below zero.
   */
  public void decrementRunning() {
    if (running.get() > 0)
      this.running.decrementAndGet();
    this.pulled.incrementAndGet();
  }
  
  public void incrementSuccess() {
    if (running.get() > 0)
      this.running.decrementAndGet();
    this.success.incrementAndGet();
  }

  /**
   * Same all-or-nothing rule as incrementRunning(int): with running at 5, incrementSuccess(3)
   * leaves running at 2 and success up by 3; with running at 2, running stays 2.
   */
  public void incrementSuccess(int delta) {
    if (running.get() >= delta)
      this.running.addAndGet(-delta);
    this.success.addAndGet(delta);
  }
  
  /**
   * Only floors success at zero; no other counter is given the task back.
   */
  public void decrementSuccess() {
    if (success.get() > 0)
      this.success.decrementAndGet();
  }
  
  public void incrementFailed() {
    if (running.get() > 0)
      this.running.decrementAndGet();
    this.failed.incrementAndGet();
  }

  public void incrementFailed(int delta) {
    if (running.get() >= delta)
      this.running.addAndGet(-delta);
    this.failed.addAndGet(delta);
  }   
  
  public void decrementFailed() {
    if (failed.get() > 0)
      this.failed.decrementAndGet();
  }   
  
  public String getName() {
    return name;
  }
  
  public int getTotal() {
    return total.get();
  }

  public int getSuccess() {
    return success.get();
  }

  public int getFailed() {
    return failed.get();
  }
  
  public int getPulled() {
    return pulled.get();
  }
  
  public int getRunning() {
    return running.get();
  }
  
}
