package com.jallaren.antivirussc.antivirus;

import java.io.File;
import java.util.Vector;

/**
 * Walks a directory tree one item at a time using a vector as a work list whose head is handed out
 * next.
 */
public class FileEnumerator
{
	private Vector<FileItem>	fileVector	= new Vector<FileItem>();

	FileEnumerator()
	{
	}

	public void printVector()
	{

	}

	/**
	 * @Description : Get current file item and extract the current dir.
	 * @return Current file item.<FileItem>.
	 */
	public FileItem getAFileItem()
	{
		// Returns null when the vector is empty. A directory taken from the head has its children
		// pushed to the front, so the walk is depth first.
		FileItem fi = null;

		int size = fileVector.size();

		if (size != 0)
		{
			fi = fileVector.elementAt(0);
			fileVector.remove(0);

			if (fi.isDir == true)
			{
				extractDir(fi);
				printVector();
			}
		}
		return fi;
	}

	/**
	 * @Description : Get current file items number.
	 * @return current file items number.
	 */
	public int fileNum()
	{
		return fileVector.size();
	}

	/**
	 * @Description : Judge whether the file items vector isn't empty or not.
	 * @return Whether the file items vector isn't empty.
	 */
	public boolean hasMore()
	{
		return !fileVector.isEmpty();
	}

	/**
	 * @Description : Extract the directory<InitPath>, add all files and dirs into the vector.
	 * @param InitPath The No. 0 path for extracting.
	 */
	public void extractDir(String InitPath)
	{
		// Starts a fresh walk. Direct files get level 0. Direct subdirectories are expanded at
		// once, so they are not queued themselves.
		fileVector.removeAllElements();
		try
		{
			File dir = new File(InitPath);
			File[] fs = dir.listFiles();
			FileItem fi;
			// If the directory can't be listed, listFiles gives null and the length read throws;
			// the catch leaves the vector as filled so far.
			for (int i = 0; i < fs.length; i++)
			{
				if (fs[i].isDirectory() != true)
				{
					fi = new FileItem(fs[i].getAbsolutePath(), false, 0);
					fileVector.insertElementAt(fi, 0);
				}
				else if (fs[i].isDirectory() == true)
				{
					fi = new FileItem(fs[i].getAbsolutePath(), true, 0);
					extractDir(fi);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @Description : Extract the directory<fileItem>, add all files and dirs into the vector.
	 * @param fileItem The path for extracting.
	 */
	private void extractDir(FileItem fileItem)
	{
		FileItem fi;
		try
		{
			File dir = new File(fileItem.filePath);
			File[] fs = dir.listFiles();

			int fileNum = 0;
			// Files go to the front and directories go after the files inserted so far. Example:
			// listing [a, D, b] with D a directory gives [b, a, D], so a directory's files come
			// before its subdirectories.
			for (int i = 0; i < fs.length; i++)
			{
				if (fs[i].isDirectory() != true)
				{
					fi = new FileItem(fs[i].getAbsolutePath(), false, fileItem.dirLevel + 1);
					fileVector.insertElementAt(fi, 0);
					fileNum++;
				}
				else if (fs[i].isDirectory() == true)
				{
					fi = new FileItem(fs[i].getAbsolutePath(), true, fileItem.dirLevel + 1);
					fileVector.insertElementAt(fi, fileNum);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @Description : Get a directory file count.
	 * @param strPath The directory path.
	 * @return The number of files under the directory, 0 if it can't be listed.
	 */
	public static int CountFileNum(String strPath)
	{
		// Counts files only, recursing into subdirectories; directories themselves are not
		// counted.
		int iFileNum = 0;
		File f = new File(strPath);
		File[] fs = f.listFiles();
		if (fs != null)
		{
			for (int i = 0; i < fs.length; i++)
			{
				if (fs[i].isDirectory())
				{
					iFileNum += CountFileNum(fs[i].getAbsolutePath());
				}
				else
				{
					iFileNum++;
				}
			}
			return iFileNum;
		}
		return 0;
	}
}
