package com.meltara.commonn.report.stream;

import com.meltara.commonn.report.IReportConvertor;

import java.io.OutputStream;

/**
 * One implementation per output format, found through ServiceLoader; the built-in Excel and CSV
 * builders fill in any format no provider reports.
 */
public interface IStreamingReportBuilder
{
	/**
	 * The format this builder serves; a provider reporting excel or csv takes that format over
	 * from the built-in builder.
	 */
	public IReportConvertor.Format getConvertorType();

	/**
	 * Answers a new convertor that writes its report to pOutputStream.
	 */
	public IStreamingReportConvertor newStreamingReportBuilder(OutputStream pOutputStream);
}
