/*
 * Drives the download of one trip's set of files. run() asks the delegate for the remaining files,
 * records those already on disk as downloaded, queues the rest and turns them into DownloadTask
 * entries keyed by filename, then pauses or resumes every task to match the paused flag. Each task
 * reports back through the listener callbacks; onDownloadTaskCompleted removes it, records success
 * or failure and starts another run unless the delegate says the set is done. The instance lock
 * guards the shared lists and the task map across these threads.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.zaldedor.library.utils.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FilesetDownloader implements Runnable, DownloadTask.DownloadListener
{
	public static final String TAG = FilesetDownloader.class.getSimpleName();
	
	/**
	 * One file to fetch; filename names both the local file under the destination directory and
	 * the task map key, and a null url is filled in from the delegate when the file is queued.
	 */
	public static class FileToDownload
	{	public String url;
		public String remoteName;
		public String filename;
		public String channel;
	}
	private boolean running;
	private boolean isPaused;
	private Delegate delegate;
	private PublishedTrip trip;
	private ArrayList<FileToDownload> filesToDownload;
	private File destDir;
	private ArrayList<String> filesDownloaded;
	private ArrayList<String> filesFailedToDownload;
	private long bytesDownloaded;
	private HashMap<String, DownloadTask> downloading;
	
	
	public FilesetDownloader(PublishedTrip trip, File dest, Delegate delegate)
	{	running = false;
		// Starts paused, so tasks created by a run are paused until resume() is called.
		isPaused = true;
		this.trip = trip;
		destDir = dest;
		this.delegate = delegate;
		filesToDownload = new ArrayList<FileToDownload>();
		filesDownloaded = new ArrayList<String>();
		filesFailedToDownload = new ArrayList<String>();
		downloading = new HashMap<String, DownloadTask>();
		bytesDownloaded = 0l;
	}
	
	public void dispose()
	{	trip = null;
		destDir = null;
		delegate = null;
		filesToDownload = null;
		filesDownloaded = null;
		filesFailedToDownload = null;
		downloading = null;
	}

	public long getTotalDownloaded()
	{	long res = bytesDownloaded;
		synchronized(this)
		{	for(DownloadTask dt : downloading.values())
				res += dt.getTotal();
		}
		return(res);
	}

	public void setDelegate(FilesetDownloader.Delegate delegate)
	{	this.delegate = delegate;
	}

	public boolean isPaused() {
		return(isPaused);
	}
	
	public void pause()
	{	synchronized(this)
		{	isPaused = true;
			Log.d("DOWNLOADER", downloading.size()+" tasks paused for trip "+trip.getTitle());
			for(DownloadTask dt : downloading.values())
			{	dt.pause();
			}
		}
		delegate.downloadModified();
	}
	
	public void resume()
	{	resetFailedDownloads();
		synchronized(this)
		{	isPaused = false;
			Log.d("DOWNLOADER", downloading.size()+" tasks resumed for trip "+trip.getTitle());
			for(DownloadTask dt : downloading.values())
			{	dt.resume();
			}
		}
		if(delegate!=null)delegate.downloadModified();
		// Tasks already in the map resume at once; the scheduled run then picks up remaining files
		// not yet queued.
		startRun();
	}
	
	public void stop()
	{	synchronized(this)
		{	for(DownloadTask dt : downloading.values())
			{	dt.stop();
			}
		}
		delegate.downloadModified();
	}

	public int getDownloadedFilesCount()
	{	return(filesDownloaded.size());
	}

	public boolean hasFailedDownloads()
	{	if(filesFailedToDownload==null) return(false);
		return(!filesFailedToDownload.isEmpty());
	}
	
	public void resetFailedDownloads()
	{	if(filesFailedToDownload!=null)
		{	synchronized(this)
			{	filesFailedToDownload.clear();
				for(DownloadTask dt : downloading.values())
				{	dt.reset();
				}
			}
		}
	}
	
	public void startRun()
	{	ThreadPool.execute(this);
	}

	@Override
	public void run()
	{	synchronized(this)
		{	if(!running && trip!=null && delegate!=null)		
			{	Log.d("DOWNLOADER", "Running FilesetDownloader for trip "+trip.getTitle());
				try
				{	running = true;
					ArrayList<FileToDownload> files = delegate.getRemainingFiles();
					
					// notifyDel is true when at least one file is still queued after the remaining
					// list is merged in.
					boolean notifyDel = setRemainingFilesToDownload(files);
					
					if(!filesToDownload.isEmpty())
					{	while(filesToDownload.size() > 0)
						{	FileToDownload file = filesToDownload.get(0);
							// Moves queued files into tasks in order; when createTask returns null
							// the loop stops and that file stays at the head of the queue for a
							// later run.
							if(!addFileToDownload(file))
							{	break;
							}
							filesToDownload.remove(file);
						}
					}
					else
					{	
						Log.d("DOWNLOADER", "Nothing more to download in this fileset for trip "+trip.getTitle());
						// If the remaining list has as many entries as the downloaded list, e.g. 5
						// and 5, the run ends without notifying the delegate; the finally block
						// still clears running.
						if(files.size()==filesDownloaded.size()){ //fileset is completed
							return;
						}
					}
					if(downloading.size()>0)
						downloadFiles();
					else if(notifyDel)
					{	// no task could be created yet, retry later
						// Files are queued but no task exists, so a one-shot Timer starts another
						// run after 2000 ms.
						new Timer().schedule(new TimerTask()
						{	@Override
							public void run()
							{	startRun();
							}
						}, 2000l);
					}
					
					// The delegate is notified on a pool thread, so its callback does not run
					// inside this run's lock.
					if(notifyDel) ThreadPool.execute(new Runnable(){public void run(){delegate.downloadModified();}});
				}
				catch(Throwable t){
					Log.e("DOWNLOADER", "Error running FilesetDownloader", t);
				}
				finally{
					running = false;
				}
			}
		}
	}
	
	protected boolean setRemainingFilesToDownload(ArrayList<FileToDownload> files)
	{	synchronized(this)
		{	for(FileToDownload file : files)
			{	addRemainingFileToDownload(file);
			}
			// True when the queue is non-empty after merging, including files left queued by
			// earlier runs.
			return(filesToDownload!=null && filesToDownload.size() > 0);
		}
	}
	
	/**
	 * Returns true when a task for the filename already exists or was created; false only when
	 * createTask returns null. New tasks report to this object as their listener.
	 */
	protected boolean addFileToDownload(FileToDownload fileToDownload)
	{	DownloadTask task = downloading.get(fileToDownload.filename);
		if(task==null)
		{	task = DownloadTask.createTask(fileToDownload.filename, fileToDownload.url, fileToDownload.channel, new File(destDir, fileToDownload.filename), this);
			if(task!=null)
			{	downloading.put(fileToDownload.filename, task);
				Log.d("DOWNLOADER", "Task created for "+fileToDownload.filename);
			}
			else
			{	return(false);
			}
		}
		return(true);
	}
	
	protected void downloadFiles()
	{	if(trip==null) return;
		if(downloading==null) return;
		for(DownloadTask task : downloading.values())
		{	if(this.isPaused()){
				task.pause();
			}
			else{
				Log.d("DOWNLOADER", "Resuming task "+task.getFileName()+" for trip "+trip.getTitle());
				task.resume();
			}
		}
	}
	
	protected void addRemainingFileToDownload(FileToDownload file)
	{	synchronized(this)
		{	File dest = new File(destDir, file.filename);
			// A file already in the destination is counted as downloaded instead of queued, and
			// the delegate hears of it through fileDownloaded.
			if(dest.exists())
			{	if(!filesDownloaded.contains(file.filename))
				{	fileDownloaded(file.filename, file.channel);
				}
			}
			else
			{	
				// real-time thumbnails may already exist in the trip's main directory
				if(trip.isRealTime() && delegate instanceof ThumbnailsDownloader)
				{	File mainPath = new File(PublishedTripDataManager.getDirFor(trip) ,file.filename);
					if(mainPath.exists())
					{	if(!filesDownloaded.contains(file.filename))
						{	fileDownloaded(file.filename, file.channel);
						}
						return;
					}
				}
				// Skips files already queued, already being downloaded, or failed since the last
				// reset, so repeated runs do not queue the same work twice.
				if(!filesToDownload.contains(file) && !downloading.containsKey(file.filename) &&
					!filesFailedToDownload.contains(file.filename))
				{	if(file.url==null)
						file.url = delegate.getUrlFor(file.filename);
					filesToDownload.add(file);
				}
			}
		}
	}
	
	/**
	 * Adds the file's on-disk length once per filename, then returns the delegate's answer, which
	 * onDownloadTaskCompleted uses to decide whether to run again; true when there is no delegate.
	 */
	public boolean fileDownloaded(String filename, String channel)
	{	synchronized(this)
		{	if(!filesDownloaded.contains(filename))
			{	filesDownloaded.add(filename);
				bytesDownloaded += new File(destDir, filename).length();
			}
		}
		return(delegate!=null ? delegate.fileDownloaded(filename) : true);
	}
	
	protected void onDownloadTaskCompleted(DownloadTask task, boolean success)
	{	Log.d("DOWNLOADER", "Task "+task.getFileName()+" completed. success="+success+" for trip "+trip.getTitle());
		DownloadTask.taskFinishedForTrip(task, trip);
		boolean finished = false;
		synchronized(this)
		{	task.setListener(null);
			downloading.remove(task.getFileName());
		}
		if(success)
		{	if(delegate!=null) delegate.downloadFinished(task);
			finished = fileDownloaded(task.getFileName(), task.getChannel());
		}
		else
			synchronized(this) { filesFailedToDownload.add(task.getFileName()); }
		// A failure, or a success the delegate does not report as finished, triggers another run;
		// that run skips names in the failed list until resetFailedDownloads.
		if(!finished)
			startRun();
	}

	@Override
	public void progressedTo(double progress) {
		// Each progress report only asks the delegate to refresh; the progress value is not used.
		if(delegate!=null)delegate.downloadModified();
	}

	@Override
	public void completed(DownloadTask task) 
	{	onDownloadTaskCompleted(task, true);
	}
	
	/**
	 * Non-fatal errors are ignored here, so the task stays in the map.
	 */
	@Override
	public void error(DownloadTask task) {
	}
	

	@Override
	public void fatalError(DownloadTask task) 
	{	if(trip.getType()==PublishedTrip.SHARED_TRIP)
		{	if(delegate instanceof BasicFilesDownloader 
					|| delegate instanceof CoverDownloader)
			{	onDownloadTaskCompleted(task, false);
			}
			else
			{	// drop the channel file and restart the whole trip download
				synchronized(this)
				{	PublishedTripDataManager.removeFile(trip, task.getChannel());
					DownloadManager.terminateDownload(trip);
					DownloadManager.downloadTrip(trip);
				}
			}
		}
		else
		{	onDownloadTaskCompleted(task, false);
		}
	}
	
	/**
	 * Supplies the remaining file list for each run, per-file completion whose boolean result
	 * stops further runs, URLs for files lacking one, and refresh notices.
	 */
	public static interface Delegate
	{	ArrayList<FileToDownload> getRemainingFiles();
		boolean fileDownloaded(String filename);
		void downloadFinished(DownloadTask task);
		void downloadModified();
		String getUrlFor(String filename);
	}
	
	@Override public void paused() {}
	@Override public void resumed() {}

	public boolean isRunning() {
		return(running);
	}


}
