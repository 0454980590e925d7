/*
 * Checks that `StreamingReportConvertorFactory` gives a builder reporting the matching format for
 * each download format, and a convertor bound to the stream it was handed.
 */
package com.meltara.commonn.report.stream;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.meltara.commonn.report.IReportConvertor;
import com.meltara.commonn.report.ReportConvertorFactory.DownloadFormat;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class StreamingReportConvertorFactoryTest {

	@Test
	void bindsAConvertorOfEachFormatToTheStream() {
		StreamingReportConvertorFactory lFactory = StreamingReportConvertorFactory.getInstance();
		ByteArrayOutputStream lStream = new ByteArrayOutputStream();

		assertSame(IReportConvertor.Format.excel, lFactory.getBuilder(DownloadFormat.excel).getConvertorType());
		IStreamingReportConvertor lExcel = lFactory.getConverter(lStream, DownloadFormat.excel);
		// The cast reaches the convertor's `outputStream` field to show it holds the very stream
		// passed in.
		assertSame(lStream, ((ExcelStreamingReportBuilder.Convertor) lExcel).outputStream);
		// Each call builds a new convertor, even for the same stream and format.
		assertNotSame(lExcel, lFactory.getConverter(lStream, DownloadFormat.excel));

		assertSame(IReportConvertor.Format.csv, lFactory.getBuilder(DownloadFormat.csv).getConvertorType());
		IStreamingReportConvertor lCsv = lFactory.getConverter(lStream, DownloadFormat.csv);
		assertSame(lStream, ((CsvStreamingReportBuilder.Convertor) lCsv).outputStream);
	}
}
