/*
 * Resolves a gRPC target name into a list of socket addresses. When Consul is enabled in the
 * SOAServiceBase settings, the addresses are the passing Consul instances of the service.
 * Otherwise they are the single host and port configured there. start takes the shared timer and
 * executor and runs one lookup; with Consul it also schedules repeated lookups, and refresh asks
 * for one on demand. Each lookup runs on the executor and compares the new addresses with the
 * cached availableServiceList. The listener is told only when they differ. shutdown stops the
 * timer task and releases both shared resources, and the monitor-guarded resolving and shutdown
 * flags make resolve() skip work while a lookup runs or after shutdown.
 */
package com.cyvolio.netty.grpcserver.nameresolver;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.cyvolio.netty.consul.ConsulFactory;
import com.cyvolio.netty.consul.service.ServiceClient;
import com.cyvolio.netty.soaserver.component.SOAServiceBase;
import com.cyvolio.netty.util.GRPCServerHelper;
import com.cyvolio.netty.util.Log;

import io.grpc.Attributes;
import io.grpc.NameResolver;
import io.grpc.ResolvedServerInfo;
import io.grpc.Status;
import io.grpc.internal.LogExceptionRunnable;
import io.grpc.internal.SharedResourceHolder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 *
 * 增加基于consul服务发现能力
 * 
 */
public class ConsulNameResolver extends NameResolver {
	private static final Logger log = Log.getLogger();

	/**
	 * Forwarding authority.
	 */
	private final String authority;
	/**
	 * Forwarding service name.
	 */
	private final String serviceName;

	/**
	 * A {@link SharedResourceHolder.Resource} for a timer used for name resolver
	 * {@link #refresh() refreshes}.
	 */
	private final SharedResourceHolder.Resource<ScheduledExecutorService> timerServiceResource;
	/**
	 * A {@link SharedResourceHolder.Resource} for an executor used to run name resolution.
	 */
	private final SharedResourceHolder.Resource<ExecutorService> executorResource;

	@GuardedBy("this")
	private boolean shutdown;

	@GuardedBy("this")
	private ScheduledExecutorService timerService;

	@GuardedBy("this")
	private ExecutorService executor;

	@GuardedBy("this")
	private ScheduledFuture<?> resolutionTask;

	@GuardedBy("this")
	private boolean resolving;

	@GuardedBy("this")
	private Listener listener;

	/**
	 * Addresses last reported to the listener. The list object is never replaced; its contents are
	 * swapped under lock when a lookup finds a different set.
	 */
	private List<InetSocketAddress> availableServiceList = new ArrayList<InetSocketAddress>();
	/**
	 * Guards only the replacement of availableServiceList. It is separate from the instance
	 * monitor, so a lookup can update the cache without blocking start, refresh or shutdown.
	 */
	private final Object lock = new Object();

	private SOAServiceBase soaServiceBase;

	ConsulNameResolver(@Nullable String nsAuthority, String name, Attributes params,
			SharedResourceHolder.Resource<ScheduledExecutorService> timerServiceResource,
			SharedResourceHolder.Resource<ExecutorService> executorResource,
			SOAServiceBase soaServiceBase) {

		this.timerServiceResource = timerServiceResource;
		this.executorResource = executorResource;

		// The name is parsed as the authority of a "//name" URI; if that URI has no authority,
		// checkNotNull throws NullPointerException.
		URI nameUri = URI.create("//" + name);
		authority = Preconditions.checkNotNull(nameUri.getAuthority(), "nameUri (%s) doesn't have an authority",
				nameUri);
		// The whole name, not the parsed authority, is the Consul service queried by
		// getServiceList.
		serviceName = name;
		this.soaServiceBase = soaServiceBase;
	}

	@Override
	public final String getServiceAuthority() {
		return authority;
	}

	@Override
	public final synchronized void start(Listener listener) {
		// start may run only once; a second call fails this state check.
		Preconditions.checkState(this.listener == null, "already started");
		// The executors must be acquired before resolve(), which submits work to executor.
		timerService = SharedResourceHolder.get(timerServiceResource);
		executor = SharedResourceHolder.get(executorResource);
		this.listener = Preconditions.checkNotNull(listener, "listener");

		// The first lookup always runs. Only the Consul mode schedules more, so a static host and
		// port is read again only through refresh().
		resolve();
		// ServiceClient.getCheckInterval() is both the first delay and the period, in seconds.
		if (soaServiceBase.isConsulIsEnable())
			resolutionTask = timerService.scheduleAtFixedRate(new LogExceptionRunnable(resolutionRunnableOnExecutor),
					ServiceClient.getCheckInterval(), ServiceClient.getCheckInterval(), TimeUnit.SECONDS);

	}

	@Override
	public final synchronized void refresh() {
		// Calling refresh before start fails this state check.
		Preconditions.checkState(listener != null, "not started");
		resolve();
	}

