package com.cyvolio.netty.util;

import java.util.List;
import java.util.Map;

/**
 * HTML fragments for the admin pages.
 */
public class HtmlUtil {

	public static String getHtmlLink(String url) {
		return "<a href=\"" + url + "\">" + url + "</a>";
	}

	/**
	 * The header comes from the first row's keys; each row's values follow in their order.
	 */
	public static String getHtmlTable(List<Map<String, String>> tableData) {
		StringBuilder sb = new StringBuilder("<table border=\"1\">");
		if (tableData != null && !tableData.isEmpty()) {
			sb.append("<tr>");
			for (String key : tableData.get(0).keySet()) {
				sb.append("<th>").append(key).append("</th>");
			}
			sb.append("</tr>");
			for (Map<String, String> row : tableData) {
				sb.append("<tr>");
				for (String value : row.values()) {
					sb.append("<td>").append(value).append("</td>");
				}
				sb.append("</tr>");
			}
		}
		return sb.append("</table>").toString();
	}
}
