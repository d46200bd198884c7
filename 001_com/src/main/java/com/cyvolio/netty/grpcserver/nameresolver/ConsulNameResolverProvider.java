/*
 * Builds a ConsulNameResolver for gRPC targets whose scheme is "consul". Each resolver gets the
 * shared gRPC timer, the shared channel executor and the SOAServiceBase settings given to this
 * provider.
 */
package com.cyvolio.netty.grpcserver.nameresolver;

import com.google.common.base.Preconditions;
import com.cyvolio.netty.soaserver.component.SOAServiceBase;

import io.grpc.Attributes;
import io.grpc.NameResolverProvider;
import io.grpc.internal.GrpcUtil;

import java.net.URI;

/**
 * 增加基于consul服务发现能力
 * 
 */
public final class ConsulNameResolverProvider extends NameResolverProvider {

	private static final String SCHEME = "consul";
	/**
	 * Holds the resolver from the most recent newNameResolver call; each call overwrites it.
	 */
	private ConsulNameResolver consulNameResolver;

	private SOAServiceBase soaServiceBase;

	/**
	 * Constructor.
	 */
	public ConsulNameResolverProvider(SOAServiceBase soaServiceBase) {
		this.soaServiceBase = soaServiceBase;
	}

	@Override
	public ConsulNameResolver newNameResolver(URI targetUri, Attributes params) {

		// Other schemes get null, which tells gRPC this provider does not handle the target.
		if (SCHEME.equals(targetUri.getScheme())) {
			String targetPath = Preconditions.checkNotNull(targetUri.getPath(), "targetPath");
			
			// The service name is the path without its leading '/', e.g. "consul:///svc" gives "svc".
			String name = targetPath.substring(1);
			
			consulNameResolver = new ConsulNameResolver(targetUri.getAuthority(), name, params,
					GrpcUtil.TIMER_SERVICE, GrpcUtil.SHARED_CHANNEL_EXECUTOR, this.soaServiceBase);
			
			return consulNameResolver;
		}
		
		return null;
	}

	@Override
	public String getDefaultScheme() {
		return SCHEME;
	}

	@Override
	protected boolean isAvailable() {
		return true;
	}

	@Override
	protected int priority() {
		// gRPC prefers providers with a higher priority; 5 is the middle of its 0 to 10 range.
		return 5;
	}

	public ConsulNameResolver getConsulNameResolver() {
		return consulNameResolver;
	}

}
