/*
 * File utilities that format sizes, resolutions and durations, read text files, and delete, copy
 * or move files and directory trees. Copies go through copyFileByChannel: copyFileTo,
 * copyFileToDir and copyDirTo copy with it, while moveFileTo, moveDirTo and moveFileByCopy copy
 * and then delete the source. Before writing, an output file and its missing parent directories
 * are created via ensureFileCreation, and copy failures surface as RuntimeException.
 */
package com.teldafen.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

	public static final int BYTES = 1024;

	/**
	 * Uses 1024-based units with integer division, so values are truncated: 1536 gives "1KB" and
	 * 5,000,000 gives "4MB"; zero or negative gives "--B".
	 */
	public static String getFormattedSize(long numberOfBytes) {
		if (numberOfBytes <= 0) {
			return "--B";
		}
		if (numberOfBytes < BYTES) {
			return numberOfBytes + "B";
		} else if (numberOfBytes < BYTES * BYTES) {
			return (numberOfBytes / BYTES) + "KB";
		} else if (numberOfBytes < BYTES * BYTES * BYTES) {
			return (numberOfBytes / BYTES / BYTES) + "MB";
		} else {
			return (numberOfBytes / BYTES / BYTES / BYTES) + "GB";
		}

	}

	private static NumberFormat resolutionFormatter;

	/**
	 * Megapixels with exactly one decimal in the default locale: 12,345,678 gives "12.3MP" in an
	 * English locale. The formatter is built once and reused.
	 */
	public static String getFormattedResolution(double numberOfpixels) {
		if (numberOfpixels <= 0) {
			return "--MP";
		}
		if (resolutionFormatter == null) {
			resolutionFormatter = NumberFormat.getNumberInstance();
			resolutionFormatter.setMaximumFractionDigits(1);
			resolutionFormatter.setMinimumFractionDigits(1);
		}
		return resolutionFormatter.format(numberOfpixels / 1000000) + "MP";
	}

	/**
	 * Seconds become minutes:seconds with no hour part: 125 gives "2:05" and 3725 gives "62:05"; a
	 * negative value gives "--:--".
	 */
	public static String formatDuration(long durS) {
		if (durS < 0) {
			return "--:--";
		}
		long min = durS / 60;
		long sec = durS - (min * 60);

		// Make sure we display at least one second in duration
		if ((min == 0) && (sec == 0)) {
			sec = 1;
		}
		return min + ":" + (sec < 10 ? "0" : "") + sec;
	}

	/**
	 * Returns null if the file does not exist or reading fails. Each line, including the last, is
	 * rejoined with "\n", so any original line endings become "\n".
	 */
	public static String readAsString(File f) {
		String result = null;
		BufferedReader reader = null;
		if (f.exists()) {
			try {
				StringBuilder content = new StringBuilder();
				reader = new BufferedReader(new FileReader(f));
				String line = reader.readLine();
				while (line != null) {
					content.append(line).append("\n");
					line = reader.readLine();
				}
				result = content.toString();
			} catch (Throwable t) {
				Log.e("IO", "Unable to read file " + f.getName(), t);
			} finally {
				try {
					reader.close();
				} catch (Throwable t) {
				}
			}
		}
		return result;
	}

	public static boolean delete(File f, boolean recursive) {
		return delete(f, recursive, new ArrayList<File>());
	}

	/**
	 * Files equal to an entry in exceptOfThoseFiles are kept, and the false result climbs the
	 * recursion so their ancestor directories stay too, while other siblings are still deleted.
	 * The result reflects only these exclusions, not the return of File.delete. An empty or
	 * unlistable directory is deleted even when recursive is false; a non-empty one then throws.
	 */
	public static boolean delete(File f, boolean recursive, List<File> exceptOfThoseFiles) {
		boolean result = true;
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null && files.length > 0) {
				if (recursive) {
					for (File currentFile : files) {
						if (delete(currentFile, recursive, exceptOfThoseFiles) && result) {
							result = true;
						} else {
							result = false;
						}
					}
				} else {
					throw new RuntimeException("Unable to delete directory " + f.getAbsolutePath() + ". Directory not empty!");
				}
			}
		} else {
			for (File exceptOfThisOne : exceptOfThoseFiles) {
				if (exceptOfThisOne.equals(f)) {
					result = false;
					break;
				}
			}
		}
		if (result) {
			f.delete();
		}
		return result;
	}

	/**
	 * Does nothing if the file exists; otherwise it creates the missing ancestors, then an empty
	 * file.
	 */
	public static void ensureFileCreation(File f) throws IOException {
		if (f != null && !f.exists()) {
			ensureDirectoryCreation(f.getParentFile());
			f.createNewFile();
		}
	}

	/**
	 * Recurses up to the first existing ancestor, then creates each directory on the way back
	 * down.
	 */
	public static void ensureDirectoryCreation(File f) throws IOException {
		if (f != null && !f.exists()) {
			ensureDirectoryCreation(f.getParentFile());
			f.mkdir();
		}
	}

	public static void copyFileTo(File input, File output) {
		copyFileByChannel(input, output);
	}

	/**
	 * Copies in 1024-byte chunks and overwrites any existing output; a missing input does nothing.
	 */
	public static void copyFileByStream(File input, File output) {
		if (input.exists()) {
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				ensureFileCreation(output);
				bis = new BufferedInputStream(new FileInputStream(input));
				bos = new BufferedOutputStream(new FileOutputStream(output, false));
				byte[] tmp = new byte[1024];
				int nbBytes = bis.read(tmp);
				while (nbBytes > 0) {
					bos.write(tmp, 0, nbBytes);
					nbBytes = bis.read(tmp);
				}
				bos.flush();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			} finally {
				try {
					bis.close();
				} catch (Throwable t) {
				}
				try {
					bos.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * One transferTo call may move fewer bytes than requested, so it loops until the whole length
	 * has moved; a zero count ends the loop so it cannot spin. An existing output is overwritten,
	 * and a missing input does nothing.
	 */
	public static void copyFileByChannel(File input, File output) {
		if (input.exists()) {
			FileInputStream bis = null;
			FileOutputStream bos = null;
			try {
				ensureFileCreation(output);
				bis = new FileInputStream(input);
				bos = new FileOutputStream(output, false);
				long size = input.length();
				long pos = 0;
				while (pos < size) {
					long count = bis.getChannel().transferTo(pos, size - pos, bos.getChannel());
					if (count <= 0) {
						break;
					}
					pos += count;
				}
				bos.flush();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			} finally {
				try {
					bis.close();
				} catch (Throwable t) {
				}
				try {
					bos.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	public static void copyFileToDir(File input, File outputDir) {
		copyFileTo(input, new File(outputDir, input.getName()));
	}

	/**
	 * Mirrors src under dest by copying each file to a same-named path. Directories are created
	 * only when a file is written into them, so empty directories are not copied.
	 */
	public static void copyDirTo(File src, File dest) {
		try {
			if (src.isDirectory()) {
				File[] files = src.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; ++i) {
						copyDirTo(files[i], new File(dest, files[i].getName()));
					}
				}
			} else {
				copyFileTo(src, dest);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * Each child is moved and then deleted; a child directory is deleted only after its contents
	 * have moved, because File.delete removes only empty directories. The src directory itself is
	 * left in place.
	 */
	public static void moveDirTo(File src, File dest) {
		try {
			if (src.isDirectory()) {
				File[] files = src.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; ++i) {
						moveDirTo(files[i], new File(dest, files[i].getName()));
						files[i].delete();
					}
				}
			} else {
				moveFileTo(src, dest);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	public static void moveFileTo(File src, File dest) {
		moveFileByCopy(src, dest);
	}

	/**
	 * A rename is tried first, and copy-then-delete runs when it fails, for example when moving
	 * across storage volumes.
	 */
	public static void moveFileByRename(File src, File dest) {
		if (!src.renameTo(dest))
			moveFileByCopy(src, dest);
	}

	/**
	 * If the copy throws, the delete is never reached, so the source is kept.
	 */
	public static void moveFileByCopy(File src, File dest) {
		copyFileTo(src, dest);
		src.delete();
	}
}
