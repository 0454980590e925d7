/*
 * Keeps one report converter for each format. Converters registered through ServiceLoader come
 * first, and the built-in Excel and CSV converters fill any format left unclaimed. The lazily
 * created singleton builds this unmodifiable map once. convertData translates the public download
 * format to the converter format and delegates the whole conversion to the converter found.
 */
package com.meltara.commonn.report;

import com.meltara.commonn.other.bean.FileDownloadBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportConvertorFactory {

	private static final Logger logger = LoggerFactory.getLogger(ReportConvertorFactory.class);

	private static volatile ReportConvertorFactory theInstance;

	private Map<IReportConvertor.Format, IReportConvertor> convertorMap;

	/**
	 * Double-checked lazy init on a volatile field.
	 */
	public static ReportConvertorFactory getInstance() {
		if (theInstance == null) {
			synchronized (ReportConvertorFactory.class) {
				if (theInstance == null) {
					theInstance = new ReportConvertorFactory();
				}
			}
		}
		return theInstance;
	}

	private ReportConvertorFactory() {

		Map<IReportConvertor.Format, IReportConvertor> lMap = new HashMap<IReportConvertor.Format, IReportConvertor>();
		ServiceLoader<IReportConvertor> lServiceLoader = ServiceLoader.load(IReportConvertor.class);
		for (IReportConvertor lProvider : lServiceLoader) {
			// For each format, the first provider the loader returns wins; later providers for the
			// same format are only logged.
			if (!lMap.containsKey(lProvider.getConvertorType())) {
				lMap.put(lProvider.getConvertorType(), lProvider);
			} else {
				logger.warn(new StringBuilder("Multiple services found for \"").append(lProvider.getConvertorType())
						.append("\" Impl : ").append(lProvider.getClass()).toString());
			}
		}
		// Defaults are added only after discovery, so a registered provider always takes
		// precedence over the built-in converter.
		if (!lMap.containsKey(IReportConvertor.Format.excel)) {
			lMap.put(IReportConvertor.Format.excel, new ExcelConvertor());
		}
		if (!lMap.containsKey(IReportConvertor.Format.csv)) {
			lMap.put(IReportConvertor.Format.csv, new CsvConvertor());
		}
		convertorMap = Collections.unmodifiableMap(lMap);
	}

	public FileDownloadBean convertData(List<Object[]> pData, String pTitle, String[] pHeaders,
			DownloadFormat pFormat) throws Exception {

		IReportConvertor.Format lFormat = null;
		// Each DownloadFormat constant is translated to the Format constant of the same name,
		// keeping callers separate from the converter enum.
		switch (pFormat) {
			case excel:
				lFormat = IReportConvertor.Format.excel;
				break;
			case csv:
				lFormat = IReportConvertor.Format.csv;
				break;
		}
		IReportConvertor lReportConvertor = convertorMap.get(lFormat);
		return lReportConvertor.convertData(pData, pTitle, pHeaders);
	}

	public static enum DownloadFormat {
		excel, csv
	}
}
