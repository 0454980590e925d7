package com.meltara.common.base;

/**
 * One file of a multipart request: the name the client sent and the contents (the content type is not needed).
 */
public class FileParameter
{
	private String fileName;
	private byte[] contents;

//*************************************************************************************************************************************************************************

	public FileParameter(String pFileName, String pContentType, byte[] pContents)
	{
		// pContentType is accepted but not kept.
		fileName = pFileName;
		contents = pContents;
	}

//*************************************************************************************************************************************************************************

	public byte[] getContents()
	{
		return contents;
	}

//*************************************************************************************************************************************************************************

	/**
	 * The name without any folder part, whether the client separated folders with / or with \.
	 */
	public String getFileNameWithoutPath()
	{
		// "C:\docs\a.txt" gives "a.txt". With no separator both indexes are -1 and the whole name
		// stays. A name ending in a separator gives "".
		return fileName == null ? null : fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
	}
}
