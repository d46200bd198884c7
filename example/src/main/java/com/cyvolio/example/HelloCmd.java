/*
 * Handles /hello: it reads name, builds an ordered result with rtn and data, and returns that as
 * JSON text. A blank name gives rtn 1 with an error message in place of the greeting.
 */
package com.cyvolio.example;

import com.cyvolio.netty.httpserver.cmd.BaseCmd;
import com.cyvolio.netty.httpserver.cmd.CmdMapper;
import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.component.XLHttpResponse;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The example's HTTP command: /hello?name=x answers {"rtn":0,"data":{"value":"hello x"}}.
 */
@Service
public class HelloCmd extends BaseCmd {

	private final Gson gson = new Gson();

	@CmdMapper("/hello")
	public Object hello(XLHttpRequest request, XLHttpResponse response) {
		response.setInnerContentType(XLHttpResponse.ContentType.json);
		String name = request.getParameter("name");
		// LinkedHashMap keeps rtn ahead of data in the JSON output.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (StringUtils.isBlank(name)) {
			result.put("rtn", 1);
			result.put("data", "name为空");
		} else {
			result.put("rtn", 0);
			result.put("data", Collections.singletonMap("value", "hello " + name));
		}
		// The JSON is returned as a ready string, so Gson output decides the exact text, for
		// example {"rtn":0,"data":{"value":"hello x"}}.
		return gson.toJson(result);
	}
}
