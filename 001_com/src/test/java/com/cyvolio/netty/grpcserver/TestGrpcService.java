package com.cyvolio.netty.grpcserver;

import com.google.protobuf.StringValue;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import org.springframework.stereotype.Service;

/**
 * The test server's gRPC service: test.Echo/Echo answers the value it gets.
 */
@Service
public class TestGrpcService implements BindableService {
	public static final MethodDescriptor<StringValue, StringValue> ECHO = MethodDescriptor.create(MethodDescriptor.MethodType.UNARY,
			"test.Echo/Echo", ProtoUtils.marshaller(StringValue.getDefaultInstance()), ProtoUtils.marshaller(StringValue.getDefaultInstance()));

	@Override
	public ServerServiceDefinition bindService() {
		return ServerServiceDefinition.builder("test.Echo").addMethod(ECHO, ServerCalls.asyncUnaryCall((StringValue request, io.grpc.stub.StreamObserver<StringValue> observer) -> {
			observer.onNext(request);
			observer.onCompleted();
		})).build();
	}

	/** Called by GRPCClientFactory.newBlockingStub through reflection. */
	public static Stub newBlockingStub(Channel channel) {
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
	}
}
