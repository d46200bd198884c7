/*
 * Defines the single unary method example.Hello/SayHello with its descriptor, a server base class
 * that binds it, and blocking and future client stubs. Both sides share one MethodDescriptor, so
 * the name and marshalling always match between client and server.
 */
package com.cyvolio.example;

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
import io.grpc.stub.StreamObserver;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * The example's gRPC service example.Hello/SayHello over protobuf's StringValue, written by hand in
 * place of protoc's output.
 */
public final class HelloGrpc {

	public static final String SERVICE_NAME = "example.Hello";

	/**
	 * The full name is "example.Hello/SayHello"; request and response use the same StringValue
	 * protobuf marshaller.
	 */
	public static final MethodDescriptor<StringValue, StringValue> METHOD_SAY_HELLO = MethodDescriptor.create(
			MethodDescriptor.MethodType.UNARY, MethodDescriptor.generateFullMethodName(SERVICE_NAME, "SayHello"),
			ProtoUtils.marshaller(StringValue.getDefaultInstance()), ProtoUtils.marshaller(StringValue.getDefaultInstance()));

	private HelloGrpc() {
	}

	public static HelloBlockingStub newBlockingStub(Channel channel) {
		return new HelloBlockingStub(channel, CallOptions.DEFAULT);
	}

	public static HelloFutureStub newFutureStub(Channel channel) {
		return new HelloFutureStub(channel, CallOptions.DEFAULT);
	}

	/**
	 * Servers subclass this and implement sayHello; bindService builds the definition that a gRPC
	 * server registers.
	 */
	public static abstract class HelloImplBase implements BindableService {

		public abstract void sayHello(StringValue request, StreamObserver<StringValue> responseObserver);

		@Override
		public ServerServiceDefinition bindService() {
			return ServerServiceDefinition.builder(SERVICE_NAME)
					.addMethod(METHOD_SAY_HELLO, ServerCalls.asyncUnaryCall(new ServerCalls.UnaryMethod<StringValue, StringValue>() {
						@Override
						public void invoke(StringValue request, StreamObserver<StringValue> responseObserver) {
							sayHello(request, responseObserver);
						}
					})).build();
		}
	}

	public static final class HelloBlockingStub extends AbstractStub<HelloBlockingStub> {
		private HelloBlockingStub(Channel channel, CallOptions callOptions) {
			super(channel, callOptions);
		}

		/**
		 * AbstractStub calls build whenever a copy with changed options is made, for example by
		 * withDeadline, so the copy keeps this stub type.
		 */
		@Override
		protected HelloBlockingStub build(Channel channel, CallOptions callOptions) {
			return new HelloBlockingStub(channel, callOptions);
		}

		public StringValue sayHello(StringValue request) {
			// This blocks until the one reply arrives; a failed call is thrown as a
			// StatusRuntimeException.
			return ClientCalls.blockingUnaryCall(getChannel(), METHOD_SAY_HELLO, getCallOptions(), request);
		}
	}

	public static final class HelloFutureStub extends AbstractStub<HelloFutureStub> {
		private HelloFutureStub(Channel channel, CallOptions callOptions) {
			super(channel, callOptions);
		}

		@Override
		protected HelloFutureStub build(Channel channel, CallOptions callOptions) {
			return new HelloFutureStub(channel, callOptions);
		}

		public ListenableFuture<StringValue> sayHello(StringValue request) {
			// This returns at once; the future completes with the reply or fails with the call's
			// status.
			return ClientCalls.futureUnaryCall(getChannel().newCall(METHOD_SAY_HELLO, getCallOptions()), request);
		}
	}
}
