/*
 * Builds the admin home page as an HTML table of two-column rows. Each row pairs a label with a
 * value: the monitoring domain, host name and IP from Cat, the HTTP and SOA ports from the
 * injected config, or an HTML link to another admin page. Each row is a map, and the rows are
 * collected in a list. That list is passed to HtmlUtil.getHtmlTable, and the resulting string is
 * the method's return value.
 */
package com.cyvolio.netty.httpserver.cmd.common;

import com.dianping.cat.Cat;
import com.cyvolio.netty.httpserver.cmd.BaseStatCmd;
import com.cyvolio.netty.httpserver.cmd.CmdMapper;
import com.cyvolio.netty.httpserver.cmd.annotation.CmdAdmin;
import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.component.XLHttpResponse;
import com.cyvolio.netty.util.HtmlUtil;
import com.cyvolio.netty.util.Log;
import com.cyvolio.netty.util.NettyServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HomeCmd extends BaseStatCmd {
	private static final Logger log = Log.getLogger();
	/**
	 * Spring injects this field; it supplies the HTTP and SOA listen ports shown in two rows.
	 */
	@Autowired
	private NettyServerConfig config;

	/**
	 * Calls init first, then marks the response content as HTML before the table string is built
	 * and returned.
	 */
	@CmdAdmin
	@CmdMapper("/")
	@Override
	public Object process(XLHttpRequest request, XLHttpResponse response) throws Exception {
		init(request, response);
		response.setInnerContentType(XLHttpResponse.ContentType.html);
		String tmp = "";
		// There is one map per row; LinkedHashMap keeps insertion order, so every row iterates the
		// label key "功能列表" before the value key "信息".
		List<Map<String, String>> tableData = new ArrayList<Map<String, String>>();
		Map<String, String> mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "项目名");
		mapData.put("信息", Cat.getManager().getDomain());
		tableData.add(mapData);
		// A fresh map is needed for each row; reusing the previous one would overwrite its two
		// keys, and the list would hold the same map several times.
		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "服务器名");
		// Host name and IP come from the Cat message tree bound to the current thread.
		mapData.put("信息", Cat.getManager().getThreadLocalMessageTree().getHostName());
		tableData.add(mapData);
		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "服务器IP");
		mapData.put("信息", Cat.getManager().getThreadLocalMessageTree().getIpAddress());
		tableData.add(mapData);

		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "HTTP服务端口");
		// The config ports are turned into text with String.valueOf.
		mapData.put("信息", String.valueOf(config.getListen_port()));
		tableData.add(mapData);
		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "SOA服务端口");
		mapData.put("信息", String.valueOf(config.getListen_soa_port()));
		tableData.add(mapData);

		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "echo地址");
		// From this row on, the value column holds HTML link markup from HtmlUtil.getHtmlLink for
		// a path rather than plain text.
		mapData.put("信息", HtmlUtil.getHtmlLink("/echo"));
		tableData.add(mapData);

		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "服务状态地址");
		mapData.put("信息", HtmlUtil.getHtmlLink("/stat"));
		tableData.add(mapData);

		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "接口信息列表");
		mapData.put("信息", HtmlUtil.getHtmlLink("/setting/cmds"));
		tableData.add(mapData);

		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "日志信息列表");
		mapData.put("信息", HtmlUtil.getHtmlLink("/logger/list"));
		tableData.add(mapData);

		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "配置信息列表");
		mapData.put("信息", HtmlUtil.getHtmlLink("/setting/config"));
		tableData.add(mapData);

		mapData = new LinkedHashMap<String, String>();
		mapData.put("功能列表", "SAO API 服务列表");
		mapData.put("信息", HtmlUtil.getHtmlLink("/sOAServer/soaServiceAPIList"));
		tableData.add(mapData);
		// Converts all eleven rows into one HTML table string, in list order.
		tmp = HtmlUtil.getHtmlTable(tableData);

		return tmp;
	}

}
