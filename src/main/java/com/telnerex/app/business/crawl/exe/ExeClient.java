/*
 * Launches external programs for data sources as separate OS processes and tracks them by data
 * source id. runCrawl refuses an id that already has a tracked thread, then picks an exec overload
 * by data source class: a PsExec command line for ExeDataSource, or Fscrawler.exe with an ini path
 * for FSDataSource. Each overload starts an ExeThread, joins it and records it in the id map.
 * ExeThread.run only starts the process, so the map holds live Process handles that the status,
 * stop and remove methods use. Outside the constructor, every method that reads or changes the map
 * is synchronized on the client.
 */
package com.telnerex.app.business.crawl.exe;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.fs.FSDataSource;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExeClient
{

    private static final Logger log = LoggerFactory.getLogger(ExeClient.class);

    /**
     * Error text of the last runCrawl that failed; only runCrawl's catch sets it, and a later
     * success leaves it unchanged.
     */
    private String message;
    
    /**
     * Maps data source id to the thread that started its process. Only removeThread deletes
     * entries, so an entry stays after its process ends and blocks a new runCrawl for that id
     * until then.
     */
    private Map<Long, ExeThread> executingThread = null;

    public ExeClient(CvCoreContainer cores)
    {
        executingThread = new HashMap<Long, ExeThread>();
    }

    /**
     * The PsExec command is: PsExec, optional \\computer, -u and -p, -w, -c, -accepteula, the
     * executable, then its arguments. Returns RUNNING once the thread has started the process, not
     * when the process ends.
     */
    protected synchronized CrawlStatus.JobState exec(ExeDataSource ds) throws Exception
    {
        Long 			dsId 			= ds.getId();
        String 			executablePath 	= ds.getExecutable();
        List<String> 	cmdlist 		= null;
        List<String> 	list 			= null;
        String[] 		cmd 			= null;
        boolean 		wait 			= false;

        // Fails before any file checks when the executable path is blank.
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(executablePath))
        {
            throw new Exception("Executable path is empty ");
        }
        cmdlist = new ArrayList<String>();
        // PsExec must exist under CV_PS_TOOLS; every ExeDataSource run goes through it, even
        // without a remote computer.
        String psExec = CvSolrConstants.CV_PS_TOOLS + File.separator + "PsExec.exe";
        if( !new File(psExec).exists() )
        {
            throw new Exception("PSExec file not found.." + "Path [" + psExec + "]");
        }

        String computers 	= ds.getString("computers");
        String username 	= ds.getString("username");
        String password 	= ds.getDecrytedPassword();
        String workingDir 	= ds.getString("working_dir");
        boolean copyExe 	= ds.getBoolean("copyExe", false);

        // The local existence check is skipped only for a remote computer without copyExe, where
        // PsExec resolves the path on that machine. With copyExe, the file must exist locally.
        // Example: computers srv1, copyExe false and no local file proceeds; blank computers and
        // no local file reaches the else branch.
        if ((CvSolrCommonUtils.StringNullOrWhiteSpace(computers) == false && copyExe == false ) || new File(executablePath).exists())
        {
            cmdlist.add(StringUtils.encloseQuote(psExec));
            // The computers value becomes one \\target argument, quoted as a whole.
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(computers) == false)
            {
                cmdlist.add(StringUtils.encloseQuote("\\\\" + computers));
            }
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(username) == false)
            {
                cmdlist.add("-u");
                cmdlist.add(StringUtils.encloseQuote(username));

                // A password is passed only together with a username; a password without a
                // username is dropped.
                if (CvSolrCommonUtils.StringNullOrWhiteSpace(password) == false)
                {
                    cmdlist.add("-p");
                    cmdlist.add(StringUtils.encloseQuote(password));
                }
            }
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(workingDir) == false)
            {
                cmdlist.add("-w");
                cmdlist.add(StringUtils.encloseQuote(workingDir));
            }
            if (copyExe == true)
            {
                cmdlist.add("-c"); // copy the executable file 
            }
            cmdlist.add("-accepteula"); // accept the end user license agreements    
            cmdlist.add(StringUtils.encloseQuote(executablePath));
            // Arguments are appended as given, without quoting, after the quoted executable.
            list = ds.getArguments();
            if(list != null && list.isEmpty() == false)
            {
                cmdlist.addAll(list);    
            }
            cmd = cmdlist.toArray(new String[cmdlist.size()]);
            wait = ds.getBoolean("wait");
            // Guards against a second live process for the same id.
            Process p = getProcess(dsId);
            if(p!=null)
            {
                throw new Exception("Process already running for this dsId " + "(" + dsId.toString() + ")");
            }
            ExeThread th = new ExeThread();
            th.setCmd(cmd);
            th.setDsId(dsId);
            th.setName(ds.getDisplayName());
            th.setWait(wait);
            th.start();
            // run() ends once the process has started, so a stop right after this finds it
            th.join();
            // A nonzero code set by run means the start failed. The thread is then not recorded,
            // so the id stays free for another attempt.
            if(th.getErrorCode() != 0)
            {
                throw new Exception("Process could not be started for this dsId " + "(" + dsId.toString() + ") " + th.getErrorMsg());
            }
            // Recorded only after a successful start, so the map never holds a thread whose start
            // failed.
            setThread(dsId, th);         
        }
        else
        {
            throw new Exception("Executable path is not present locally.." + "Path [" + executablePath + "]");
        }
        return CrawlStatus.JobState.RUNNING;
    }

    /**
     * Runs the local Fscrawler.exe from CV_CUSTOM_CRAWLERS with the quoted ini path as its only
     * argument, without PsExec. It then follows the same check, start, join and record steps as
     * the ExeDataSource overload.
     */
    protected synchronized CrawlStatus.JobState exec(FSDataSource ds) throws Exception
    {
        Long dsId = ds.getId();
        List<String> cmdlist = new ArrayList<>();
        String fscrawler = CvSolrConstants.CV_CUSTOM_CRAWLERS + File.separator + "Fscrawler.exe";
        if( !new File(fscrawler).exists() )
        {
            throw new Exception("FSCrawler " + fscrawler + " couldnot be found");
        }
        cmdlist.add(StringUtils.encloseQuote(fscrawler));
        cmdlist.add(StringUtils.encloseQuote(ds.getIniPath()));

        Process p = getProcess(dsId);
        if(p!=null)
        {
            throw new Exception("Process already running for this dsId " + "(" + dsId.toString() + ")");
        }
        ExeThread th = new ExeThread();
        th.setCmd(cmdlist.toArray(new String[cmdlist.size()])); 
        th.setDsId(dsId);
        th.setName(ds.getDisplayName());
        th.start();
        th.join();
        if(th.getErrorCode() != 0)
        {
            throw new Exception("Process could not be started for this dsId " + "(" + dsId.toString() + ") " + th.getErrorMsg());
        }
        setThread(dsId, th);         
        return CrawlStatus.JobState.RUNNING;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null when the id has no tracked thread.
     */
    public synchronized Process getProcess(Long dsId)
    {
        Process process = null;
        ExeThread thread = null;
        if(executingThread.containsKey(dsId))
        {
            thread = executingThread.get(dsId);
            process = thread.getProcess(); 
        }
        return process;
    }

    public synchronized ExeThread getThread(Long dsId)
    {
        ExeThread thread = null;
        if(executingThread.containsKey(dsId))
        {
            thread = executingThread.get(dsId);
        }
        return thread;
    }

    /**
     * Delegates to the thread's exitValue probe; an untracked id counts as not running.
     */
    public synchronized boolean isProcessRunning(Long dsId)
    {
        ExeThread thread = null;
        if(executingThread.containsKey(dsId))
        {
            thread = executingThread.get(dsId);
            return thread.isProcessRunning();         
        }
        return false;

    }

    /**
     * Stays true after the process exits, until removeThread drops the entry.
     */
    public synchronized boolean isThreadExists(Long dsId)
    {
        return this.executingThread.containsKey(dsId);
    }

    /**
     * Removes the entry first, then destroys a still-running process and interrupts the thread.
     * Failures are only logged, so the entry is gone even if the stop fails.
     */
    public synchronized void removeThread(Long dsId)
    {
        if(this.executingThread.containsKey(dsId))
        {
            try
            {
                ExeThread th = this.executingThread.remove(dsId);
                if(th!=null)
                {
                    if(th.isProcessRunning())
                    {
                        th.stopProcess();
                    }
                    th.interrupt();
                }	
            }
            catch(Exception e)
            {
                log.warn(StackTraceUtil.getBriefErrorDetail(e));
            }
        }
    }

    /**
     * Entry point that never passes on an Exception: failures become EXCEPTION with the text saved
     * in message. A DataSource of any other class leaves UNKNOWN. Synchronized methods are
     * reentrant, so the nested getThread and exec calls run under the monitor already held.
     */
    public synchronized CrawlStatus.JobState runCrawl(DataSource ds) throws Exception
    {
        CrawlStatus.JobState retStatus = CrawlStatus.JobState.UNKNOWN;
        try
        {
            Long dsId = ds.getId();
            ExeThread th = getThread(dsId);
            if(th!=null)
            {
                throw new Exception(" Thread already running for the dsId: " + dsId);
            }
            if(ds instanceof ExeDataSource)
            {
                retStatus = exec((ExeDataSource)ds);
            }
            else if(ds instanceof FSDataSource)
            {
                retStatus = exec((FSDataSource)ds);
            }
        }
        catch(Exception e)
        {
            // The saved text stays until the next failure overwrites it.
            message = StackTraceUtil.getErrorMessage(e);
            log.warn(StackTraceUtil.getBriefErrorDetail(e)); 
            retStatus = CrawlStatus.JobState.EXCEPTION;
        }
        return retStatus;    
    }

    /**
     * Replaces any earlier entry for the id without stopping its process.
     */
    public synchronized void setThread(Long dsId, ExeThread thread)
    {   
        this.executingThread.put(dsId, thread);
    }

    /**
     * Destroys the process but keeps the map entry, so runCrawl still refuses the id until
     * removeThread is called.
     */
    public synchronized void stopRunningProcess(Long dsId)
    {
        ExeThread thread = null;
        if(executingThread.containsKey(dsId))
        {
            thread = executingThread.get(dsId);
            thread.stopProcess(); 
        }
    }

    /**
     * Thread that starts one process from cmd and then ends. It leaves the Process handle and the
     * start error code and message for the client to read after join.
     */
    public class ExeThread extends Thread
    {
        private String[] cmd; 
        private String[] envp;
        private boolean wait = true;
        private Long dsId = 0L;
        private Process process;
        /**
         * Zero means started. run sets a nonzero value on failure, and isProcessRunning later
         * overwrites it with the exit value.
         */
        private int errorCode = 0;
        private String errorMsg;

        public String[] getCmd()
        {
            return cmd;
        }

        public Long getDsId()
        {
            return dsId;
        }

        public String[] getEnvp()
        {
            return envp;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public Process getProcess()
        {
            return process;
        }

        // exitValue() throws while the process has not terminated yet
        private boolean isProcessRunning()
        {
            // A null process counts as not running. A finished process stores its exit value in
            // errorCode as a side effect.
            try{
                if(process!=null)
                {
                    this.errorCode = process.exitValue();     
                }
                return false;
            }
            catch(IllegalThreadStateException e)
            {
                return true;
            }
        }

        public boolean isWait()
        {
            return wait;
        }

        // Command line for logging, with the value after "-p" hidden
        private String maskedCmd()
        {
            if(cmd == null)
            {
                return Arrays.toString(cmd);
            }
            // Works on a copy so the command used to start the process keeps the real password.
            // Example: [PsExec, -u, "u", -p, "pw", "app"] logs as [PsExec, -u, "u", -p, ****,
            // "app"].
            String[] masked = cmd.clone();
            for(int i = 1; i < masked.length; i++)
            {
                if("-p".equals(masked[i - 1]))
                {
                    masked[i] = "****";
                }
            }
            return Arrays.toString(masked);
        }

        /**
         * Ends right after the start attempt and does not wait for the process, which is why exec
         * can join before recording the thread.
         */
        @Override
        public void run()
        {    
            // Cleared so a failed start leaves no handle from an earlier run of this object.
            process = null;

            try
            {
                log.info("Trying to execute {}", maskedCmd());
                ProcessBuilder builder = new ProcessBuilder(cmd);
                // stderr is merged into stdout, and inheritIO sends the child's streams to this
                // JVM's own, so nothing here must read the output to keep the child from blocking.
                builder.redirectErrorStream(true);
                builder.inheritIO();

                process = builder.start();
            }
            catch(Exception e)
            {

                log.warn(StackTraceUtil.getBriefErrorDetail(e));
                // A nonzero value that exec checks after join to treat the start as failed.
                errorCode = 271;
                errorMsg = StackTraceUtil.getErrorMessage(e);
            }

            // Reached with null only when start threw; the error fields are already set.
            if(process==null)
            {
                log.warn("Process is null. Exec : " + maskedCmd());
                return;
            }
        }

        public void setCmd(String[] cmd) {
            this.cmd = cmd;
        }

        public void setDsId(Long dsId)
        {
            this.dsId = dsId;
        }

        public void setEnvp(String[] envp)
        {
            this.envp = envp;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public void setWait(boolean wait)
        {
            this.wait = wait;
        }

        /**
         * Asks the OS to end the process; a null process is a no-op and any failure is only
         * logged.
         */
        public void stopProcess()
        {
            try
            {
                if(process!=null)
                {
                    process.destroy();
                    log.info("Trying to stop process for dsID {}", dsId);
                }
            }
            catch(Exception e)
            {
                log.warn(StackTraceUtil.getBriefErrorDetail(e));
            }
        }
    }
}
