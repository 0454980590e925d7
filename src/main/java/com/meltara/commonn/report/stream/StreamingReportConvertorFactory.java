/*
 * Keeps one shared, read-only table from report format to streaming report builder, filled once on
 * first use. Builders found through ServiceLoader are added first, and the built-in Excel and CSV
 * builders fill only the formats no provider claimed. getConverter maps a download format to a
 * report format through getBuilder, then asks that builder for a converter that writes to the
 * caller's stream.
 */
package com.meltara.commonn.report.stream;

import com.meltara.commonn.report.IReportConvertor;
import com.meltara.commonn.report.ReportConvertorFactory;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingReportConvertorFactory
{
	/**
	 * Unmodifiable after the constructor, so concurrent lookups need no locking.
	 */
	private Map<IReportConvertor.Format, IStreamingReportBuilder> builderMap;
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built map to other
	 * threads.
	 */
	private static volatile StreamingReportConvertorFactory theInstance = null;

	private static final Logger logger = LoggerFactory.getLogger(StreamingReportConvertorFactory.class);
	
	public static StreamingReportConvertorFactory getInstance()
	{
		if (theInstance == null)
		{
			synchronized (StreamingReportConvertorFactory.class)
			{
				if (theInstance == null)
				{
					theInstance = new StreamingReportConvertorFactory();
				}
			}
		}
		return theInstance;
	}

	private StreamingReportConvertorFactory()
	{
		Map<IReportConvertor.Format, IStreamingReportBuilder> lMap = new HashMap<>();
		
		// load additional builder
		ServiceLoader<IStreamingReportBuilder> lServiceLoader = ServiceLoader.load(IStreamingReportBuilder.class);
		
		// loop thru them
		for(IStreamingReportBuilder lProvider : lServiceLoader)
		{
			// For a duplicate format the first provider in ServiceLoader order is kept and the
			// later one is only logged.
			if (!lMap.containsKey(lProvider.getConvertorType()))
			{
				lMap.put(lProvider.getConvertorType(), lProvider);
			}
			else
			{
				logger.warn("Multiple services found for \"" + lProvider.getConvertorType() + "\" Impl : " + lProvider.getClass());
			}
		}

		// excel
		if (!lMap.containsKey(IReportConvertor.Format.excel))
		{
			// Fallbacks run after the providers, so a provider for excel or csv replaces the
			// built-in builder.
			lMap.put(IReportConvertor.Format.excel, new ExcelStreamingReportBuilder());
		}

		// csv
		if (!lMap.containsKey(IReportConvertor.Format.csv))
		{
			lMap.put(IReportConvertor.Format.csv, new CsvStreamingReportBuilder());
		}

		// set readonly
		builderMap = Collections.unmodifiableMap (lMap); 
	}

	public IStreamingReportBuilder getBuilder(ReportConvertorFactory.DownloadFormat pFormat)
	{
		IReportConvertor.Format lFormat = null;
		// Each download format is translated to the report format of the same name; a null pFormat
		// throws NullPointerException from the switch.
		switch (pFormat)
		{
		case excel :
			lFormat = IReportConvertor.Format.excel;
			break;
		case csv :
			lFormat = IReportConvertor.Format.csv;
			break;
		}
		
		// return builder
		return builderMap.get(lFormat);
	}
	
	public IStreamingReportConvertor getConverter(OutputStream pOutputStream, ReportConvertorFactory.DownloadFormat pFormat)
	{
		IStreamingReportBuilder lBuilder = getBuilder(pFormat); 
		return lBuilder.newStreamingReportBuilder (pOutputStream);
	}
}
