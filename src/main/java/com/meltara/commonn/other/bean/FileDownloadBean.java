/*
 * Carries a download's file name, bytes and MIME type, and turns them into a JAX-RS response that
 * sends the bytes as an attachment. The bytes are read from the content field only when the
 * framework calls the streaming output's write method. So a setContent made after the response is
 * built, but before it is written, still takes effect.
 */
package com.meltara.commonn.other.bean;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringUtils;

public class FileDownloadBean {

	private String fileName;
	private byte[] content;
	private String contentType;


	public FileDownloadBean(String pFileName, byte[] pContent, String pContentType) {
		this.fileName = pFileName;
		this.content = pContent;
		this.contentType = pContentType;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String pFileName) {
		this.fileName = pFileName;
	}
	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] pContent) {
		this.content = pContent;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String pContentType) {
		this.contentType = pContentType;
	}

	public Response getResponseForSendFile() throws Exception {

		StreamingOutput     lStreamingOutput = new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {
				output.write(content);
				output.flush();
			}
		};

		// Guess the content type from the file name when none was given
		String lContentType = StringUtils.isBlank(this.contentType) ? Files.probeContentType(Paths.get(this.fileName)) :
			this.contentType;

		// The file name goes into the header as given, so "report.csv" yields "attachment;
		// filename = report.csv".
		return Response.ok(lStreamingOutput, lContentType).header("content-disposition","attachment; filename = " + this.fileName).build();

	}
}
