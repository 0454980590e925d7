package com.meltara.commonn.report.stream;

/**
 * A report convertor bound to the output stream it was built for.
 */
public interface IStreamingReportConvertor
{
}