	private final Runnable resolutionRunnable = new Runnable() {
		@Override
		public void run() {
			Transaction t = Cat.newTransaction("GRPC", "ConsulNameResolver.resolutionRunnable");
			t.addData("serviceName", serviceName);
			Listener savedListener;
			synchronized (ConsulNameResolver.this) {
				if (shutdown) {
					t.complete();
					return;
				}
				// The listener is copied under the monitor so the Consul query and the listener
				// calls below run without holding it.
				savedListener = listener;
				// While this is true, resolve() submits nothing, so timer ticks and refresh calls
				// are dropped until this run ends.
				resolving = true;
			}
			try {
				try {
					// Only a changed address set reaches the listener; an unchanged set or a null
					// lookup result produces no callback.
					if (isServiceListUpdate()) {
						if (availableServiceList != null && availableServiceList.size() > 0) {
							List<InetSocketAddress> asList = new ArrayList<>(availableServiceList.size());
							asList.addAll(availableServiceList);

							List<List<ResolvedServerInfo>> serverList = new ArrayList<>(availableServiceList.size());
							List<ResolvedServerInfo> servers = null;

							// Each address becomes its own group of one ResolvedServerInfo, e.g.
							// cached A and B give [[A], [B]].
							for (InetSocketAddress inetSocketAddress : asList) {
								servers = new ArrayList<ResolvedServerInfo>(1);
								servers.add(new ResolvedServerInfo(inetSocketAddress, Attributes.EMPTY));
								serverList.add(servers);
							}

							savedListener.onUpdate(serverList, Attributes.EMPTY);
						} else {
							savedListener
									.onError(Status.UNAVAILABLE.withCause(new Exception("服务可用列表为空")));
						}
					}
					t.setStatus(Transaction.SUCCESS);
				} catch (Exception e) {
					t.setStatus(e);
					log.error("GRPC.ConsulNameResolver.resolutionRunnable.异常", e);
				}
			} finally {
				t.complete();
				synchronized (ConsulNameResolver.this) {
					// Cleared in finally so a failed run does not block later lookups.
					resolving = false;
				}
			}

		}

		/**
		 * 服务列表是否有更新
		 */
		private boolean isServiceListUpdate() {

			// Builds the current address list and, only when it differs from the cache, replaces
			// the cache and returns true.
			List<InetSocketAddress> consullist = null;
			Map<String, Integer> healthServiceList = null;
			if (soaServiceBase.isConsulIsEnable()) {
				healthServiceList = getServiceList(serviceName);
			} else if (StringUtils.isNotBlank(soaServiceBase.getGrpcServiceHost())
					&& soaServiceBase.getGrpcServicePort() > 0) {

				healthServiceList = new HashMap<String, Integer>(1);
				healthServiceList.put(soaServiceBase.getGrpcServiceHost(), soaServiceBase.getGrpcServicePort());
			}

			// Null means nothing to compare: Consul gave no data, or there is no static host and
			// port. The cache is then kept unchanged.
			if (healthServiceList == null) {
				return false;
			}

			if (healthServiceList.size() > 0) {
				consullist = new ArrayList<>(healthServiceList.size());

				for (Map.Entry<String, Integer> service : healthServiceList.entrySet()) {
					// This InetSocketAddress constructor tries to resolve the host name.
					InetSocketAddress socketAddress = new InetSocketAddress(service.getKey(), service.getValue());
					consullist.add(socketAddress);
				}
			}

			// A cheap unlocked comparison is made first, then repeated under lock, so only one of
			// two concurrent runs replaces the cache and returns true.
			if (!GRPCServerHelper.equalsList(consullist, availableServiceList)) {
				synchronized (lock) {
					if (!GRPCServerHelper.equalsList(consullist, availableServiceList)) {
						availableServiceList.clear();
						if (consullist != null && consullist.size() > 0) {
							availableServiceList.addAll(consullist);
						}

						return true;
					}
				}
			}
			return false;
		}
	};

	private final Runnable resolutionRunnableOnExecutor = new Runnable() {
		@Override
		public void run() {
			// Runs on the shared timer and only hands the lookup to the executor through resolve(),
			// which under the monitor queues nothing while a lookup is in flight or after shutdown.
			synchronized (ConsulNameResolver.this) {
				resolve();
			}
		}
	};

	/**
	 * 获取实例列表
	 */
	@VisibleForTesting
	Map<String, Integer> getServiceList(String serviceName) {

		// Returns null for a blank name, for no passing instances, or on any exception. Otherwise
		// it returns a map from address to port.
		Map<String, Integer> serviceMap = null;
		Transaction t = Cat.newTransaction("GRPC", "ConsulNameResolver.getServiceList");
		t.addData("serviceName", serviceName);
		try {
			if (StringUtils.isNotBlank(serviceName)) {
				// The true argument asks Consul for passing instances only.
				List<HealthService> hsList = ConsulFactory.getInstance().getConsulClient()
						.getHealthServices(serviceName, true, null).getValue();
				if (hsList != null && hsList.size() > 0) {
					serviceMap = new HashMap<>();

					for (HealthService healthService : hsList) {
						if (!serviceMap.containsKey(healthService.getService().getAddress())) {
							serviceMap.put(healthService.getService().getAddress(), healthService.getService().getPort());
						}
					}
				}
			}
			t.setStatus(Transaction.SUCCESS);
		} catch (Exception e) {
			t.setStatus(e);
			log.error("GRPC.ConsulNameResolver.getServiceList.异常：" + e.getMessage(), e);
		} finally {
			t.complete();
		}

		return serviceMap;
	}

	@GuardedBy("this")
	private void resolve() {
		if (resolving || shutdown) {
			return;
		}
		executor.execute(resolutionRunnable);
	}

	@Override
	public final synchronized void shutdown() {
		// Repeated calls do nothing.
		if (shutdown) {
			return;
		}
		shutdown = true;
		if (resolutionTask != null) {
			// Passing false lets a timer tick already running finish without interruption.
			resolutionTask.cancel(false);
		}
		if (timerService != null) {
			timerService = SharedResourceHolder.release(timerServiceResource, timerService);
		}
		if (executor != null) {
			executor = SharedResourceHolder.release(executorResource, executor);
		}
	}
}
