/*
 * Supplies the Excel format: each call to newStreamingReportBuilder wraps the given stream in a
 * new Convertor, which only stores it, and getConvertorType reports Format.excel.
 */
package com.meltara.commonn.report.stream;

import com.meltara.commonn.report.IReportConvertor;

import java.io.OutputStream;

public class ExcelStreamingReportBuilder implements IStreamingReportBuilder
{
	public IReportConvertor.Format getConvertorType()
	{
		return IReportConvertor.Format.excel;
	}

	public IStreamingReportConvertor newStreamingReportBuilder(OutputStream pOutputStream)
	{
		return new Convertor(pOutputStream);
	}

	/**
	 * Holds the stream its report is written to.
	 */
	static class Convertor implements IStreamingReportConvertor
	{
		final OutputStream outputStream;

		Convertor(OutputStream pOutputStream)
		{
			this.outputStream = pOutputStream;
		}
	}
}
