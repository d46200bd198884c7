/*
 * Serves the test server's gRPC endpoint test.Echo/Echo and provides the client stub that
 * GRPCClientFactory builds. bindService wraps the one unary method with an interceptor that stores
 * each call's request headers. The handler passes the request text as parameter "v" into
 * Cmd.answer through BaseGRPCCmd.mergeBuilderByHTTP and replies with the merged StringValue. Stub
 * sends the same descriptor, either blocking or as a ListenableFuture.
 */
package com.cyvolio.netty.grpcserver;

import com.cyvolio.netty.grpcserver.cmd.BaseGRPCCmd;
import com.cyvolio.netty.httpserver.cmd.BaseCmd;
import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.component.XLHttpResponse;
import com.dianping.cat.Cat;
import com.dianping.cat.message.spi.MessageTree;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.StringValue;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.util.Collections;

import org.springframework.stereotype.Service;

/**
 * The test server's gRPC service: test.Echo/Echo answers through BaseGRPCCmd.mergeBuilderByHTTP
 * with {@link Cmd}; the request headers of the last call are kept in {@link #headers}.
 */
@Service
public class TestGrpcService implements BindableService {
	/**
	 * The full method name must use the same service name as the definition built below,
	 * "test.Echo", or calls will not be routed to this handler.
	 */
	public static final MethodDescriptor<StringValue, StringValue> ECHO = MethodDescriptor.create(MethodDescriptor.MethodType.UNARY,
			"test.Echo/Echo", ProtoUtils.marshaller(StringValue.getDefaultInstance()), ProtoUtils.marshaller(StringValue.getDefaultInstance()));
	/**
	 * Written on server threads and read by the test thread, hence volatile. Each call replaces
	 * the previous value.
	 */
	public static volatile Metadata headers;

	@Override
	public ServerServiceDefinition bindService() {
		ServerInterceptor keep = new ServerInterceptor() {
			@Override
			public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, R> call, Metadata h, io.grpc.ServerCallHandler<Q, R> next) {
				headers = h;
				return next.startCall(call, h);
			}
		};
		return ServerInterceptors.intercept(ServerServiceDefinition.builder("test.Echo").addMethod(ECHO, ServerCalls.asyncUnaryCall((StringValue request, io.grpc.stub.StreamObserver<StringValue> observer) -> {
			StringValue.Builder b = StringValue.newBuilder();
			// Returns without replying. The new thread sends the echo 200 ms later, so the call
			// only completes after the handler has finished.
			if ("later".equals(request.getValue())) {
				new Thread(() -> {
					try { Thread.sleep(200); } catch (InterruptedException e) { }
					observer.onNext(request);
					observer.onCompleted();
				}).start();
				return;
			}
			// Unchecked exceptions such as BusinessRuntimeException are rethrown unchanged so the
			// server still sees their own type. Checked ones are wrapped only because the lambda
			// cannot declare them.
			try {
				BaseGRPCCmd.INSTANCE.mergeBuilderByHTTP(b, new Cmd(), "answer", Collections.singletonMap("v", request.getValue()));
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			observer.onNext(b.build());
			observer.onCompleted();
		})).build(), keep);
	}

	/** "later" (above): the same value, sent by another thread after the handler returned; "biz": rtn 7; "pad": a padded answer; "slow": after 2 s; "ids": the CAT ids of this thread; else the value. */
	public static class Cmd extends BaseCmd {
		public Object answer(XLHttpRequest request, XLHttpResponse response) throws Exception {
			String v = request.getParameter("v");
			if ("biz".equals(v)) {
				return "{\"rtn\":7,\"data\":\"坏 biz\"}";
			}
			if ("slow".equals(v)) {
				Thread.sleep(2000);
			}
			if ("ids".equals(v)) {
				MessageTree t = Cat.getManager().getThreadLocalMessageTree();
				v = t.getMessageId() + "," + t.getRootMessageId() + "," + t.getParentMessageId();
			}
			// Builds the envelope {"rtn":0,"data":{"value":v}}. For "pad" it adds a leading space
			// and a cb( ) wrapper.
			return ("pad".equals(v) ? " cb(" : "") + "{\"rtn\":0,\"data\":{\"value\":\"" + v + "\"}}" + ("pad".equals(v) ? ")" : "");
		}
	}

	/** Called by GRPCClientFactory.newBlockingStub / newFutureStub through reflection. */
	public static Stub newBlockingStub(Channel channel) {
		return new Stub(channel, CallOptions.DEFAULT);
	}

	/**
	 * Same as newBlockingStub. Whether a call blocks depends on whether the caller uses echo or
	 * echoFuture.
	 */
	public static Stub newFutureStub(Channel channel) {
		return new Stub(channel, CallOptions.DEFAULT);
	}

	public static class Stub extends AbstractStub<Stub> {
		Stub(Channel channel, CallOptions options) {
			super(channel, options);
		}

		@Override
		protected Stub build(Channel channel, CallOptions options) {
			return new Stub(channel, options);
		}

		public StringValue echo(StringValue request) {
			return ClientCalls.blockingUnaryCall(getChannel(), ECHO, getCallOptions(), request);
		}

		public ListenableFuture<StringValue> echoFuture(StringValue request) {
			return ClientCalls.futureUnaryCall(getChannel().newCall(ECHO, getCallOptions()), request);
		}
	}
}
