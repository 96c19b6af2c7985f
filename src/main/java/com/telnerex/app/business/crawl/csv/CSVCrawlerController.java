/*
 * Runs CSV crawl jobs for the crawler framework. defineJob registers a CSVCrawlState with the
 * shared job-state manager, startJob checks that job and hands the crawl to a one-off background
 * thread that calls the CSVClient, and stopJob asks the client to stop a running job. A daemon
 * poller thread started in the constructor checks every RUNNING or STOPPING job every five seconds
 * and records the state it reports; on a terminal state it also deletes old documents, cleans up
 * and soft-commits. Validate checks a datasource input map and returns problems as a list instead
 * of throwing. A job must be defined before it can be started or stopped.
 */
package com.telnerex.app.business.crawl.csv;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlStatus.JobState;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.datasource.SolrDataSourceHistory;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.OperationType;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVCrawlerController extends CrawlerController {

  /**
   * Background loop that never exits. It reads job states shared with the controller through
   * cc.jobStateMgr and uses the controller's CSVClient, which it captures once when the poller is
   * built.
   */
  private static class StatusPoller implements Runnable {
    private final CSVCrawlerController cc;
    private CSVClient csvClient;

    private StatusPoller(CSVCrawlerController cc) {
      this.cc = cc;
      if (this.cc != null) {
        csvClient = cc.getClient();
        new SolrDataSourceHistory();
      }
    }

    /**
     * Shortens a CSV loader error message, or returns null when the message does not match.
     * Example: "CSVLoader: input=/data/in/a.csv, line=4,expected 3 values\n\tvalues={x}" gives
     * "File=a.csv , line=5,expected  3 values". Only the last path segment is kept, and the line
     * number is raised by one. A line group that is not an integer makes parseInt throw, and the
     * per-job catch in run logs that.
     */
    private String checkException(String expMsg) {
      String out = null;
      Matcher m = Pattern
          .compile("CSVLoader: input=(.*), line=(.*)\\,expected(.*)\\n\\tvalues=\\{(.*)\\}")
          .matcher(expMsg);
      if (m.find()) {
        String[] t = m.group(1).split("/");
        out = "File=" + t[t.length - 1];
        out += " , line=" + (Integer.parseInt(m.group(2)) + 1);
        out += "," + "expected " + m.group(3);
      }
      return out;
    }

    @Override
    public void run() {
      String function = "CSVStatusPoller";
      while (true) {
        try {
          // The sleep comes first, so a job is first checked at least five seconds after the
          // poller starts; an interrupt is only logged and the loop goes on.
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          log.warn(function, e);
        }
        try {
          // Only RUNNING and STOPPING jobs are asked for status; the inner try makes a failure on
          // one job skip just that job for this round.
          for (CrawlState job : cc.jobStateMgr.getJobStates()) {
            try {
            if ((job.getStatus().getState() == JobState.RUNNING)
                || (job.getStatus().getState() == JobState.STOPPING)) {
              CSVDataSource ds = (CSVDataSource) job.getDataSource();
              Long dsId = ds.getId();
              // When always_incremental is true, documents from earlier runs are kept after a
              // finished crawl instead of being deleted.
              boolean ignoreDelete = ds.getBoolean(CSVDataSource.ALWAYS_INCREMENTAL, false);
              CrawlStatus crawlStatus = job.getStatus();
              CSVJobStatus jobState = csvClient.doOperation(ds, crawlStatus,
                  CSVDataSource.OPERATION_TYPE_STATUS);
              if ((jobState.jobState == JobState.EXCEPTION)
                  || (jobState.jobState == JobState.FINISHED)
                  || (jobState.jobState == JobState.STOPPED)) {
                if (jobState.jobState == JobState.EXCEPTION) {
                  String out = checkException(jobState.errorMsg);
                  if (out == null) {
                    // A reported error code of zero is replaced by 1, so an exception is never
                    // recorded with code zero. A message that checkException can shorten is
                    // recorded instead with code 179 and the shortened text.
                    int errorCode = 1;
                    if (jobState.errorCode != 0) {
                      errorCode = jobState.errorCode;
                    }
                    job.getStatus().setErrorCode(errorCode);
                    job.getStatus().setMessage(jobState.errorMsg);
                  } else {
                    job.getStatus().setErrorCode(179);
                    job.getStatus().setMessage(out);
                  }
                } else if (jobState.jobState == JobState.FINISHED) {
                  if (ignoreDelete == false) {
                    csvClient.deleteDocs(ds);
                  } else {
                    log.info(
                        "Always incremental flag is enabled for datasource {}, so old docs will not be deleted",
                        dsId);
                  }
                }
                log.info("{}{}", function, String.format(" Job State - [%s], message [%s] ",
                    jobState.jobState.toString(), jobState.errorMsg));
                // Every terminal state (exception, finished or stopped) runs cleanup and a soft
                // commit first, and only then is the state recorded on the job.
                csvClient.doOperation(ds, crawlStatus, CSVDataSource.OPERATION_TYPE_CLEANUP);
                csvClient.doSoftCommit(ds);
                job.getStatus().statusPoll(jobState.jobState, ds);
                log.info("Removed crawler for datasourceId {}", dsId);
              } else {
                // Non-terminal states reported by the client are recorded as they are on each
                // round.
                job.getStatus().statusPoll(jobState.jobState, ds);
              }
            }
            } catch (Exception e) {
              log.warn(function, e);
            }
          }

        } catch (Exception e) {
          log.warn(function, e);
        }
      }

    }
  }

  /**
   * Starts one crawl on a worker thread from startJob. If the client answers with a state other
   * than RUNNING or STARTING, its message, error code and state are recorded at once. Otherwise
   * the status is updated, the datasource's push counter is raised and the datasource is saved
   * through the collection manager. Any exception is only logged, and the result is always "Done".
   */
  class Task implements Callable<String> {
    CSVCrawlState state;
    CSVDataSource ds;
    CollectionManager cm;

    Task(CSVCrawlState state, CSVDataSource ds, CollectionManager cm) {
      this.state = state;
      this.ds = ds;
      this.cm = cm;
    }

    @Override
    public String call() {
      try {
        CSVJobStatus jobState = getClient().runCrawl(ds);
        String message = jobState.errorMsg;
        if ((jobState.jobState != JobState.RUNNING) && (jobState.jobState != JobState.STARTING)) {
          state.getStatus().setMessage(message);
          state.getStatus().setErrorCode(jobState.errorCode);
          log.info("CrawlStatus is not running. Error Message {}", message);
          state.getStatus().statusPoll(jobState.jobState, ds);
        } else {
          if (jobState.jobState == JobState.RUNNING) {
            state.getStatus().running();
          } else {
            state.getStatus().starting();
          }
          ds.incrSeaPushCounter();
          try {
            // A failure to save the raised counter is logged, and the crawl keeps going.
            cm.updateDataSource(ds.getCollection(), ds);
          } catch (CvException e) {
            log.error(StackTraceUtil.getBriefErrorDetail(e));
          }
          log.info("updating csvdatasource with incr pushcounter [{}]", ds.getSeaPushCounter());
        }
      } catch (Exception e) {
        log.error("Exception starting crawl :{}", StackTraceUtil.getBriefErrorDetail(e));
      }
      return "Done";
    }
  }

  private static transient Logger log = LoggerFactory.getLogger(CSVCrawlerController.class);

  /**
   * Collection manager used for the datasource refresh, for saving and for primary-key validation;
   * the cm parameter of CustomModification is a different object, of type CrawlerManager.
   */
  private CollectionManager cm;

  private DataSourceFactory dsFactory = new CSVDataSourceFactory(this);
  private CSVClient client;
  private StatusPoller poller;
  private CvCoreContainer cores;

  /**
   * The client must be set before the StatusPoller is built, because the poller copies it in its
   * own constructor; building the poller first would leave it with a null client. Each controller
   * instance starts its own daemon poller thread, which does not keep the JVM alive.
   */
  @Inject
  public CSVCrawlerController(CvConfig config, CvCoreContainer cores, CollectionManager cm) {
    this.cm = cm;
    this.cores = cores;
    setClient(new CSVClient(config, this.cores));
    poller = new StatusPoller(this);
    Thread pollerThread = new Thread(poller);
    pollerThread.setDaemon(true);
    pollerThread.start();
  }

  @Override
  public void abortJob(CrawlId paramCrawlId) throws Exception {
    // Aborting is the same as stopping, so it does nothing unless the client reports the job
    // RUNNING.
    stopJob(paramCrawlId);
  }

  @Override
  public boolean CustomModification(DataSource ds, String coreName, CrawlerManager cm,
      OperationType operation) throws Exception {
    // Only deleting a CSV datasource triggers the validator's cleanUp; every other case returns
    // true without doing any work.
    if (operation == OperationType.DELETE && ds instanceof CSVDataSource) {
      CSVDataSourceValidator csvDSValidate = new CSVDataSourceValidator(config, (CSVDataSource) ds);
      csvDSValidate.cleanUp();
    }

    return true;
  }

  @Override
  public CrawlId defineJob(DataSource ds) throws Exception {
    // Fails first if the collection is closing. Otherwise it registers a new job state for ds in
    // the shared manager and returns its id, which startJob and stopJob use to look the job up.
    assureNotClosing(ds.getCollection());
    CSVCrawlState state = new CSVCrawlState();
    state.init(ds, historyRecorder);
    jobStateMgr.add(state);
    return state.getId();
  }

  private CSVClient getClient() {
    return client;
  }

  @Override
  public DataSourceFactory getDataSourceFactory() {
    return dsFactory;
  }

  @Override
  public void reset(String paramString, DataSourceId paramDataSourceId) throws Exception {
    // no-op for CSV
  }

  @Override
  public void resetAll(String paramString) throws Exception {
    // no-op for CSV
  }

  private void setClient(CSVClient client) {
    this.client = client;
  }

  @Override
  public void startJob(CrawlId paramCrawlId) throws Exception {
    startJob(paramCrawlId, null);
  }

  @Override
  public void startJob(CrawlId crawlId, RequestParams reqParams) throws Exception {
    // The id must come from defineJob; an unknown id is logged and raises CvException 234.
    CSVCrawlState state = (CSVCrawlState) jobStateMgr.get(crawlId);
    if (state == null) {
      log.error("No job have been defined for crawlId:" + crawlId);
      throw new CvException(234,
          "No job have been defined for crawlId:" + crawlId);
    }
    // These checks run before any status change, so a rejected start leaves the recorded status as
    // it was. The state is marked starting and recorded before the worker thread is launched.
    assureJobNotRunning(state);
    assureNotClosing(state.getDataSource().getCollection());
    refreshDatasource(state, cm);
    state.getStatus().starting();
    CSVDataSource csvDS = (CSVDataSource) state.getDataSource();
    state.getStatus().statusPoll(state.getStatus().getState(), csvDS);
    log.info("Starting job with crawlId:" + crawlId);
    log.info("calling executor service for runjob");
    // Each start gets its own single-thread executor, so startJob returns without waiting and the
    // crawl result is handled inside Task.
    ExecutorService exService = Executors.newSingleThreadExecutor();
    FutureTask<String> futureTask = new FutureTask<>(new Task(state, csvDS, cm));
    exService.execute(futureTask);
    // let the worker thread end once the task is done
    exService.shutdown();
    log.info("async job started for crawlId:" + crawlId);
  }

  @Override
  public void stopJob(CrawlId crawlId) throws Exception {
    log.info("Received Stop job request for crawlId {}", crawlId.toString());
    // Asks the client for the live state rather than relying on the recorded one. A job that is
    // STARTING, or in any other state than RUNNING, is left alone and the call returns quietly.
    CrawlState state = jobStateMgr.get(crawlId);
    if (state == null) {
      throw new CvException(234, "Unknown job id: " + crawlId);
    }
    CSVDataSource ds = (CSVDataSource) state.getDataSource();
    CSVJobStatus jobState = getClient().doOperation(ds, state.getStatus(),
        CSVDataSource.OPERATION_TYPE_STATUS);
    if (jobState.jobState != JobState.RUNNING) {
      log.info("Current state [{}] is not running for crawlId {}", jobState.jobState.toString(),
          crawlId.toString());
      return;
    }

    CSVDataSource csvDS = (CSVDataSource) state.getDataSource();
    // Marking the job STOPPING before sending stop keeps it in the poller's checks until the
    // client reports a terminal state.
    state.getStatus().setState(JobState.STOPPING);
    client.doOperation(csvDS, state.getStatus(), CSVDataSource.OPERATION_TYPE_STOP);
  }

  @Override
  public List<ErrorObj> Validate(String coreName, Map<String, Object> inputCollection)
      throws Exception {

    // An empty list means the input passed. A CvException becomes an error with its own code and
    // message, and any other exception becomes error code 1.
    List<ErrorObj> errors = new ArrayList<>();
    try {
      String operationType = (String) inputCollection.get("operationtype");
      boolean isEmptyDS = false;
      Object variable = inputCollection.get("emptydatasource");
      // A missing flag counts as false, and so does a value TryParse cannot read, since false is
      // the default passed in.
      isEmptyDS = variable == null ? false : TryParse.bool(variable, false);
      OperationType opType = OperationType.GetEnum(operationType);
      /**
       * to avoid any validation issue on empty datasource creation, skip validation if it is a Csv
       * datasource creation request
       **/
      if (OperationType.CREATE.equals(opType) && isEmptyDS) {
        log.info("Create request received with emptydatasource flag enabled for corename {}",
            coreName);
      } else {
        // The CSV-specific checks run only when primary-key validation gives no error with a
        // positive code; problems they find reach the list only as thrown exceptions.
        ErrorObj pkValidationError = CrawlerUtils.pkValidation(inputCollection, cm, cores);
        if ((pkValidationError != null) && (pkValidationError.getErrorCode() > 0)) {
          errors.add(pkValidationError);
        } else {
          new CSVDataSourceValidator(config, inputCollection).validateBasicInputs(cores, coreName, true);
        }
      }
    } catch (CvException e) {
      errors.add(new ErrorObj(e.getErrorCode(), e.getErrorMessage()));
    } catch (Exception e) {
      log.warn("Exception during validation of CSV datasource. Exception : {}",
          StackTraceUtil.getBriefErrorDetail(e));
      errors.add(new ErrorObj(1, StackTraceUtil.getErrorMessage(e)));
    }
    return errors;
  }
}
