/*
 * Registers the local host as a Consul service and looks up healthy instances by name. Each call
 * is wrapped in a CAT transaction that records success or the exception and is completed in a
 * finally block. Lookups are cached in a static map that all instances share and that
 * getMapServiceList exposes; this class never removes entries, so the first list fetched for a
 * name is returned from then on.
 */
package com.cyvolio.netty.consul.service;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.health.model.HealthService;
import com.cyvolio.netty.consul.ConsulFactory;
import com.cyvolio.netty.consul.exception.ConsulRuntimeException;
import com.cyvolio.netty.util.Log;
import com.cyvolio.niux.common.util.IPUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class ServiceClient {
	private static final Logger log = Log.getLogger();
	
	private static final ConcurrentHashMap<String, List<HealthService>> mapServiceList = new ConcurrentHashMap<>();
	private static final int CHECK_INTERVAL = 5;
	private static final int CHECK_TIMEOUT = 2;
	
	/**
	 * Only serviceName and httpPort are validated. soaPort becomes the registered service port,
	 * while httpPort is used only in the health-check URL. Failures are logged, recorded on the
	 * transaction and rethrown.
	 */
	public NewService registerService(String serviceName, int httpPort, int soaPort) throws Exception {
		NewService service = null;
		Transaction t = Cat.newTransaction("Consul", "ServiceClient.registerService");
		try {
			if (StringUtils.isBlank(serviceName)) {
				throw new ConsulRuntimeException("服务名为空");
			}
			if (httpPort <= 0) {
				throw new ConsulRuntimeException("HTTP端口号小于等于0");
			}
			
			// 本机地址
			String hostAddress =  IPUtil.getLocalHostAddress();			
			// 线上环境用域名
			ConsulFactory.Env env = ConsulFactory.CONSUL_ENV;
			// In PreRelease and Release the address becomes the local host name plus a fixed
			// suffix; other environments keep the IP.
			if (env == ConsulFactory.Env.PreRelease || env == ConsulFactory.Env.Release) {
				// 如果是线上环境，使用域名
				hostAddress = IPUtil.getLocalHostName()+".intranet.example";
			}
			
			Cat.logEvent("Consul.RegisterService.serviceName", serviceName);
			Cat.logEvent("Consul.RegisterService.hostAddress", hostAddress);
			Cat.logEvent("Consul.RegisterService.httpPort", httpPort+"");
			Cat.logEvent("Consul.RegisterService.soaPort", soaPort+"");

			service = new NewService();
			service.setId(serviceName + "-" + hostAddress);
			service.setName(serviceName);
			service.setAddress(hostAddress);
			service.setPort(soaPort);

			NewService.Check check = new NewService.Check(); 
			check.setHttp(String.format("http://%s:%d/echo", hostAddress, httpPort));
			check.setInterval(CHECK_INTERVAL + "s");
			check.setTimeout(CHECK_TIMEOUT + "s");
			service.setCheck(check);

			ConsulFactory.getInstance().getConsulClient().agentServiceRegister(service);
			
			t.setStatus(Transaction.SUCCESS);
		} catch (Exception e) {
			t.setStatus(e);
			log.error("Consul 注册服务[ServiceClient.registerService] 异常：" + e.getMessage(), e);
			throw e;
		} finally {
			t.complete();
		}
		return service;
	}
	
	
	// 获取一个服务名的服务列表
	public List<HealthService> getServiceList(String serviceName) {
		List<HealthService> csList = null;
		Transaction t = Cat.newTransaction("Consul", "ServiceClient.getServiceList");
		t.addData("serviceName", serviceName);
		try {
			if (StringUtils.isNotBlank(serviceName)) {
				// The containsKey and get steps are separate, so two first calls for the same name
				// can both query Consul; the later put wins.
				if (mapServiceList.containsKey(serviceName)) {
					csList = mapServiceList.get(serviceName);
				} else {
					// The true flag asks Consul for instances whose checks pass; the null query
					// parameters leave the client defaults.
					csList = ConsulFactory.getInstance().getConsulClient()
							.getHealthServices(serviceName, true, null)
							.getValue();
					// 本地缓存
					mapServiceList.put(serviceName, csList);
				}				
			}
			
			t.setStatus(Transaction.SUCCESS);
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the caller gets null, as it does for a blank
			// name.
			t.setStatus(e);
			log.error("Consul 获取服务列表[ServiceClient.getServiceList] 异常：" + e.getMessage(), e);
		} finally {
			t.complete();
		}
		return csList;
	}

	public static ConcurrentHashMap<String, List<HealthService>> getMapServiceList() {
		return mapServiceList;
	}


	public static int getCheckInterval() {
		return CHECK_INTERVAL;
	}


	public static int getCheckTimeout() {
		return CHECK_TIMEOUT;
	}

}
