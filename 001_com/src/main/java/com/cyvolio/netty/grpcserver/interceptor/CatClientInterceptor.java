package com.cyvolio.netty.grpcserver.interceptor;

import com.cyvolio.netty.util.GRPCServerHelper;
import com.cyvolio.niux.common.util.IPUtil;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import java.util.concurrent.TimeUnit;

/**
 * Sends the client IP, CAT domain and CAT ids that CatServerInterceptor reads, turns
 * COKey_ConnectionTimeout into the call's deadline, and records a "PigeonCall" transaction with the
 * server IP and port from the response headers.
 */
public class CatClientInterceptor implements ClientInterceptor {

	@Override
	public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(final MethodDescriptor<ReqT, RespT> method,
			CallOptions callOptions, Channel next) {

		Long timeout = callOptions.getOption(GRPCServerHelper.COKey_ConnectionTimeout);
		if (timeout != null && timeout > 0) {
			callOptions = callOptions.withDeadlineAfter(timeout, TimeUnit.MILLISECONDS);
		}
		// A future stub completes on another thread, so its transaction covers the sending only.
		final boolean isAsync = Boolean.TRUE.equals(callOptions.getOption(GRPCServerHelper.COKey_IsAsyncInterface));

		return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
			@Override
			public void start(Listener<RespT> responseListener, Metadata headers) {
				final Transaction t = Cat.newTransaction("PigeonCall", method.getFullMethodName());

				MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
				// The caller's tree gets its id now, so the server can name it as parent (and root).
				if (tree.getMessageId() == null) {
					tree.setMessageId(Cat.createMessageId());
				}
				String childId = Cat.createMessageId();
				Cat.logEvent("RemoteCall", "", Transaction.SUCCESS, childId);

				headers.put(GRPCServerHelper.MDKey_ClientIP, IPUtil.getLocalHostAddress());
				headers.put(GRPCServerHelper.MDKey_ClientAppName, Cat.getManager().getDomain());
				headers.put(GRPCServerHelper.MDKey_ChildId, childId);
				headers.put(GRPCServerHelper.MDKey_RootMessageId, tree.getRootMessageId() != null ? tree.getRootMessageId() : tree.getMessageId());
				headers.put(GRPCServerHelper.MDKey_MessageId, tree.getMessageId());

				super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
					@Override
					public void onHeaders(Metadata responseHeaders) {
						Cat.logEvent("PigeonCall.server", String.valueOf(responseHeaders.get(GRPCServerHelper.MDKey_ServiceIPKey)));
						Cat.logEvent("PigeonCall.port", String.valueOf(responseHeaders.get(GRPCServerHelper.MDKey_ServicePortKey)));
						super.onHeaders(responseHeaders);
					}

					@Override
					public void onClose(Status status, Metadata trailers) {
						if (!isAsync) {
							t.setStatus(status.isOk() ? Transaction.SUCCESS : status.getCode().name());
							t.complete();
						}
						super.onClose(status, trailers);
					}
				}, headers);

				if (isAsync) {
					t.setStatus(Transaction.SUCCESS);
					t.complete();
				}
			}
		};
	}
}
