package com.jallaren.antivirussc.antivirus;

/**
 * One queued path in a FileEnumerator walk.
 */
class FileItem
{

	/**
	 * Status flag variable: true, file path which will be scanned is a directory; false, it's a
	 * file.
	 * */
	public boolean	isDir;
	/** File path for extracting. */
	public String	filePath;
	/** The level of the file path for extracting. */
	public int		dirLevel;

	// Constructor function.
	FileItem(String path, boolean isDir, int level)
	{
		this.isDir = isDir;
		filePath = path;
		dirLevel = level;
	}
}
