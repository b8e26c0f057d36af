/*
 * Submits a remote job over HTTP and decodes its reply. run builds a URL from the configured
 * restLink, the job's class name and class path, and its arguments, fetches it with Jsoup, and
 * reads the JSON body into a CommonResponse whose result field holds a JobExecuteResult as JSON.
 * Each submit driver in this package calls run with its own configured names.
 */
package com.tl.dppclient.datarate.job;

import com.tl.dpp.base.hadoop.config.ConfigurationMgr;
import com.tl.dpp.datarate.facade.CommonResponse;
import com.tl.dpp.datarate.model.JobExecuteResult;

import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDriver {

	static Logger logger = LoggerFactory.getLogger(BaseDriver.class);

	protected static JobExecuteResult run(String[] args, String className, String classPath) {
		String result;
		StringBuffer sb = new StringBuffer();
		// className is appended with no separator, so the configured restLink must already end
		// where a query parameter can follow.
		sb.append(ConfigurationMgr.getConfig().get("restLink"));
		sb.append("className=").append(className).append("&classPath=").append(classPath);
		
		// Each non-blank argument is trimmed and sent as its own args parameter, and blank entries
		// are dropped. A date 20141208 gives &args=20141208, while a null or empty array gives one
		// args value of two quote marks.
		if (args != null && args.length > 0) {
			for (String arg : args) {
				if (arg != null && arg.trim().length() > 0) {
					String value = arg.trim();
					if ("".equals(value)) {
						value = "\"\"";
					}
					sb.append("&args=" + value);
				}
			}
		} else {
			sb.append("&args=\"\"");
		}
		String url = sb.toString();
		logger.info(className + ":::" + url);
		// 返回Response对象
		Connection.Response response = null;
		try {
			// 抓取网页内容
			response = Jsoup.connect(url).ignoreContentType(true).timeout(0).execute();
			result = response.body();
			// 解析JSON
			ObjectMapper mapper = new ObjectMapper();
			// The reply is parsed twice: once into the wrapper, then its result string into
			// JobExecuteResult. A null or blank result returns null.
			CommonResponse entity = mapper.readValue(result, CommonResponse.class);
			logger.info(className + ":::" + entity.getLogName());
			String resultJson = entity.getResult();
			logger.info(className + ":::" + resultJson);
			if (resultJson == null || resultJson.trim().length() <= 0) {
				return null;
			}
			return mapper.readValue(resultJson, JobExecuteResult.class);
		} catch (Exception e) {
			// Every failure, from the request to either parse, is logged and returned as null, the
			// same value as an empty result.
			logger.error(className + ":::" + e.getMessage());
			return null;
		}
	}




}
