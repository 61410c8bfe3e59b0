/*
 * Deletes, extracts and moves files on local storage. unzip streams a zip archive into a folder
 * and skips entries whose canonical path would leave that folder; moveFile copies a file into the
 * map folder and then deletes the source. FileActionAsyncTask runs either a move or a recursive
 * delete off the main thread. Set it up with actionMove or actionDelete before executing it, and
 * it hands the callback a TaskResult whose success flag mirrors the helper's return value.
 * Exceptions inside these helpers are logged and become false or nothing; they are never rethrown.
 */
package nz.co.zenteto.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nz.co.zenteto.map.offline.MapFilesProvider;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.userinputs.submitphoto.ImageFileDAO;

public class FileUtil {

	/**
	 * Children are deleted before the directory itself because File.delete fails on a non-empty
	 * directory. The first failure returns false at once and leaves the remaining siblings in
	 * place.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	        	if(!deleteRecursive(child)){
					return false;
				}
			}
		}
	    return fileOrDirectory.delete();
	}

	/**
	 * A missing file is ignored, and whether the delete succeeded isn't reported to the caller.
	 */
	public static void deleteFromPath(String path){
		File imageFile = ImageFileDAO.loadFileFromStorage(path);
		if(imageFile.exists()){
			imageFile.delete();
		}
	}

	/**
	 * Each directory must appear as its own entry before the files inside it, because
	 * FileOutputStream does not create parent folders. An exception on any entry is caught below
	 * and stops extraction partway, and the caller isn't told.
	 */
	public static void unzip(File zipFile, String unzipToFolder){
		try  {
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fis);
			try {
				ZipEntry ze;
				while ((ze = zin.getNextEntry()) != null) {
					Log.d("Unzip", "Unzipping " + ze.getName());

					// skip entries that would be written outside the target folder
					if (!isInsideFolder(unzipToFolder, ze.getName())) {
						Log.d("Unzip", "Skipping entry outside target folder " + ze.getName());
						continue;
					}

					if(ze.isDirectory()) {
						hanldeDirectory(ze.getName(), unzipToFolder);
					} else {
						FileOutputStream fout = new FileOutputStream(unzipToFolder+ "/" +ze.getName());
						BufferedOutputStream bufout = new BufferedOutputStream(fout);
						try {
							byte[] buffer = new byte[1024];
							int read;
							// zin.read returns -1 at the end of the current entry, not the whole
							// archive, so each pass of this loop copies exactly one entry in 1 KB
							// chunks.
							while((read = zin.read(buffer)) != -1) {
								bufout.write(buffer, 0, read);
							}
							zin.closeEntry();
						} finally {
							bufout.close();
							fout.close();
						}
					}
				}
			} finally {
				zin.close();
			}
			Log.d("Unzip", "Unzipping complete. path :  " + unzipToFolder);
		} catch(Exception e) {
			Log.d("Unzip", "Unzipping failed");
			e.printStackTrace();
		}

	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before the comparison. The trailing
	 * separator means "/data/maps" accepts "/data/maps/a" but not "/data/mapsx/a", and an entry
	 * that resolves to the folder itself, such as ".", is rejected. Example: "../x" under
	 * "/data/maps" becomes "/data/x" and fails the check.
	 */
	private static boolean isInsideFolder(String folder, String entryName) throws IOException {
		String folderPath = new File(folder).getCanonicalPath() + File.separator;
		return new File(folder, entryName).getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * The target file keeps the source's name, and any file already there is overwritten. The
	 * method returns the result of deleting the source, so a successful copy whose source can't be
	 * deleted still reports false and leaves the file in both places.
	 */
	private static boolean moveFile(File sourceFile, String dataFolder){
		String fileName = sourceFile.getName();
		// The two strings are joined without a separator, so the separator must come from
		// dataFolder or MAP_FOLDER.
		String destinationFolder = dataFolder+MapFilesProvider.MAP_FOLDER;
		try{
			//create output directory if it doesn't exist
			File dir = new File (destinationFolder);
			if (!dir.exists()) {
				dir.mkdirs();
			}


			InputStream in = new FileInputStream(sourceFile);
			OutputStream out = null;
			try {
				out = new FileOutputStream(destinationFolder + File.separator + fileName);

				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				// write the output file
				out.flush();
			} finally {
				in.close();
				if (out != null)
					out.close();
			}

			// delete the original file
			return sourceFile.delete();
		}
		catch (FileNotFoundException fnfe1) {
			fnfe1.printStackTrace();
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * mkdirs also creates any missing parents; an existing directory is left as it is.
	 */
	private static void hanldeDirectory(String dir, String unzipToPath) {
		File f = new File(unzipToPath + "/" + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * Holds one pending action. Calling actionMove or actionDelete again before execute replaces
	 * the earlier choice, and executing with neither set yields a failed result.
	 */
	public static class FileActionAsyncTask extends AsyncTask<Void, Integer, TaskResult> {

		private enum ACTION{ACTION_DELETE, ACTION_MOVE};

		private TaskCallback callback;
		private File file;
		private String destinationPath;
		private ACTION action;

		public FileActionAsyncTask(TaskCallback callback){
			this.callback = callback;
		}

		public void actionMove(File file, String destination){
			this.action = ACTION.ACTION_MOVE;
			this.destinationPath = destination;
			this.file = file;
		}

		public void actionDelete(File file){
			this.action = ACTION.ACTION_DELETE;
			this.file = file;
		}

		/**
		 * Runs on a worker thread. Success starts as false, so an unset action reports failure.
		 */
		@Override
		protected TaskResult doInBackground(Void... nothing) {
			Log.d("fileactionasync", "starting task");
			TaskResult result = new TaskResult();
			result.setSuccess(false);
			if(this.action == ACTION.ACTION_MOVE)
				result.setSuccess(moveFile(file, destinationPath));
			else if(this.action == ACTION.ACTION_DELETE)
				result.setSuccess(deleteRecursive(file));
			return result;
		}

		/**
		 * AsyncTask calls this on the main thread, so the callback may touch the UI; a null
		 * callback simply drops the result.
		 */
		@Override
		protected void onPostExecute(TaskResult result) {
			Log.d("fileactionasync", "compleeted task");
			if(callback!=null)
				callback.taskComplete(result);
			super.onPostExecute(result);
		}
	}

}
