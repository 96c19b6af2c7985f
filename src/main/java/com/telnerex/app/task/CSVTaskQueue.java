/*
 * Appends rows of strings to a CSV file as queued tasks run. Construction opens the file through
 * doInit in append mode, creating missing parent directories, and records whether the file already
 * existed. CustomInitialize then writes a header row once, and only into a new file. doTask writes
 * each task's rows under csvlock, and customDispose closes the writer.
 */
package com.telnerex.app.task;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVTaskQueue extends com.telnerex.task.BaseAsyncTaskQueue {
	private static transient Logger log = LoggerFactory.getLogger(CSVTaskQueue.class);

	String fileName;
	CsvWriter csvOutput;
	
	boolean isCustomInitized = false;
	boolean ifFileExists = false;
	
	private Object csvlock = new Object();

	public CSVTaskQueue(String fileName, String taskName) throws Exception {
		super(taskName);
		this.fileName = fileName;
		doInit();
	}

	public CSVTaskQueue(String fileName, String taskName, int threadCount) throws Exception {
		super(taskName, threadCount);
		this.fileName = fileName;
		doInit();
	}


	@Override
	protected void customDispose() {
		if (csvOutput != null ) {
			csvOutput.close();
		}

		log.info("CustomDispose invoked for task " + taskName);
	}


	@Override
	public void CustomInitialize(Object initObject) {
		// The flag is checked again inside the lock so only one caller writes the header. An
		// invalid init object returns without setting the flag, so a later call can still
		// initialize.
		if (!isCustomInitized){
			synchronized (this) {
				if (!isCustomInitized){

					if (initObject == null || !(initObject instanceof List<?>))
					{
						log.info("Init object provided is not valid");
						return;
					}

					try {
						@SuppressWarnings("unchecked")
						List<String> fields = (List<String>) initObject;
						// The header is written only into a new file
						if (!ifFileExists)
						{
							for (String s : fields) {
								csvOutput.write(s);
							}
							csvOutput.endRecord();
						}

						isCustomInitized = true;
					} catch (IOException e) {
						log.warn("Exception while writing header", e);

					}
				}
			}
		}
	}


	private void doInit() throws IOException {
		File file = new File(fileName);

		if (!file.exists()) {
			File parentFile = file.getParentFile();
			if (parentFile != null) {
				parentFile.mkdirs();
			}
						
		} else {
			ifFileExists = true;
		}
		
		// FileWriter in append mode keeps existing rows, and new records go after them.
		csvOutput  = new CsvWriter(new FileWriter(fileName, true), ',');
		
		log.info("Initializing csv " + fileName);

	}

	@Override
	protected void doTask(Object task) throws Exception {
		synchronized (csvlock) {
			List <List<String>> objectsToWrite = getDocuments(task);			
			try
			{
				for (List<String> row : objectsToWrite) {
					for (String s : row) {
						csvOutput.write(s);					
					}
					csvOutput.endRecord();
				}		
				
			} catch (IOException e ) {				
				log.warn("Exception in " + taskName, e);
			}
		}
	}

	/**
	 * A list whose first element is a list is taken as many rows. A list whose first element is a
	 * string is one row, so [a, b] becomes [[a, b]]. Any other task yields null.
	 */
	protected  List<List<String>> getDocuments(Object task) {
		List<List<String> > docs = null;
		if (task instanceof List ) {

			if (((List<?>) task).get(0) instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<List<String> >   tmp = (List<List<String> > )task;
				docs = tmp;
			} else if (((List<?>) task).get(0) instanceof String ) {
				docs = new ArrayList<List<String>>();
				@SuppressWarnings("unchecked")
				List<String>   tmp = (List<String> )task;
				docs.add(tmp);

			}
		}
		return docs;
	}

}
