package com.cyvolio.netty.consul.loadbalance;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

/**
 * Picks one HealthService for a service name, either by its own lookup or from a list the caller
 * supplies.
 */
public interface ILoadBalance {

	/**
	 * 按服务名选择一个可用服务
	 * @param serviceName
	 * @return
	 */
	public HealthService choose(String serviceName);
	
	/**
	 * 使用现成的list进行负载均衡
	 * @param serviceName
	 * @param list
	 * @return
	 */
	public HealthService chooseByList(String serviceName, List<HealthService> list);
	
}
